// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package ranking;

/** An entry with a score; higher sorts first. */
public final class ScoredEntry {
    public final int score;

    public ScoredEntry(int score) {
        this.score = score;
    }
}
