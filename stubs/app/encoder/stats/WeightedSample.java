// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.encoder.stats;

/** One sample of a sliding percentile: insertion sequence, weight and value. */
public final class WeightedSample {
    public int sequence;
    public int weight;
    public float value;
}
