// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

import android.os.Handler;

/** A media source event listener and the handler it is called on. */
public final class SourceSupplier {
    public final Handler handler;
    public final MediaSourceEventListener listener;

    public SourceSupplier(Handler handler, MediaSourceEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
