/*
 * Holds one chunk of bytes together with a timestamp and flags for video and key, with value-style
 * equals, hashCode and toString.
 */
package app.stream;

import java.util.Arrays;
import java.util.Objects;

public final class Frame {
    public final byte[] bytes;
    public final long pts;
    public final boolean video;
    public final boolean key;

    public Frame(byte[] bytes, long pts, boolean video, boolean key) {
        this.bytes = bytes;
        this.pts = pts;
        this.video = video;
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame)) return false;
        Frame other = (Frame) o;
        // The byte arrays are compared by reference.
        return Objects.equals(bytes, other.bytes)
                && pts == other.pts
                && video == other.video
                && key == other.key;
    }

    @Override
    public int hashCode() {
        // Hashing the array contents stays consistent with reference equality, because the same
        // array always gives the same hash; frames holding equal contents in different arrays
        // share a hash but are not equal.
        int result = java.util.Arrays.hashCode(bytes);
        result = 31 * result + Long.hashCode(pts);
        result = 31 * result + Boolean.hashCode(video);
        result = 31 * result + Boolean.hashCode(key);
        return result;
    }

    @Override
    public String toString() {
        // Every byte is printed, so the string grows with the size of the frame.
        return "Frame(bytes=" + Arrays.toString(bytes) + ", pts=" + pts + ", video=" + video + ", key=" + key + ")";
    }
}
