// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package engine;

import app.player.EventPlayer;

/** The player's internal side, which reports to the analytics collector. */
public final class InternalPlayer {
    public final EventPlayer eventPlayer;

    public InternalPlayer(EventPlayer eventPlayer) {
        this.eventPlayer = eventPlayer;
    }
}
