// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.player;

/** Playback state of one session; w = state. */
public final class h_2 {
    public int w;
}
