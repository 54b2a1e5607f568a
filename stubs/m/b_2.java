// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** Tells the session state's listeners about a new audio session id. */
public final class b_2 implements Runnable {
    public final c_2 state;
    public final Integer sessionId;
    public final int kind;

    public b_2(c_2 state, Integer sessionId, int kind) {
        this.state = state;
        this.sessionId = sessionId;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (Object listener : state.listeners) {
            if (listener instanceof k_2) {
                ((k_2) listener).a(sessionId);
            }
        }
    }
}
