// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package s;

import app.update.task.l0_2;

/** Delivers one audio event to the dispatcher's listener. */
public final class q_2 implements Runnable {
    public final l0_2 dispatcher;
    public final Object[] args;

    public q_2(l0_2 dispatcher, int id, long positionMs, long elapsedSinceMs) {
        this.dispatcher = dispatcher;
        this.args = new Object[]{id, positionMs, elapsedSinceMs};
    }

    public q_2(l0_2 dispatcher, n0_2 event, int kind) {
        this.dispatcher = dispatcher;
        this.args = new Object[]{event, kind};
    }

    @Override
    public void run() {
        if (dispatcher.b instanceof m.k_2) {
            ((m.k_2) dispatcher.b).a(args);
        }
    }
}
