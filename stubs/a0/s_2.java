// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package a0;

import java.util.ArrayList;

/** Sliding percentile samples: a = samples, c = sort order, d = total weight, e = sample count. */
public final class s_2 {
    public final ArrayList<Object> a = new ArrayList<>();
    public int c = -1;
    public int d;
    public int e;
}
