// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.update.task;

import android.os.Handler;

/** Renderer event dispatcher: a = handler (null drops events), b = listener. */
public final class l0_2 {
    public final Handler a;
    public final Object b;

    public l0_2(Handler a, Object b) {
        this.a = a;
        this.b = b;
    }
}
