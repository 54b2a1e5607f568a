// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

/** A playback error: a type, its cause and an error code. */
public final class j_2 extends Exception {
    public final int type;
    public final int errorCode;

    public j_2(int type, Throwable cause, int errorCode) {
        super(cause);
        this.type = type;
        this.errorCode = errorCode;
    }
}
