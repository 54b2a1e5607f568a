// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package engine;

import android.content.Context;

import app.player.EventPlayer;

/** The player with its analytics collector; currentState() is its timeline. */
public class AudioRenderer extends q.c0_2 implements core.OverlayStore {
    public EventPlayer eventPlayer;

    public AudioRenderer(Context context) {
        super(context);
        this.eventPlayer = new EventPlayer(this);
    }

    public j.s0_2 currentState() {
        return i();
    }
}
