// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package l;

import android.graphics.Bitmap;
import android.text.Layout;

/**
 * A cue: a text, b text alignment, c multi-row alignment, d bitmap, e line, f line type, g line
 * anchor, h position, i position anchor, n text size type, o text size, j size, k bitmap height,
 * l window colour set, m_3 window colour, p vertical type, q shear degrees, r z-index. The
 * static strings are its Bundle keys.
 */
public final class b_2 {
    public static final String s = "0";
    public static final String t = "1";
    public static final String u = "2";
    public static final String v = "3";
    public static final String w = "4";
    public static final String x = "5";
    public static final String y = "6";
    public static final String z = "7";
    public static final String A = "8";
    public static final String B = "9";
    public static final String C = "10";
    public static final String D = "11";
    public static final String E = "12";
    public static final String F = "13";
    public static final String G = "14";
    public static final String H = "15";
    public static final String I = "16";
    public static final String J = "17";
    public static final String K = "18";
    public static final String L = "19";

    public final CharSequence a;
    public final Layout.Alignment b;
    public final Layout.Alignment c;
    public final Bitmap d;
    public final float e;
    public final int f;
    public final int g;
    public final float h;
    public final int i;
    public final int n;
    public final float o;
    public final float j;
    public final float k;
    public final boolean l;
    public final int m_3;
    public final int p;
    public final float q;
    public final int r;

    public b_2(CharSequence a, Layout.Alignment b, Layout.Alignment c, Bitmap d, float e, int f, int g, float h, int i,
            int n, float o, float j, float k, boolean l, int m_3, int p, float q, int r) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.n = n;
        this.o = o;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m_3 = m_3;
        this.p = p;
        this.q = q;
        this.r = r;
    }
}
