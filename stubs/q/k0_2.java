// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

/** A player timeout. */
public final class k0_2 extends RuntimeException {
    public k0_2(String message) {
        super(message);
    }
}
