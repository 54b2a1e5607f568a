// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package selection;

import com.google.common.collect.ComparisonChain;

/** A track ranked by whether it matches the primary and secondary wishes, its sort key and order. */
public final class RankedTrack {
    public final boolean matchesPrimary;
    public final boolean matchesSecondary;
    public final Integer sortKey;
    public final int order;

    public RankedTrack(boolean matchesPrimary, boolean matchesSecondary, Integer sortKey, int order) {
        this.matchesPrimary = matchesPrimary;
        this.matchesSecondary = matchesSecondary;
        this.sortKey = sortKey;
        this.order = order;
    }

    /** Matching tracks rank higher, primary before secondary, then by sort key and order. */
    public static int compareDefault(RankedTrack a, RankedTrack b) {
        return ComparisonChain.start()
                .compareFalseFirst(a.matchesPrimary, b.matchesPrimary)
                .compareFalseFirst(a.matchesSecondary, b.matchesSecondary)
                .compare(a.sortKey, b.sortKey, TrackOrderings.VALUE_ORDER)
                .compare(a.order, b.order)
                .result();
    }
}
