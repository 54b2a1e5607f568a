// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

/** A media period id as event times carry it. */
public final class p_2 extends x.p_2 {
    public p_2(Object periodUid, long windowSequenceNumber) {
        super(periodUid, -1, -1, windowSequenceNumber);
    }
}
