// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

/** A listener set: b queues an event, d flushes the queue, e does both. */
public class n_2 {
    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public void add(Object listener) {
        listeners.add(listener);
    }

    public void b(int eventFlag, k_2 event) {
        for (Object listener : listeners) {
            queue.add(() -> event.a(listener));
        }
    }

    public void d() {
        while (!queue.isEmpty()) {
            queue.poll().run();
        }
    }

    public void e(int eventFlag, k_2 event) {
        b(eventFlag, event);
        d();
    }
}
