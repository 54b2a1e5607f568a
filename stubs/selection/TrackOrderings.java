// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package selection;

import com.google.common.collect.Ordering;

/** Orderings of track values. VALUE_ORDER puts -1 (unset) first, then ascending. */
public final class TrackOrderings {
    @SuppressWarnings("unchecked")
    public static final Ordering<Integer> VALUE_ORDER = Ordering.from(new app.encoder.stats.ResultComparator(7));

    private TrackOrderings() {
    }
}
