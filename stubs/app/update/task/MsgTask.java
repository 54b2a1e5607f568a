// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.update.task;

/** A queued message and the handler that delivers it. */
public final class MsgTask {
    /** Delivers pending messages. */
    public interface Dispatch {
        void dispatch();
    }

    public final Dispatch handler;

    public MsgTask(Dispatch handler) {
        this.handler = handler;
    }
}
