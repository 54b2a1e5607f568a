// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package x;

/** Load event info: the load task id and the bytes loaded. */
public final class h_2 {
    public final long a;
    public final long b;

    public h_2(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
