// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

import java.lang.ref.WeakReference;

/** A network type change: a = the listener (weak), c = the observer whose b() is the network type. */
public final class r_2 {
    /** Reports the current network type. */
    public interface TypeSource {
        int b();
    }

    public final WeakReference<Object> a;
    public final TypeSource c;

    public r_2(Object listener, TypeSource c) {
        this.a = new WeakReference<>(listener);
        this.c = c;
    }
}
