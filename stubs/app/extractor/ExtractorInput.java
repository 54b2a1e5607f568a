// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.extractor;

/** Input an extractor reads from. */
public interface ExtractorInput {
    /** Reads length bytes, or returns false when the input ends before the first byte and allowEndOfInput is set. */
    boolean readFullyOrEnd(byte[] target, int offset, int length, boolean allowEndOfInput);

    void readFully(byte[] target, int offset, int length);
}
