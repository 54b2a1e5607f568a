// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.util;

/** A listener set that queues events and flushes them. */
public final class MessageSink extends m.n_2 {
    public void post(int eventFlag, app.render.RendererEvent event) {
        b(eventFlag, event);
    }

    public void flush() {
        d();
    }
}
