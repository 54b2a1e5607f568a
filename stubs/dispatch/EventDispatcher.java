// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package dispatch;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

import source.MediaPeriodId;

/** Holds listener entries for one window and period. */
public final class EventDispatcher {
    public final CopyOnWriteArrayList listeners;
    public final int windowIndex;
    public final MediaPeriodId mediaPeriodId;

    public EventDispatcher(CopyOnWriteArrayList listeners, int windowIndex, MediaPeriodId mediaPeriodId) {
        this.listeners = listeners;
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }

    @SuppressWarnings("unchecked")
    public void addEventListener(Handler handler, EventListener listener) {
        listeners.add(new ListenerHolder(handler, listener));
    }
}
