// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** A clock: a() = elapsed realtime in ms. */
public interface d0_2 {
    long a();
}
