// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package dispatch;

import android.os.Handler;

/** A DRM event listener and the handler it is called on. */
public final class ListenerHolder {
    public final Handler handler;
    public final EventListener listener;

    public ListenerHolder(Handler handler, EventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
