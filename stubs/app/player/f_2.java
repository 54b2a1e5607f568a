// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.player;

import java.util.Random;

/** Session ids: i = source of random bytes. */
public final class f_2 {
    public static final Random i = new Random();

    private f_2() {
    }
}
