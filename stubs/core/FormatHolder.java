// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package core;

/** Holds the format a read delivered. */
public final class FormatHolder {
    public Object format;

    public void clear() {
        format = null;
    }
}
