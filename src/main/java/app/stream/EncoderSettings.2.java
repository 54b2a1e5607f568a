package app.stream;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every string field must be non-null, because hashCode and validate dereference them. equals and
 * hashCode cover all sixteen fields.
 */
public final class EncoderSettings {
    public final String name;
    public final int width;
    public final int height;
    public final int kbps;
    public final boolean audio;
    public final String overlay;
    public final String controller;
    public final int fps;
    public final int fontSize;
    public final String fontColor;
    public final String textX;
    public final String textY;
    public final boolean textBox;
    public final String boxColor;
    public final String source;
    public final String videoUrl;

    public EncoderSettings(String name, int width, int height, int kbps, boolean audio, String overlay,
            String controller, int fps, int fontSize, String fontColor, String textX, String textY, boolean textBox,
            String boxColor, String source, String videoUrl) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.kbps = kbps;
        this.audio = audio;
        this.overlay = overlay;
        this.controller = controller;
        this.fps = fps;
        this.fontSize = fontSize;
        this.fontColor = fontColor;
        this.textX = textX;
        this.textY = textY;
        this.textBox = textBox;
        this.boxColor = boxColor;
        this.source = source;
        this.videoUrl = videoUrl;
    }

    public EncoderSettings() {
        this("TalraVio Android Encoder", 1280, 720, 4000, true, "", "", 30, 28, "white", "24", "h-th-24", true,
                "0x00000099", "hdmi", "");
    }

    /**
     * Every source except "hdmi" counts as video input.
     */
    public final boolean usesVideoInput() {
        return Objects.equals(source, "video") || isVideoUrl() || isHdHomeRun();
    }

    public final boolean isHdHomeRun() {
        return Objects.equals(source, "hdhomerun");
    }

    public final boolean isVideoUrl() {
        return Objects.equals(source, "video_url");
    }

    /**
     * Capture audio is used only for non-video sources and only when audio is enabled.
     */
    public final boolean usesCaptureAudio() {
        return !usesVideoInput() && audio;
    }

    /**
     * The bitrate is written as text with a "k" suffix, so 4000 becomes "4000k". The codec is
     * always h264.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("product_name", name).put("video_width", width).put("video_height", height)
                .put("video_bitrate", kbps + "k").put("video_framerate", fps).put("video_codec", "h264")
                .put("audio_enabled", audio).put("overlay_text", overlay).put("controller_url", controller)
                .put("font_size", fontSize).put("font_color", fontColor).put("text_x", textX).put("text_y", textY)
                .put("text_box", textBox).put("box_color", boxColor).put("input_source", source)
                .put("video_url", videoUrl);
    }

    /**
     * Checks run in this order and throw IllegalArgumentException with a user-facing message at
     * the first failure. URISyntaxException can come only from parsing the controller, since video
     * URL parse errors are rewrapped.
     */
    public final void validate() throws URISyntaxException {
        if (!CollectionsKt.listOf("hdmi", "video", "video_url", "hdhomerun").contains(source)) {
            throw new IllegalArgumentException("Choose USB HDMI, Video File, Video URL or HDHomeRun input");
        }
        if (isVideoUrl() && StringsKt.isBlank(videoUrl)) {
            throw new IllegalArgumentException("Enter a direct HTTP(S) video URL");
        }
        // A non-empty video URL is checked even when the source is not "video_url".
        if (videoUrl.length() > 0) {
            URI uri;
            try {
                uri = new URI(videoUrl);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Enter a valid direct HTTP(S) video URL");
            }
            String scheme = uri.getScheme();
            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
            String host = uri.getHost();
            int port = uri.getPort();
            // The scheme is compared case-insensitively here. A port of -1 means none was given,
            // and port 0 is rejected.
            boolean valid = videoUrl.length() <= 4096
                    && CollectionsKt.listOf("http", "https").contains(lowerScheme)
                    && host != null && host.length() != 0
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && (port == -1 || (1 <= port && port < 65536));
            if (!valid) {
                throw new IllegalArgumentException("Use a direct HTTP(S) video URL without credentials or a fragment");
            }
        }
        // Both dimensions must be even and within 16 to 8192 inclusive, so 1921 fails.
        if (!(16 <= width && width < 8193 && 16 <= height && height < 8193 && width % 2 == 0
                && height % 2 == 0)) {
            throw new IllegalArgumentException("Resolution must have even dimensions between 16 and 8192");
        }
        // The range is 500 to 50000 inclusive.
        if (500 > kbps || kbps >= 50001) {
            throw new IllegalArgumentException("Bitrate must be 500-50000 kbps");
        }
        if (1 > fps || fps >= 121) {
            throw new IllegalArgumentException("Frame rate must be 1-120");
        }
        if (8 > fontSize || fontSize >= 201) {
            throw new IllegalArgumentException("Text size must be 8-200");
        }
        if (!OverlayValidation.isValidColor(fontColor) || !OverlayValidation.isValidColor(boxColor)) {
            throw new IllegalArgumentException("Use a color name or #RRGGBB / 0xRRGGBBAA");
        }
        if (!OverlayValidation.isValidPosition(textX, "w", "tw")
                || !OverlayValidation.isValidPosition(textY, "h", "th")) {
            throw new IllegalArgumentException("Text position must be pixels, (w-tw)/2, (h-th)/2, w-tw-N or h-th-N");
        }
        // The length counts UTF-16 units, not characters.
        int nameLength = name.length();
        if (1 > nameLength || nameLength >= 81) {
            throw new IllegalArgumentException("Name must be 1-80 characters");
        }
        if (overlay.length() > 500) {
            throw new IllegalArgumentException("Overlay is limited to 500 characters");
        }
        if (controller.length() > 0) {
            // the controller must be a bare base URL
            URI uri = new URI(controller);
            if (CollectionsKt.listOf("http", "https").contains(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                String path = uri.getPath();
                // This early return succeeds only because the controller check is last; anything
                // added after it would be skipped for valid controllers.
                if (path == null || path.length() == 0 || Objects.equals(uri.getPath(), "/")) {
                    return;
                }
            }
            throw new IllegalArgumentException("Use a controller base URL, for example http://192.168.1.10");
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EncoderSettings)) {
            return false;
        }
        EncoderSettings settings = (EncoderSettings) other;
        return Objects.equals(name, settings.name)
                && width == settings.width
                && height == settings.height
                && kbps == settings.kbps
                && audio == settings.audio
                && Objects.equals(overlay, settings.overlay)
                && Objects.equals(controller, settings.controller)
                && fps == settings.fps
                && fontSize == settings.fontSize
                && Objects.equals(fontColor, settings.fontColor)
                && Objects.equals(textX, settings.textX)
                && Objects.equals(textY, settings.textY)
                && textBox == settings.textBox
                && Objects.equals(boxColor, settings.boxColor)
                && Objects.equals(source, settings.source)
                && Objects.equals(videoUrl, settings.videoUrl);
    }

    @Override
    public final int hashCode() {
        int result = name.hashCode();
        result = 31 * result + Integer.hashCode(width);
        result = 31 * result + Integer.hashCode(height);
        result = 31 * result + Integer.hashCode(kbps);
        result = 31 * result + Boolean.hashCode(audio);
        result = 31 * result + overlay.hashCode();
        result = 31 * result + controller.hashCode();
        result = 31 * result + Integer.hashCode(fps);
        result = 31 * result + Integer.hashCode(fontSize);
        result = 31 * result + fontColor.hashCode();
        result = 31 * result + textX.hashCode();
        result = 31 * result + textY.hashCode();
        result = 31 * result + Boolean.hashCode(textBox);
        result = 31 * result + boxColor.hashCode();
        result = 31 * result + source.hashCode();
        result = 31 * result + videoUrl.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "EncoderSettings(name=" + name + ", width=" + width + ", height=" + height + ", kbps=" + kbps
                + ", audio=" + audio + ", overlay=" + overlay + ", controller=" + controller + ", fps=" + fps
                + ", fontSize=" + fontSize + ", fontColor=" + fontColor + ", textX=" + textX + ", textY=" + textY
                + ", textBox=" + textBox + ", boxColor=" + boxColor + ", source=" + source + ", videoUrl="
                + videoUrl + ")";
    }
}
