// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q2;

/** An analytics event identified by its kind. */
public final class j0_2 implements m.k_2 {
    public final int kind;

    public j0_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void a(Object listener) {
        if (listener instanceof m.k_2) {
            ((m.k_2) listener).a(kind);
        }
    }
}
