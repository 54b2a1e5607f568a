// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package worker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs load tasks on one thread. */
public final class TaskRunner {
    public final ExecutorService executor;

    public TaskRunner(String threadName) {
        this.executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, threadName));
    }
}
