// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package v;

/** Pending-count callback: a = lock, l = pending count, m = shut down, n = error; a() runs when the count reaches zero. */
public class h_2 {
    public final Object a = new Object();
    public long l;
    public boolean m;
    public Exception n;
    public int completions;

    public void a() {
        completions++;
    }
}
