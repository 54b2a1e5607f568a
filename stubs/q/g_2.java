// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

/** Default renderer settings the supplier hands out. */
public final class g_2 {
    public boolean enableDecoderFallback;
}
