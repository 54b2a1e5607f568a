// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package playback;

import android.media.metrics.LogSessionId;

/** Session id helpers. */
public final class ClockTask {
    private ClockTask() {
    }

    /** True when no session id is set yet. */
    public static boolean isNoneSession(LogSessionId sessionId) {
        return sessionId == null || sessionId.equals(LogSessionId.LOG_SESSION_ID_NONE);
    }
}
