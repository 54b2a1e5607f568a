// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package stream;

/** Where the current sample's data lies, and its crypto data. */
public final class SampleExtras {
    public long offset;
    public int size;
    public Object cryptoData;
}
