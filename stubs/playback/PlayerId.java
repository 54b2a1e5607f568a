// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package playback;

import metrics.SessionIdHolder;

/** The player id and its metrics session. */
public final class PlayerId {
    public final String name;
    public final SessionIdHolder sessionHolder = new SessionIdHolder();

    public PlayerId(String name) {
        this.name = name;
    }
}
