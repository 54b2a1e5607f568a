// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.player;

import app.buffer.InputBuffer;
import app.codec.CodecFormat;
import app.model.WeightedSample;
import app.update.task.WakeLockHolder;
import core.FormatHolder;
import source.SampleStream;

/** Base of a renderer: its track type, the stream it reads and the reset position. */
public abstract class CameraLog {
    public final int trackType;
    public final WakeLockHolder formatHolder = new WakeLockHolder();
    public SampleStream stream;
    public long startPositionUs;

    public CameraLog(int trackType) {
        this.trackType = trackType;
    }

    /** Packs the format support bits as the library does. */
    public static int formatSupport(int formatSupport, int adaptiveSupport, int tunnelingSupport, int hardwareAccelerationSupport) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareAccelerationSupport;
    }

    public abstract String getName();

    public abstract int supportsFormat(WeightedSample format);

    public abstract boolean isReady();

    public abstract boolean isEnded();

    public abstract void render(long positionUs, long elapsedRealtimeUs);

    public void onDisabled() {
    }

    public void onPositionReset(long positionUs, boolean joining, boolean sampleStreamIsResetToKeyframe) {
    }

    public void onStreamChanged(WeightedSample[] formats, long startPositionUs, long offsetUs, CodecFormat mediaPeriodId) {
    }

    /** Reads from the stream; -3 when there is none. */
    public final int readSource(WakeLockHolder holder, InputBuffer buffer, int readFlags) {
        if (stream == null) {
            return -3;
        }
        FormatHolder formatHolder = new FormatHolder();
        int result = stream.readData(formatHolder, buffer, readFlags);
        if (result == -5) {
            holder.format = formatHolder.format;
        }
        return result;
    }
}
