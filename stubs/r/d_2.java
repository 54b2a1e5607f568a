// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package r;

/** Analytics collector: E() makes the current event time, J sends an event, f holds the listeners. */
public final class d_2 {
    public final m.d0_2 clock;
    public final m.n_2 f = new m.n_2();

    public d_2(m.d0_2 clock) {
        this.clock = clock;
    }

    public Object E() {
        return clock.a();
    }

    public void J(Object eventTime, int eventFlag, m.k_2 event) {
        f.b(eventFlag, event);
        f.d();
    }
}
