/*
 * Builds a white, scrollable setup screen entirely in code. It shows a block of installation
 * instructions followed by one button per setup step. Each button runs a SetupStepAction created
 * with this activity and a fixed step index: 0 grants permissions, 1 allows background operation,
 * 2 offers the Home app option, 3 allows updates and 4 finishes. The update button is added only
 * when updates are not managed by Play, so step 3 can be absent while Finish keeps index 4.
 */
package us.talravio.encoder;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.update.ButtonClickListener;

import app.update.UpdateManager;

import kotlin.jvm.functions.Function0;

import app.stream.SetupStepAction;

import app.encoder.stats.Dispatcher;

public final class SetupActivity extends Activity {
    public static final int SETUP_STEP = 0;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so the margin is 24 px rather than a density-scaled size.
        root.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(root);
        setContentView(scroll);
        // This insets listener is attached only on API 30 and later.
        if (Build.VERSION.SDK_INT >= 30) scroll.setOnApplyWindowInsetsListener(new Dispatcher(20));

        TextView text = new TextView(this);
        text.setText("TalraVio installation\n\nGrant camera, audio and notification permissions.\n\nBefore putting the phone away, connect each USB device separately (HDMI capture and, if used, the IR blaster). In Android's USB prompt, choose TalraVio Encoder and select Always open or Use by default. This saves a separate choice for each dongle so Android can restore access when it reconnects. A one-time Allow or Grant USB access approval is not the same as saving that default. If a dongle was already connected during installation, unplug it and reconnect it to get the prompt.\n\nOptional: set TalraVio as the Home app to open its status screen automatically after unlock. Boot startup alone starts browser management, not camera/microphone capture. Phone manufacturers can still require an unlock or USB approval. Verify a reboot and a reconnect with both dongles before installing the phone somewhere inaccessible.\n\nUse a trusted LAN; do not forward management ports to the internet.");
        text.setTextSize(18);
        root.addView(text);
        
        addStepButton(root, this, "Grant permissions", new SetupStepAction(this, 0));
        addStepButton(root, this, "Allow background operation", new SetupStepAction(this, 1));
        addStepButton(root, this, "Optional: use TalraVio as Home app", new SetupStepAction(this, 2));
        if (!UpdateManager.playManaged) addStepButton(root, this, "Allow TalraVio app updates", new SetupStepAction(this, 3));
        addStepButton(root, this, "Finish setup", new SetupStepAction(this, 4));

    }
    
    /**
     * Appends one button to the layout, so buttons appear below the text in the order they are
     * added. The click is delivered through a ButtonClickListener that wraps the given function.
     */
    public static final void addStepButton(LinearLayout root, SetupActivity activity, String label, Function0 onClick) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new ButtonClickListener(1, onClick));
        root.addView(button);
    }

}
