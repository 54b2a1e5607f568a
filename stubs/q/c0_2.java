// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

import android.content.Context;

/** The player: timeline, playing period, position and ad state; B = audio session state, f = context. */
public class c0_2 implements j.o0_2 {
    public final Context f;
    public final m.c_2 B = new m.c_2();
    public j.s0_2 timeline = new j.s0_2(new Object[0], new long[0]);
    public int periodIndex;
    public long contentPositionMs;
    public int adGroupIndex = -1;
    public int adIndexInAdGroup = -1;
    public boolean released;

    public c0_2(Context context) {
        this.f = context;
    }

    public j.s0_2 i() {
        return timeline;
    }

    public int f() {
        return periodIndex;
    }

    public boolean o() {
        return adGroupIndex != -1;
    }

    public long g() {
        return contentPositionMs;
    }

    public int c() {
        return adGroupIndex;
    }

    public int d() {
        return adIndexInAdGroup;
    }

    public void r() {
        released = true;
    }
}
