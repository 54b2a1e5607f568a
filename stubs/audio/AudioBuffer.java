// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package audio;

import java.util.concurrent.ExecutorService;

/** Shared state for releasing audio tracks off the playback thread. */
public final class AudioBuffer {
    public static final Object lock = new Object();
    public static int releaseCount;
    public static ExecutorService releaseExecutor;

    private AudioBuffer() {
    }
}
