// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package k;

import android.content.Context;
import android.media.AudioManager;

/** Audio manager access: r(context). */
public final class g_2 {
    private g_2() {
    }

    public static AudioManager r(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
