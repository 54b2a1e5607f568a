// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package j;

/** A codec configuration handed to a period tracker. */
public final class r_2 {
    public final String name;

    public r_2(String name) {
        this.name = name;
    }
}
