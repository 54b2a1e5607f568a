// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

/** Identifies a period by its uid and window sequence number. */
public class MediaPeriodId extends x.p_2 {
    public MediaPeriodId(Object periodUid, long windowSequenceNumber) {
        super(periodUid, -1, -1, windowSequenceNumber);
    }
}
