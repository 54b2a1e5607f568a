// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package extractor;

/** An entry of a track. */
public final class TrackEntry {
    /** track.id: the track id. */
    public static final class Track {
        public final int id;

        public Track(int id) {
            this.id = id;
        }
    }

    public final Track track;

    public TrackEntry(Track track) {
        this.track = track;
    }
}
