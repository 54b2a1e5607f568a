/*
 * Value type for a requested encode target, with a test for sizes beyond 1920x1080 that
 * VideoEncoder uses to choose the H.264 profile.
 */
package app.uvc;

import java.util.Objects;

/**
 * Target video format for the encoder: encoded width, height, target frame
 * rate and codec name.
 */
public final class VideoOutputFormat {
    public final int width;
    public final int height;
    public final int fps;
    public final String codec;

    public VideoOutputFormat(int width, int height, int fps, String codec) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.codec = codec;
    }

    /**
     * Either side exceeding triggers it: 1920x1080 returns false, 2560x1440 returns true, and
     * portrait 1080x1920 returns true because its height exceeds 1080.
     */
    public final boolean exceedsFullHd() {
        return width > 1920 || height > 1080;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoOutputFormat)) {
            return false;
        }
        VideoOutputFormat other = (VideoOutputFormat) o;
        if (width != other.width) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        if (fps != other.fps) {
            return false;
        }
        if (!Objects.equals(codec, other.codec)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with the multiplier 31, so formats equal under
        // equals hash alike.
        int result = Integer.hashCode(width) * 31;
        int withHeight = (Integer.hashCode(height) + result) * 31;
        int withFps = (Integer.hashCode(fps) + withHeight) * 31;
        return codec.hashCode() + withFps;
    }

    @Override
    public final String toString() {
        return "VideoOutputFormat(width=" + width + ", height=" + height + ", fps=" + fps + ", codec=" + codec + ")";
    }
}
