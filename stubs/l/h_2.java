// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package l;

/** A voice span: a = the speaker's name. b is its Bundle key. */
public final class h_2 {
    public static final String b = "0";

    public final String a;

    public h_2(String a) {
        this.a = a;
    }
}
