// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package l;

/** A ruby span: a = ruby text, b = its position. c and d are its Bundle keys. */
public final class f_2 {
    public static final String c = "0";
    public static final String d = "1";

    public final String a;
    public final int b;

    public f_2(String a, int b) {
        this.a = a;
        this.b = b;
    }
}
