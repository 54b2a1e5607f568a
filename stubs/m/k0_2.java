// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** Time helpers. a = device tag. A = ms to us, J = us to ms, E = samples to us; the unset time passes through. */
public final class k0_2 {
    public static final String a = android.os.Build.DEVICE + ", " + android.os.Build.MODEL;

    private k0_2() {
    }

    public static long A(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }

    public static long J(long timeUs) {
        return timeUs == -9223372036854775807L || timeUs == Long.MIN_VALUE ? timeUs : timeUs / 1000;
    }

    public static long E(long sampleCount, int sampleRate) {
        return sampleCount == -9223372036854775807L ? sampleCount : sampleCount * 1000000L / sampleRate;
    }
}
