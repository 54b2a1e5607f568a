// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package metrics;

/** Holds a LogSessionId (typed Object so it loads below API 31). */
public final class SessionIdHolder {
    public Object sessionId;
}
