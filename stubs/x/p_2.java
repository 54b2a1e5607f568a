// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package x;

import java.util.Objects;

/** Media period id: a = period uid, b = ad group, c = ad index, e = window sequence number. */
public class p_2 {
    public final Object a;
    public final int b;
    public final int c;
    public final long e;

    public p_2(Object a, int b, int c, long e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.e = e;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof p_2)) {
            return false;
        }
        p_2 other = (p_2) o;
        return Objects.equals(a, other.a) && b == other.b && c == other.c && e == other.e;
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c, e);
    }
}
