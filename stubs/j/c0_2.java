// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package j;

/** Media metadata builder: a(data, pictureType) sets the artwork. */
public final class c0_2 {
    public byte[] artworkData;
    public Integer artworkDataType;

    /** Artwork is taken when none is set yet, or when it is a front cover (3). */
    public c0_2 a(byte[] data, int pictureType) {
        if (artworkData == null || pictureType == 3 || !Integer.valueOf(3).equals(artworkDataType)) {
            artworkData = data.clone();
            artworkDataType = pictureType;
        }
        return this;
    }
}
