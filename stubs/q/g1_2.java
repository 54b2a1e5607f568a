// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

/** A player message: a = target, c = type, d = payload; a(processed) marks it delivered. */
public final class g1_2 {
    /** Receives messages. */
    public interface Target {
        void b(int messageType, Object payload) throws j_2;
    }

    public final Target a;
    public final int c;
    public final Object d;
    public boolean processed;

    public g1_2(Target a, int c, Object d) {
        this.a = a;
        this.c = c;
        this.d = d;
    }

    public synchronized void a(boolean processed) {
        this.processed = processed;
        notifyAll();
    }
}
