// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.encoder.stats;

/** A DRM session reference that a sample queue releases. */
public interface SessionHandle {
    void release(Object eventTarget);
}
