// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.model;

import java.util.Arrays;
import java.util.Objects;

/** Immutable media metadata. */
public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final byte[] artworkData;
    public final Integer artworkDataType;

    public MediaMetadata(MediaMetadataBuilder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.albumTitle = builder.albumTitle;
        this.artworkData = builder.artworkData;
        this.artworkDataType = builder.artworkDataType;
    }

    public MediaMetadataBuilder toBuilder() {
        return new MediaMetadataBuilder(this);
    }

    /**
     * Equality here weighs only these five fields, whereas the library's MediaMetadata compares
     * its full set of fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaMetadata)) {
            return false;
        }
        MediaMetadata other = (MediaMetadata) o;
        return Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(albumTitle, other.albumTitle) && Arrays.equals(artworkData, other.artworkData)
                && Objects.equals(artworkDataType, other.artworkDataType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, albumTitle, Arrays.hashCode(artworkData), artworkDataType);
    }
}
