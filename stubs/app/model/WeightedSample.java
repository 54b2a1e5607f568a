// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.model;

/** A metadata track format. */
public final class WeightedSample {
    public final String sampleMimeType;
    public final int cryptoType;
    public final long subsampleOffsetUs;

    public WeightedSample(String sampleMimeType, int cryptoType, long subsampleOffsetUs) {
        this.sampleMimeType = sampleMimeType;
        this.cryptoType = cryptoType;
        this.subsampleOffsetUs = subsampleOffsetUs;
    }
}
