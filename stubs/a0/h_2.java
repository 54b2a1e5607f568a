// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package a0;

import android.content.Context;

/** Bandwidth meter. n = network type, e = reset on network change, o = country code, l = estimate (bit/s). */
public final class h_2 {
    public final Context a;
    public final Object d = new Object();
    public final s_2 f = new s_2();
    public int n;
    public boolean e = true;
    public String o;
    public long l;
    public int g;
    public long h;
    public long i;
    public long j;
    public long k;
    public long lastReportedBitrate;

    public h_2(Context a) {
        this.a = a;
    }

    /** The starting estimate for a network type. */
    public long a(int networkType) {
        switch (networkType) {
            case 2: // wifi
            case 7: // ethernet
                return 6_200_000L;
            case 9: // 5G
            case 10:
                return 5_000_000L;
            case 5: // 4G
                return 2_800_000L;
            case 4: // 3G
                return 700_000L;
            case 3: // 2G
                return 180_000L;
            default:
                return 1_000_000L;
        }
    }

    /** Records a bandwidth sample unless it repeats the last one with no data. */
    public void b(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
        if (elapsedMs == 0 && bytesTransferred == 0 && bitrateEstimate == lastReportedBitrate) {
            return;
        }
        lastReportedBitrate = bitrateEstimate;
    }
}
