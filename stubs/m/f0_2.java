// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

import android.os.Handler;

/** A handler wrapper: c posts a runnable on a. */
public final class f0_2 {
    public final Handler a;

    public f0_2(Handler a) {
        this.a = a;
    }

    public boolean c(Runnable runnable) {
        return a.post(runnable);
    }
}
