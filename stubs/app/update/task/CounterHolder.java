// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.update.task;

/** A count of pending operations. */
public final class CounterHolder {
    public int pendingCount;
}
