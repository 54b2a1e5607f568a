// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package s;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/** Audio sink: j_3 = callback of the live track, n = listener, p = configuration, t = track holder. */
public class m0_2 {
    public static final AtomicInteger c0 = new AtomicInteger();

    /** Output configuration: d = sample rate or -1, e = input format with f = frame size. */
    public static final class Config {
        public int d = -1;
        public final InputFormat e = new InputFormat();
    }

    /** e.f: frames written so far. */
    public static final class InputFormat {
        public int f;
    }

    /** t.a: the audio track. */
    public static final class TrackHolder {
        public AudioTrack a;
    }

    public h0_2 j_3;
    public a0.d_2 n;
    public boolean N;
    public boolean O;
    public final Config p = new Config();
    public final TrackHolder t = new TrackHolder();
    public long W;
    public long a0;
}
