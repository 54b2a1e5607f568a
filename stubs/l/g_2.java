// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package l;

/** A text emphasis span: a = mark shape, b = mark fill, c = position. d, e, f are its Bundle keys. */
public final class g_2 {
    public static final String d = "0";
    public static final String e = "1";
    public static final String f = "2";

    public final int a;
    public final int b;
    public final int c;

    public g_2(int a, int b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
