// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package v;

/** The codec adapter a period tracker is made for. */
public final class p_2 {
    public final String name;

    public p_2(String name) {
        this.name = name;
    }
}
