// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package selection;

/** A track compared by its score; the best of a list is its maximum. */
public final class ComparableTrack implements Comparable<ComparableTrack> {
    public final int score;

    public ComparableTrack(int score) {
        this.score = score;
    }

    public int compareWith(ComparableTrack other) {
        return Integer.compare(score, other.score);
    }

    @Override
    public int compareTo(ComparableTrack other) {
        return compareWith(other);
    }
}
