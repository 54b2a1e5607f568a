package app.update;

import android.view.View;

import kotlin.jvm.functions.Function0;

import us.talravio.encoder.MainActivity;

/**
 * Click listener picked by kind: 0 runs the main screen's update action, any other kind invokes
 * the given callback.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object callback;

    public ButtonClickListener(int kind, Object callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        if (this.kind == 0) {
            ((MainActivity) this.callback).requestUpdate();
        } else {
            ((Function0) this.callback).invoke();
        }
    }
}
