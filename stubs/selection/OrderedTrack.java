// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package selection;

/** A track compared by its score. */
public final class OrderedTrack {
    public final int score;

    public OrderedTrack(int score) {
        this.score = score;
    }

    public int compareWith(OrderedTrack other) {
        return Integer.compare(score, other.score);
    }
}
