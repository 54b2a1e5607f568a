// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.model;

/** Mutable media metadata. */
public final class MediaMetadataBuilder {
    public CharSequence title;
    public CharSequence artist;
    public CharSequence albumTitle;
    public byte[] artworkData;
    public Integer artworkDataType;

    public MediaMetadataBuilder() {
    }

    public MediaMetadataBuilder(MediaMetadata metadata) {
        this.title = metadata.title;
        this.artist = metadata.artist;
        this.albumTitle = metadata.albumTitle;
        this.artworkData = metadata.artworkData;
        this.artworkDataType = metadata.artworkDataType;
    }

    /** Fills the fields that are still unset from other. */
    public MediaMetadataBuilder populate(MediaMetadata other) {
        if (title == null) title = other.title;
        if (artist == null) artist = other.artist;
        if (albumTitle == null) albumTitle = other.albumTitle;
        if (artworkData == null) {
            artworkData = other.artworkData;
            artworkDataType = other.artworkDataType;
        }
        return this;
    }
}
