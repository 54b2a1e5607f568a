// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.util;

/** Shared strings of the library. */
public final class Strings {
    public static final String DEFAULT = "";

    private Strings() {
    }
}
