// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

/** The player's internal loop: y = its analytics collector. */
public final class j0_2 {
    public final r.d_2 y;

    public j0_2(r.d_2 y) {
        this.y = y;
    }
}
