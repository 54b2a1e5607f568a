// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

import android.util.Log;

/** The library's log calls: f logs an error. */
public final class a_2 {
    private a_2() {
    }

    public static void f(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
