/*
 * Holds one encoder setup as an immutable value that can check its own ranges and export itself as
 * flat JSON, and supplies static helpers for the nested configuration JSON kept in the "encoder"
 * shared preferences. `buildDefaultConfig` builds a full config from the stored settings and lays
 * the stored "configuration" string over it. `saveConfiguration` checks the shape of a patch
 * section by section, deep-merges it into that config with `mergeJson`, and adjusts the HDHomeRun
 * tuner state and the input source. It then turns the result into an instance through
 * `parseSettings`, which validates it, and commits both the config and the flat settings JSON. Any
 * failed check throws before anything is written.
 */
package app.stream;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Immutable: all fields are final and set once, and `equals`, `hashCode` and `toString` cover
 * every field.
 */
public final class EncoderSettings {
    public final String name;
    public final int width;
    public final int height;
    /**
     * Bitrate in kilobits per second; `toJson` writes it with a "k" suffix.
     */
    public final int kbps;
    public final boolean audio;
    public final String overlay;
    public final String controller;
    public final int fps;
    public final int fontSize;
    public final String fontColor;
    /**
     * `textX` and `textY` are position expressions such as "24" or "h-th-24", not plain numbers;
     * `EncoderUtils.isValidPosition` decides which forms are accepted.
     */
    public final String textX;
    public final String textY;
    public final boolean textBox;
    public final String boxColor;
    /**
     * `validate` accepts only "hdmi", "video", "video_url" or "hdhomerun".
     */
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

    /**
     * Defaults: 1280x720 at 4000 kbps and 30 fps from the "hdmi" source, audio on, no overlay text
     * and no controller URL.
     */
    public EncoderSettings() {
        this("TalraVio Android Encoder", 1280, 720, 4000, true, "", "", 30, 28, "white", "24", "h-th-24", true,
                "0x00000099", "hdmi", "");
    }

    /**
     * True for "video", "video_url" and "hdhomerun"; "hdmi" is the only accepted source that gives
     * false.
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

    public final boolean usesCaptureAudio() {
        // Capture audio applies only to a source that is not a video input; for example,
        // "video_url" with audio true gives false.
        return !usesVideoInput() && audio;
    }

    public final JSONObject toJson() throws JSONException {
        // Uses different keys from the nested config: for example, 4000 kbps becomes
        // "video_bitrate": "4000k", and the codec is always "h264".
        return new JSONObject().put("product_name", name).put("video_width", width).put("video_height", height)
                .put("video_bitrate", kbps + "k").put("video_framerate", fps).put("video_codec", "h264")
                .put("audio_enabled", audio).put("overlay_text", overlay).put("controller_url", controller)
                .put("font_size", fontSize).put("font_color", fontColor).put("text_x", textX).put("text_y", textY)
                .put("text_box", textBox).put("box_color", boxColor).put("input_source", source)
                .put("video_url", videoUrl);
    }

    public final void validate() throws URISyntaxException {
        // The checks run in a fixed order and the first failure throws an
        // IllegalArgumentException, so only one message is reported at a time.
        if (!CollectionsKt.listOf("hdmi", "video", "video_url", "hdhomerun").contains(source)) {
            throw new IllegalArgumentException("Choose USB HDMI, Video File, Video URL or HDHomeRun input");
        }
        // An empty URL is rejected only when the source is "video_url", but any non-empty URL is
        // checked below whatever the source.
        if (isVideoUrl() && StringsKt.isBlank(videoUrl)) {
            throw new IllegalArgumentException("Enter a direct HTTP(S) video URL");
        }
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
            boolean valid = videoUrl.length() <= 4096
                    && CollectionsKt.listOf("http", "https").contains(lowerScheme)
                    && host != null && host.length() != 0
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && (port == -1 || (1 <= port && port < 65536));
            if (!valid) {
                throw new IllegalArgumentException("Use a direct HTTP(S) video URL without credentials or a fragment");
            }
        }
        // Both dimensions must be even and between 16 and 8192 inclusive; 1920x1080 passes and
        // 1921x1080 fails.
        if (!(16 <= width && width < 8193 && 16 <= height && height < 8193 && width % 2 == 0
                && height % 2 == 0)) {
            throw new IllegalArgumentException("Resolution must have even dimensions between 16 and 8192");
        }
        // 500 to 50000 inclusive, with the same inclusive form for frame rate (1 to 120) and text
        // size (8 to 200) below.
        if (500 > kbps || kbps >= 50001) {
            throw new IllegalArgumentException("Bitrate must be 500-50000 kbps");
        }
        if (1 > fps || fps >= 121) {
            throw new IllegalArgumentException("Frame rate must be 1-120");
        }
        if (8 > fontSize || fontSize >= 201) {
            throw new IllegalArgumentException("Text size must be 8-200");
        }
        if (!EncoderUtils.isValidColor(fontColor) || !EncoderUtils.isValidColor(boxColor)) {
            throw new IllegalArgumentException("Use a color name or #RRGGBB / 0xRRGGBBAA");
        }
        if (!EncoderUtils.isValidPosition(textX, "w", "tw")
                || !EncoderUtils.isValidPosition(textY, "h", "th")) {
            throw new IllegalArgumentException("Text position must be pixels, (w-tw)/2, (h-th)/2, w-tw-N or h-th-N");
        }
        int nameLength = name.length();
        // The name is measured as stored; `parseSettings` trims it before it gets here.
        if (1 > nameLength || nameLength >= 81) {
            throw new IllegalArgumentException("Name must be 1-80 characters");
        }
        if (overlay.length() > 500) {
            throw new IllegalArgumentException("Overlay is limited to 500 characters");
        }
        if (controller.length() > 0) {
            // the controller must be a bare base URL
            URI uri = new URI(controller);
            // Unlike the video URL check, the scheme must already be lowercase, and a query is
            // also rejected. A malformed controller string throws URISyntaxException from `new
            // URI` rather than an IllegalArgumentException.
            if (CollectionsKt.listOf("http", "https").contains(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                String path = uri.getPath();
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
        // Compares all sixteen fields.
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
        // Combines the same sixteen fields in declaration order with the factor 31, so equal
        // objects hash equally; the string fields are assumed non-null here.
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

    /**
     * The thirteen keys allowed in the config's "settings" section. `buildDefaultConfig` seeds
     * each one with "" and `saveConfiguration` rejects any other key.
     */
    public static final Set ALLOWED_SETTINGS = SetsKt.setOf(new String[]{"device_association", "device_association_custom", "connected_device_ip", "xmltv_id", "xmltv_api_key", "device_location", "notes", "last_tuned_channel", "last_tuned_assoc", "last_tuned_device_ip", "last_tuned_tuner", "last_tuned_at", "hdhomerun_tuner"});

    public static JSONObject buildDefaultConfig(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            // Mode 0 is Context.MODE_PRIVATE. The persisted string is null until the first
            // successful save.
            String persistedConfig = context.getSharedPreferences("encoder", 0).getString("configuration", null);
            EncoderSettings settings = EncoderUtils.loadSettings(context);
            String overlayText = settings.overlay;
            // Maps the flat settings into the nested layout: for example, 1280 and 720 become
            // "1280x720", audio true becomes audio_mode "usb" (false gives "none"), and
            // text_enabled is true only when the overlay text is non-empty.
            JSONObject defaults = new JSONObject().put("unit_name", settings.name).put("controller_url", settings.controller).put("stream", new JSONObject().put("resolution", settings.width + "x" + settings.height).put("framerate", settings.fps).put("bitrate", settings.kbps).put("preset", "hardware")).put("input", new JSONObject().put("source", settings.source).put("video_url", settings.videoUrl).put("audio_mode", settings.audio ? "usb" : "none")).put("overlays", new JSONObject().put("text_enabled", overlayText.length() > 0).put("text", new JSONObject().put("text", overlayText).put("fontsize", settings.fontSize).put("fontcolor", settings.fontColor).put("x", settings.textX).put("y", settings.textY).put("box", settings.textBox).put("boxcolor", settings.boxColor))).put("android", new JSONObject().put("start_on_boot", false).put("start_capture", true).put("auto_updates", false));
            JSONObject settings2 = new JSONObject();
            Iterator it = ALLOWED_SETTINGS.iterator();
            while (it.hasNext()) {
                // Every allowed key starts as "", so the settings section always holds all
                // thirteen keys before stored values are merged in.
                settings2.put((String) it.next(), "");
            }
            JSONObject defaults2 = defaults.put("settings", settings2).put("epg_prefs", new JSONObject().put("favorites", new JSONObject()).put("hidden", new JSONObject()).put("channel_mappings", new JSONObject()).put("view", "default"));
            Intrinsics.checkNotNullExpressionValue(defaults2, "put(...)");
            if (persistedConfig != null) {
                // Stored values override the defaults; a JSON null anywhere in the stored string
                // makes `mergeJson` throw.
                defaults2 = mergeJson(defaults2, new JSONObject(persistedConfig));
            }
            // start_capture is forced to true after the merge, so a stored false never survives.
            defaults2.getJSONObject("android").put("start_capture", true);
            return defaults2;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static JSONObject mergeJson(JSONObject base, JSONObject overlay) throws JSONException {
        // Works on a copy made by serialising and reparsing, so `base` is never changed.
        JSONObject merged = new JSONObject(base.toString());
        Iterator<String> it = overlay.keys();
        Intrinsics.checkNotNullExpressionValue(it, "keys(...)");
        while (it.hasNext()) {
            String key = it.next();
            Object nextValue = overlay.get(key);
            // An explicit JSON null is rejected rather than treated as a deletion, so a patch has
            // no way to remove a key.
            if (nextValue == JSONObject.NULL) {
                String message = key + " cannot be null";
                throw new IllegalArgumentException(message.toString());
            }
            JSONObject baseObj = merged.optJSONObject(key);
            // Objects on both sides are merged key by key; any other value, arrays included,
            // replaces the base value. Example: base {stream:{fps:30,bitrate:4000}} with overlay
            // {stream:{bitrate:6000}} gives {stream:{fps:30,bitrate:6000}}.
            if ((nextValue instanceof JSONObject) && baseObj != null) {
                nextValue = mergeJson(baseObj, (JSONObject) nextValue);
            }
            merged.put(key, nextValue);
        }
        return merged;
    }

    public static JSONObject normalizePatch(JSONObject patch) throws JSONException {
        Intrinsics.checkNotNullParameter(patch, "patch");
        // Returns a copy whose only change is a null settings.last_tuned_tuner turned into "".
        // Without this, `mergeJson` would reject that null in `saveConfiguration`.
        JSONObject normalized = new JSONObject(patch.toString());
        JSONObject settings = normalized.optJSONObject("settings");
        if (settings != null && settings.has("last_tuned_tuner") && settings.isNull("last_tuned_tuner")) {
            settings.put("last_tuned_tuner", "");
        }
        return normalized;
    }

    public static void updateSourceForTuner(JSONObject config) throws JSONException {
        // Changes the config in place and throws JSONException if either section is missing.
        JSONObject settings = config.getJSONObject("settings");
        JSONObject input = config.getJSONObject("input");
        if (Intrinsics.areEqual(settings.optString("device_association"), "HDHomeRun")) {
            String deviceIp = settings.optString("connected_device_ip");
            String tuner = settings.optString("hdhomerun_tuner");
            String channel = settings.optString("last_tuned_channel");
            // `optString` returns "" for a missing key, so these checks never fail.
            Intrinsics.checkNotNull(deviceIp);
            Intrinsics.checkNotNull(tuner);
            String videoUrl = EncoderUtils.buildHdhomerunStreamUrl(deviceIp, tuner, channel.length() == 0 ? "1" : channel);
            // Without a tuned channel the stream URL stays empty
            input.put("source", "hdhomerun").put("video_url", channel.length() != 0 ? videoUrl : "");
            return;
        }
        // When the device is no longer HDHomeRun, a leftover hdhomerun source goes back to hdmi
        // with no URL.
        if (Intrinsics.areEqual(input.optString("source"), "hdhomerun")) {
            input.put("source", "hdmi").put("video_url", "");
        }
    }

    public static void saveConfiguration(Context context, JSONObject patch) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(patch, "patch");
            // Only these eight top-level sections may appear in a patch.
            checkAllowedKeys(patch, SetsKt.setOf(new String[]{"unit_name", "controller_url", "stream", "input", "overlays", "android", "settings", "epg_prefs"}));
            Iterator<String> sections = CollectionsKt.listOf(new String[]{"stream", "input", "overlays", "android", "settings"}).iterator();
            while (sections.hasNext()) {
                String sectionName = sections.next();
                // Sections that are present must be JSON objects; epg_prefs is checked separately
                // through `getJSONObject`.
                if (patch.has(sectionName) && !(patch.get(sectionName) instanceof JSONObject)) {
                    Object message = sectionName + " must be an object";
                    throw new IllegalArgumentException(message.toString());
                }
            }
            JSONObject stream = patch.optJSONObject("stream");
            if (stream != null) {
                // Only the keys are limited here; the value types are enforced later, when
                // `parseSettings` calls `getString` and `getInt`.
                checkAllowedKeys(stream, SetsKt.setOf(new String[]{"resolution", "framerate", "bitrate"}));
            }
            if (patch.has("epg_prefs")) {
                // A patch that sends epg_prefs must include view, favorites and hidden, since
                // getString and getJSONObject throw when they are missing. channel_mappings is
                // optional, and getJSONObject throws too when it is sent as anything but an object.
                JSONObject epgPrefs = patch.getJSONObject("epg_prefs");
                Intrinsics.checkNotNull(epgPrefs);
                checkAllowedKeys(epgPrefs, SetsKt.setOf(new String[]{"favorites", "hidden", "channel_mappings", "view"}));
                // The view must be exactly "default", "favorites" or "show-hidden".
                if (!CollectionsKt.listOf(new String[]{"default", "favorites", "show-hidden"}).contains(epgPrefs.getString("view"))) {
                    throw new IllegalArgumentException("Invalid EPG view");
                }
                Iterator<String> prefKeys = CollectionsKt.listOf(new String[]{"favorites", "hidden"}).iterator();
                while (prefKeys.hasNext()) {
                    String preferenceKey = prefKeys.next();
                    JSONObject preferences = epgPrefs.getJSONObject(preferenceKey);
                    // At most 1000 entries per map. Each channel key must be 1 to 250 characters
                    // and its value exactly Boolean true, so false or the string "true" is
                    // rejected.
                    if (preferences.length() > 1000) {
                        throw new IllegalArgumentException("Too many EPG preferences");
                    }
                    Iterator<String> channelKeys = preferences.keys();
                    Intrinsics.checkNotNullExpressionValue(channelKeys, "keys(...)");
                    while (channelKeys.hasNext()) {
                        String channelKey = channelKeys.next();
                        int length = channelKey.length();
                        boolean validLength = 1 <= length && length < 251;
                        Object nextValue = preferences.get(channelKey);
                        if (!validLength || !Intrinsics.areEqual(nextValue, Boolean.TRUE)) {
                            throw new IllegalArgumentException("Invalid EPG channel preference");
                        }
                    }
                }
                JSONObject mappings = epgPrefs.has("channel_mappings") ? epgPrefs.getJSONObject("channel_mappings") : null;
                if (mappings != null) {
                    if (mappings.length() > 1000) {
                        throw new IllegalArgumentException("Too many EPG channel mappings");
                    }
                    Iterator<String> mappingKeys = mappings.keys();
                    Intrinsics.checkNotNullExpressionValue(mappingKeys, "keys(...)");
                    while (mappingKeys.hasNext()) {
                        String channelKey2 = mappingKeys.next();
                        Object nextValue2 = mappings.get(channelKey2);
                        int length2 = channelKey2.length();
                        boolean validLength2 = 1 <= length2 && length2 < 251;
                        // The value must be a string of at most 24 characters matching digits with
                        // one optional "." or "-" part: "7", "7.1" and "12-3" pass, while "7.1.2"
                        // and "A7" fail.
                        if (!validLength2 || !(nextValue2 instanceof String) || ((CharSequence) nextValue2).length() > 24) {
                            throw new IllegalArgumentException("Invalid EPG channel mapping");
                        }
                        Pattern pattern = Pattern.compile("\\d+(?:[.-]\\d+)?");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        if (!pattern.matcher((CharSequence) nextValue2).matches()) {
                            throw new IllegalArgumentException("Invalid EPG channel mapping");
                        }
                    }
                }
            }
            JSONObject input = patch.optJSONObject("input");
            if (input != null) {
                checkAllowedKeys(input, SetsKt.setOf(new String[]{"source", "audio_mode", "video_url"}));
                Iterator<String> inputKeys = input.keys();
                Intrinsics.checkNotNullExpressionValue(inputKeys, "keys(...)");
                while (inputKeys.hasNext()) {
                    String key = inputKeys.next();
                    // Every input value must be a string, whatever the key.
                    if (!(input.get(key) instanceof String)) {
                        Object message2 = key + " must be text";
                        throw new IllegalArgumentException(message2.toString());
                    }
                }
            }
            JSONObject settings = patch.optJSONObject("settings");
            if (settings != null) {
                checkAllowedKeys(settings, ALLOWED_SETTINGS);
                // Checks the patch's own values; the merged result is checked again further down.
                validateSettings(settings);
            }
            JSONObject android = patch.optJSONObject("android");
            if (android != null) {
                checkAllowedKeys(android, SetsKt.setOf(new String[]{"start_on_boot", "start_capture", "auto_updates"}));
                Iterator<String> androidKeys = android.keys();
                Intrinsics.checkNotNullExpressionValue(androidKeys, "keys(...)");
                while (androidKeys.hasNext()) {
                    String key2 = androidKeys.next();
                    if (!(android.get(key2) instanceof Boolean)) {
                        Object message3 = key2 + " must be true or false";
                        throw new IllegalArgumentException(message3.toString());
                    }
                }
            }
            JSONObject overlays = patch.optJSONObject("overlays");
            if (overlays != null) {
                checkAllowedKeys(overlays, SetsKt.setOf(new String[]{"text_enabled", "text", "image_enabled", "desktop_enabled", "url_overlay_enabled", "audio_enabled"}));
                JSONObject overlayText = overlays.optJSONObject("text");
                if (overlayText != null) {
                    // Limits the keys inside the text object; if "text" is not an object,
                    // `optJSONObject` gives null here and the next check rejects it.
                    checkAllowedKeys(overlayText, SetsKt.setOf(new String[]{"text", "fontsize", "fontcolor", "x", "y", "box", "boxcolor"}));
                }
                if (overlays.has("text") && !(overlays.get("text") instanceof JSONObject)) {
                    throw new IllegalArgumentException("text must be an object");
                }
                Iterator<String> flagKeys = CollectionsKt.listOf(new String[]{"text_enabled", "image_enabled", "desktop_enabled", "url_overlay_enabled", "audio_enabled"}).iterator();
                while (flagKeys.hasNext()) {
                    String flagKey = flagKeys.next();
                    // The flag keys are optional, but any that are present must be booleans.
                    if (overlays.has(flagKey) && !(overlays.get(flagKey) instanceof Boolean)) {
                        Object message4 = flagKey + " must be true or false";
                        throw new IllegalArgumentException(message4.toString());
                    }
                }
            }
            // The steps below must stay in this order: normalize, load the current config, merge,
            // apply the tuner rules, derive the source, parse and validate, then store.
            JSONObject patch2 = normalizePatch(patch);
            JSONObject config = buildDefaultConfig(context);
            JSONObject config2 = mergeJson(config, patch2);
            JSONObject patchPrefs = patch2.optJSONObject("epg_prefs");
            // epg_prefs is replaced whole instead of merged, so a favorite left out of the patch
            // is removed.
            if (patchPrefs != null) {
                config2.put("epg_prefs", patchPrefs);
            }
            // `settings2` is the object inside `config2`, so changes made through it go into the
            // stored config.
            JSONObject settings2 = config2.getJSONObject("settings");
            // A changed HDHomeRun device or tuner clears the last tuned channel unless the patch sets one
            if (Intrinsics.areEqual(settings2.optString("device_association"), "HDHomeRun")) {
                JSONObject patchSettings = patch2.optJSONObject("settings");
                // A patch that sets last_tuned_channel keeps that value even when the device
                // changes.
                boolean hasExplicitTuner = patchSettings != null && patchSettings.has("last_tuned_channel");
                if (!hasExplicitTuner) {
                    JSONObject currentSettings = config.getJSONObject("settings");
                    for (String key3 : (List<String>) CollectionsKt.listOf(new String[]{"device_association", "connected_device_ip", "hdhomerun_tuner"})) {
                        // Compares the stored value with the merged one. For example, changing
                        // hdhomerun_tuner from "1" to "2" clears the channel, so
                        // `updateSourceForTuner` then leaves video_url empty.
                        if (!Intrinsics.areEqual(currentSettings.optString(key3), settings2.optString(key3))) {
                            settings2.put("last_tuned_channel", "");
                        }
                    }
                }
            }
            // Runs after the channel may have been cleared, so the stream URL reflects it.
            updateSourceForTuner(config2);
            // Throws on any invalid merged value before anything is written.
            EncoderSettings nextSettings = parseSettings(config2);
            if (nextSettings.usesVideoInput() && !nextSettings.isHdHomeRun()) {
                // Keeps device_association in line with the source: file and URL sources get a
                // label and lose the device IP, and a stale file or URL label is cleared for other
                // sources.
                settings2.put("device_association", nextSettings.isVideoUrl() ? "Video URL" : "Video File").put("connected_device_ip", "");
            } else if (CollectionsKt.listOf(new String[]{"Video File", "Video URL"}).contains(settings2.optString("device_association"))) {
                settings2.put("device_association", "");
            }
            // Checks the merged settings, which combine stored values with the patch.
            validateSettings(settings2);
            config2.getJSONObject("android").put("start_capture", true);
            // Both keys are written in a single synchronous `commit()`. "settings" holds the flat
            // `toJson` form, and a false return means nothing was guaranteed to be saved.
            if (!context.getSharedPreferences("encoder", 0).edit().putString("configuration", config2.toString()).putString("settings", nextSettings.toJson().toString()).commit()) {
                throw new IllegalStateException("Settings could not be saved");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Converts a full config into EncoderSettings and validates it; nothing is stored. Throws
     * when audio_mode is not usb or none, or when an unsupported overlay flag is true.
     */
    public static EncoderSettings parseSettings(JSONObject config) throws URISyntaxException, JSONException {
        // Throws JSONException when stream, input, overlays, overlays.text, unit_name, resolution,
        // bitrate or framerate is missing or has the wrong type.
        JSONObject stream = config.getJSONObject("stream");
        JSONObject input = config.getJSONObject("input");
        if (input.has("video_url") && !(input.get("video_url") instanceof String)) {
            throw new IllegalArgumentException("video_url must be text");
        }
        JSONObject overlays = config.getJSONObject("overlays");
        // A missing audio_mode counts as "usb".
        if (!CollectionsKt.listOf(new String[]{"usb", "none"}).contains(input.optString("audio_mode", "usb"))) {
            throw new IllegalArgumentException("Choose USB audio or Disabled");
        }
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"image_enabled", "desktop_enabled", "url_overlay_enabled", "audio_enabled"})) {
            if (overlays.optBoolean(key)) {
                throw new IllegalArgumentException((key + " is not supported on Android").toString());
            }
        }
        String resolutionText = stream.getString("resolution");
        Intrinsics.checkNotNullExpressionValue(resolutionText, "getString(...)");
        // Splits on a lowercase "x": "1920x1080" gives 1920 and 1080. "1920X1080" gives a single
        // part and fails, and non-numeric parts make `parseInt` throw NumberFormatException.
        List resolutionParts = StringsKt.split(resolutionText, new String[]{"x"}, false, 0);
        if (resolutionParts.size() != 2) {
            throw new IllegalArgumentException("Invalid resolution");
        }
        JSONObject text = overlays.getJSONObject("text");
        String rawUnitName = config.getString("unit_name");
        Intrinsics.checkNotNullExpressionValue(rawUnitName, "getString(...)");
        // Surrounding spaces are trimmed, so " cam " is stored as "cam" and a name of only spaces
        // fails the length check.
        String unitName = StringsKt.trim(rawUnitName).toString();
        int width = Integer.parseInt((String) resolutionParts.get(0));
        int height = Integer.parseInt((String) resolutionParts.get(1));
        int bitrate = stream.getInt("bitrate");
        boolean localAudioEnabled = Intrinsics.areEqual(input.optString("audio_mode", "usb"), "usb");
        // Text that is stored while text_enabled is false becomes "".
        String overlayText = overlays.optBoolean("text_enabled") ? text.optString("text") : "";
        Intrinsics.checkNotNull(overlayText);
        String networkUrl = config.optString("controller_url");
        Intrinsics.checkNotNullExpressionValue(networkUrl, "optString(...)");
        String controllerUrl = StringsKt.trim(networkUrl).toString();
        int framerate = stream.getInt("framerate");
        // These fallbacks match the defaults in the no-argument constructor.
        int overlayFontSize = text.optInt("fontsize", 28);
        String overlayFontColor = text.optString("fontcolor", "white");
        Intrinsics.checkNotNullExpressionValue(overlayFontColor, "optString(...)");
        String overlayX = text.optString("x", "24");
        Intrinsics.checkNotNullExpressionValue(overlayX, "optString(...)");
        String overlayY = text.optString("y", "h-th-24");
        Intrinsics.checkNotNullExpressionValue(overlayY, "optString(...)");
        boolean overlayBox = text.optBoolean("box", true);
        String overlayBoxColor = text.optString("boxcolor", "0x00000099");
        Intrinsics.checkNotNullExpressionValue(overlayBoxColor, "optString(...)");
        String input2 = input.optString("source", "hdmi");
        Intrinsics.checkNotNullExpressionValue(input2, "optString(...)");
        String rawVideoUrl = input.optString("video_url", "");
        Intrinsics.checkNotNullExpressionValue(rawVideoUrl, "optString(...)");
        String videoUrl = StringsKt.trim(rawVideoUrl).toString();
        EncoderSettings result = new EncoderSettings(unitName, width, height, bitrate, localAudioEnabled, overlayText, controllerUrl, framerate, overlayFontSize, overlayFontColor, overlayX, overlayY, overlayBox, overlayBoxColor, input2, videoUrl);
        // Validates before returning, so callers never receive an invalid instance.
        result.validate();
        return result;
    }

    public static void validateSettings(JSONObject settings) throws JSONException {
        // Each value must be a string of at most 250 characters (4000 for notes). The one
        // exception is last_tuned_tuner, which may also be null or a number.
        Iterator<String> it = settings.keys();
        Intrinsics.checkNotNullExpressionValue(it, "keys(...)");
        while (it.hasNext()) {
            String key = it.next();
            // A null last_tuned_tuner skips every check.
            if (!Intrinsics.areEqual(key, "last_tuned_tuner") || !settings.isNull(key)) {
                if (!Intrinsics.areEqual(key, "last_tuned_tuner") || !(settings.get(key) instanceof Number)) {
                    if (!(settings.get(key) instanceof String)) {
                        Object message = key + " must be text";
                        throw new IllegalArgumentException(message.toString());
                    }
                    String value = settings.getString(key);
                    int maxLength = Intrinsics.areEqual(key, "notes") ? 4000 : 250;
                    if (value.length() > maxLength) {
                        throw new IllegalArgumentException(key + " is too long");
                    }
                } else {
                    // A numeric tuner must be a whole number from 0 to 16
                    double dval = settings.getDouble(key);
                    // 3 passes, while 2.5, -1 and 17 fail; NaN fails too, because NaN never equals
                    // its own floor.
                    double maxd = 16.0d;
                    boolean ival = dval == Math.floor(dval) && !Double.isInfinite(dval);
                    if (0.0d > dval || dval > maxd || !ival) {
                        throw new IllegalArgumentException("Invalid tuner");
                    }
                }
            }
        }
        String connectedDeviceIp = settings.optString("connected_device_ip");
        Intrinsics.checkNotNull(connectedDeviceIp);
        if (connectedDeviceIp.length() != 0) {
            Pattern pattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            if (!pattern.matcher(connectedDeviceIp).matches()) {
                throw new IllegalArgumentException("Connected device IP must be an IPv4 address");
            }
            for (String octet : (List<String>) StringsKt.split(connectedDeviceIp, new char[]{'.'}, false, 0)) {
                int i = Integer.parseInt(octet);
                if (i < 0 || i >= 256) {
                    throw new IllegalArgumentException("Connected device IP must be an IPv4 address");
                }
            }
        }
        String tuner = settings.optString("hdhomerun_tuner");
        Intrinsics.checkNotNull(tuner);
        // The tuner must be "" or a string from "1" to "4", unlike the numeric last_tuned_tuner.
        if (tuner.length() != 0 && !CollectionsKt.listOf(new String[]{"1", "2", "3", "4"}).contains(tuner)) {
            throw new IllegalArgumentException("Choose HDHomeRun tuner 1 through 4");
        }
    }

    public static final void checkAllowedKeys(JSONObject object, Set allowedKeys) {
        // Throws on the first key not in the set; an empty object passes.
        Iterator<String> it = object.keys();
        Intrinsics.checkNotNullExpressionValue(it, "keys(...)");
        while (it.hasNext()) {
            String key = it.next();
            if (!allowedKeys.contains(key)) {
                String message = Intrinsics.stringPlus("Setting is not supported on Android: ", key);
                throw new IllegalArgumentException(message.toString());
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns. Erasure lets checked exceptions through without a declaration, and the
        // return type lets callers write `throw`.
        throw (T) thrown;
    }
}
