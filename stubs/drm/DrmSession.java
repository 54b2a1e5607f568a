// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package drm;

import dispatch.DrmSessionException;

/** A DRM session. States: 0 released, 1 error, 2 opening, 3 opened, 4 opened with keys. */
public interface DrmSession {
    int getState();

    DrmSessionException getError();
}
