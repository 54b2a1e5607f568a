/*
 * Value key for a track, made of its id and whether it is the default track.
 */
package source;

public final class TrackKey {
    public final int trackId;
    public final boolean isDefault;

    public TrackKey(int trackId, boolean isDefault) {
        this.trackId = trackId;
        this.isDefault = isDefault;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && TrackKey.class == o.getClass()) {
            TrackKey other = (TrackKey) o;
            if (this.trackId == other.trackId) {
                if (this.isDefault != other.isDefault) {
                    return false;
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        int defaultBit;
        if (this.isDefault) {
            defaultBit = 1;
        } else {
            defaultBit = 0;
        }

        // For example, trackId 2 gives 63 when default and 62 otherwise, so the two keys for one
        // id hash differently.
        return this.trackId * 31 + defaultBit;
    }
}
