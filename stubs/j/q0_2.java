// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package j;

/** A period: e = position in window (us); b(positionUs) = ad group index there, or -1. */
public class q0_2 {
    public Object uid;
    public long e;
    public long[] adGroupTimesUs = new long[0];

    public q0_2 set(Object uid, long positionInWindowUs) {
        this.uid = uid;
        this.e = positionInWindowUs;
        return this;
    }

    public int b(long positionUs) {
        int index = -1;
        for (int i = 0; i < adGroupTimesUs.length && adGroupTimesUs[i] <= positionUs; i++) {
            index = i;
        }
        return index;
    }
}
