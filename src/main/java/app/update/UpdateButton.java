package app.update;

import android.content.Context;
import android.widget.Button;

/**
 * The main screen's update button. MonitorTask 1 sets its text, visibility and enabled state from
 * the update status.
 */
public final class UpdateButton extends Button {
    public UpdateButton(Context context) {
        super(context);
    }
}
