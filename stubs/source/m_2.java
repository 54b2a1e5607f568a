// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

/** Media load data: data type, track type and the media time span. */
public final class m_2 {
    public final int a;
    public final int b;
    public final long c;
    public final long d;

    public m_2(int a, int b, long c, long d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
