// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package j;

import android.util.SparseBooleanArray;

/** A set of event flags. */
public final class p_2 {
    public final SparseBooleanArray flags = new SparseBooleanArray();

    public boolean a(int flag) {
        return flags.get(flag);
    }
}
