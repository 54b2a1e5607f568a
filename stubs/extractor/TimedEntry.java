// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package extractor;

/** An entry at a time. */
public final class TimedEntry {
    public final long time;

    public TimedEntry(long time) {
        this.time = time;
    }
}
