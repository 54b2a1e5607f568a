// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package j;

/** A timeline of periods: p() empty, l(i) uid of period i, f(i, period, ...) fills period i, b(uid) index of uid or -1. */
public class s0_2 {
    public final Object[] periodUids;
    public final long[] positionsInWindowUs;

    public s0_2(Object[] periodUids, long[] positionsInWindowUs) {
        this.periodUids = periodUids;
        this.positionsInWindowUs = positionsInWindowUs;
    }

    public boolean p() {
        return periodUids.length == 0;
    }

    public Object l(int periodIndex) {
        return periodUids[periodIndex];
    }

    public q0_2 f(int periodIndex, q0_2 period, boolean setIds) {
        return period.set(setIds ? periodUids[periodIndex] : null, positionsInWindowUs[periodIndex]);
    }

    public int b(Object uid) {
        for (int i = 0; i < periodUids.length; i++) {
            if (periodUids[i].equals(uid)) {
                return i;
            }
        }
        return -1;
    }
}
