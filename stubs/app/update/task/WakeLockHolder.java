// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.update.task;

/** Holds a format between reads, and the wake lock that UpdateTask releases. */
public final class WakeLockHolder {
    public Object format;
    public Object wakeLock;

    public void clear() {
        format = null;
    }
}
