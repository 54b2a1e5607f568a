// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package k;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver for the becoming-noisy broadcast: c.c = enabled, a.a = the player told v(reason, playWhenReady). */
public final class a_2 extends BroadcastReceiver {
    /** c: whether the receiver acts. */
    public static final class State {
        public boolean c;
    }

    /** The player told to pause. */
    public interface Player {
        void v(int reason, boolean playWhenReady);
    }

    /** a.a: the player. */
    public static final class Owner {
        public Player a;
    }

    public final State c = new State();
    public final Owner a = new Owner();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()) && c.c && a.a != null) {
            a.a.v(3, false);
        }
    }
}
