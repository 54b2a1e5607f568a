// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package metadata;

import app.io.Closeables;
import app.model.WeightedSample;

/** Creates metadata decoders. DEFAULT has no decoders bundled, so it supports no format. */
public interface MetadataDecoderFactory {
    MetadataDecoderFactory DEFAULT = new MetadataDecoderFactory() {
        @Override
        public boolean supports(WeightedSample format) {
            return false;
        }

        @Override
        public Closeables createDecoder(WeightedSample format) {
            throw new IllegalArgumentException("Attempted to create decoder for unsupported MIME type: " + format.sampleMimeType);
        }
    };

    boolean supports(WeightedSample format);

    Closeables createDecoder(WeightedSample format);
}
