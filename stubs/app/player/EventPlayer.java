// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.player;

import java.util.concurrent.CopyOnWriteArraySet;

import core.OverlayStore;

/** Analytics collector: the player, its period tracker and its listeners. */
public final class EventPlayer {
    public final OverlayStore player;
    public final PeriodTracker periodTracker = new PeriodTracker(new j.q0_2());
    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    public EventPlayer(OverlayStore player) {
        this.player = player;
    }
}
