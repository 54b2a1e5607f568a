/*
 * A single Comparator whose ordering is chosen by kind, covering weighted samples, scored, timed
 * and prioritised entries, track lists and ranked tracks. Kinds 0 and 1 are the arrival and value
 * orders PercentileWindow uses. Kinds 12 and 13 are built inside compare for ranked-track
 * comparisons. Kind 13 and any other unmatched value fall to the default branch.
 */
package app.encoder.stats;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import extractor.TimedEntry;
import extractor.TrackEntry;
import com.google.common.collect.ComparisonChain;
import queue.PriorityEntry;
import ranking.ScoredEntry;
import selection.ComparableTrack;
import selection.IndexedTrack;
import selection.OrderedTrack;
import selection.RankedTrack;
import selection.TrackOrderings;

public final class ResultComparator implements Comparator {
    public final int kind;

    public ResultComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        switch (this.kind) {
            default:
                final RankedTrack ranked = (RankedTrack)o;
                final RankedTrack ranked2 = (RankedTrack)o2;
                // Whether the ordering runs natural or reversed depends only on the first
                // argument's two match flags. That ordering is applied to sortKey and, on a tie,
                // to order.
                final boolean primary = ranked.matchesPrimary;
                final int order = ranked.order;
                Comparator ordering;
                if (primary && ranked.matchesSecondary) {
                    ordering = TrackOrderings.VALUE_ORDER;
                } else {
                    ordering = TrackOrderings.VALUE_ORDER.reversed();
                }
                return ComparisonChain.start().compare(ranked.sortKey, ranked2.sortKey, ordering).compare(order, ranked2.order, ordering).result();
            case 12:
                return RankedTrack.compareDefault((RankedTrack)o, (RankedTrack)o2);
            case 11:
                return ((OrderedTrack)((List)o).get(0)).compareWith((OrderedTrack)((List)o2).get(0));
            case 10:
                return ((ComparableTrack)Collections.max((List)o)).compareWith((ComparableTrack)Collections.max((List)o2));
            case 9:
                final List list = (List)o;
                final List list2 = (List)o2;
                // Lists are compared first by the sign of the default comparison between their
                // best elements under kind 12, then by size with the larger list last, then by
                // their best elements under kind 13.
                return ComparisonChain.start().compare(RankedTrack.compareDefault((RankedTrack)Collections.max(list, new ResultComparator(12)), (RankedTrack)Collections.max(list2, new ResultComparator(12))), 0).compare(list.size(), list2.size()).compare((RankedTrack)Collections.max(list, new ResultComparator(13)), (RankedTrack)Collections.max(list2, new ResultComparator(13)), new ResultComparator(13)).result();
            case 8:
                return Integer.compare(((IndexedTrack)((List)o).get(0)).index, ((IndexedTrack)((List)o2).get(0)).index);
            case 7:
                final Integer value = (Integer)o;
                final Integer value2 = (Integer)o2;
                int result = -1;
                // -1 sorts before every other value and two -1s are equal; otherwise the plain
                // difference is returned. For example, (-1, 5) gives -1, (3, -1) gives 1 and (3,
                // 5) gives -2.
                if (value == -1) {
                    if (value2 == -1) {
                        result = 0;
                    }
                } else {
                    result = value2 == -1 ? 1 : value - value2;
                }
                return result;
            case 6:
                // Subtracting the first priority from the second puts higher priorities first;
                // kind 2 likewise puts higher scores first.
                return ((PriorityEntry)o2).priority - ((PriorityEntry)o).priority;
            case 5:
                final TimedEntry timedEntry = (TimedEntry)o;
                final TimedEntry timedEntry2 = (TimedEntry)o2;
                return Long.compare(timedEntry.time, timedEntry2.time);
            case 4:
                final TrackEntry trackEntry = (TrackEntry)o;
                final TrackEntry trackEntry2 = (TrackEntry)o2;
                return Integer.compare(trackEntry.track.id, trackEntry2.track.id);
            case 3:
                final Size size = (Size)o;
                final Size size2 = (Size)o2;
                return UVCCamera.a(size, size2);
            case 2:
                final ScoredEntry scored = (ScoredEntry)o;
                return Integer.compare(((ScoredEntry)o2).score, scored.score);
            case 1:
                // Float.compare orders by value and places NaN after every number.
                return Float.compare(((WeightedSample)o).value, ((WeightedSample)o2).value);
            case 0:
                return ((WeightedSample)o).sequence - ((WeightedSample)o2).sequence;
        }
    }
}
