// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package j;

/** A key and its value. */
public final class t_2 {
    public final String a;
    public final String b;

    public t_2(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
