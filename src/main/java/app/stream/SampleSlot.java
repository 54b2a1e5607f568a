package app.stream;

/**
 * Mutable holder for an index, a timestamp and a value.
 */
public final class SampleSlot {
    /**
     * Every field starts at zero or null until a caller assigns it.
     */
    public int index;
    public long timestamp;
    public Object value;

    public SampleSlot() {}
}
