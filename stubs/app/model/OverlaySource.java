// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.model;

/** One metadata entry. */
public interface OverlaySource {
    /** The format of wrapped metadata, or null. */
    default WeightedSample getFormat() {
        return null;
    }

    /** The bytes of wrapped metadata, or null. */
    default byte[] getData() {
        return null;
    }

    default void populateMediaMetadata(MediaMetadataBuilder builder) {
    }
}
