/*
 * Holds mutable state for one source, with public fields that callers change directly, while
 * equals and hashCode cover every field, the mutable ones included.
 */
package app.stream;

import java.util.Objects;

/**
 * Queued chunks of one input source, with its volume, the read offset and
 * the queued count.
 */
public final class Input {
    public final String source;
    public double volume = 1.0;
    public final java.util.ArrayDeque<byte[]> chunks;
    public int offset;
    public int queued;

    public Input(String source) {
        this.source = source;
        this.chunks = new java.util.ArrayDeque<>();
        this.offset = 0;
        this.queued = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Input)) return false;
        Input other = (Input) o;
        // ArrayDeque does not override equals, so chunks compare by identity; each Input creates
        // its own deque, so two distinct instances never compare equal.
        return Objects.equals(source, other.source)
                && Double.compare(volume, other.volume) == 0
                && Objects.equals(chunks, other.chunks)
                && offset == other.offset
                && queued == other.queued;
    }

    @Override
    public int hashCode() {
        // The hash changes whenever volume, offset or queued change, so an Input must not be
        // changed while it is held in a hash-based collection.
        int result = source.hashCode();
        result = 31 * result + Double.hashCode(volume);
        result = 31 * result + chunks.hashCode();
        result = 31 * result + Integer.hashCode(offset);
        result = 31 * result + Integer.hashCode(queued);
        return result;
    }

    @Override
    public String toString() {
        return "Input(source=" + source + ", volume=" + volume + ", chunks=" + chunks + ", offset=" + offset + ", queued=" + queued + ")";
    }
}
