// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package l;

import android.os.Bundle;
import android.text.Spanned;

/** A span in Bundle form: a start, b end, c flags, d type tag, e the span's own data. */
public final class d_2 {
    public static final String a = "0";
    public static final String b = "1";
    public static final String c = "2";
    public static final String d = "3";
    public static final String e = "4";

    private d_2() {
    }

    public static Bundle a(Spanned spanned, Object span, int type, Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putInt(a, spanned.getSpanStart(span));
        bundle.putInt(b, spanned.getSpanEnd(span));
        bundle.putInt(c, spanned.getSpanFlags(span));
        bundle.putInt(d, type);
        if (data != null) {
            bundle.putBundle(e, data);
        }
        return bundle;
    }
}
