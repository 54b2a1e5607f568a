/*
 * A cue entry that pairs a time with the byte positions of its cluster and block. Ordering uses
 * the time alone, while equality and hashing use all three fields. Two points at the same time
 * with different positions therefore compare as 0 yet are not equal, and a sorted set keeps only
 * one of them.
 */
package matroska;

import java.util.Objects;

public final class CuePoint implements Comparable<CuePoint> {
    public final long timeUs;
    public final long clusterPosition;
    public final long blockPosition;

    public CuePoint(long timeUs, long clusterPosition, long blockPosition) {
        this.timeUs = timeUs;
        this.clusterPosition = clusterPosition;
        this.blockPosition = blockPosition;
    }

    @Override
    public int compareTo(CuePoint other) {
        return Long.compare(timeUs, other.timeUs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CuePoint)) {
            return false;
        }
        CuePoint other = (CuePoint) o;
        return this.timeUs == other.timeUs && this.clusterPosition == other.clusterPosition && this.blockPosition == other.blockPosition;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeUs, clusterPosition, blockPosition);
    }
}
