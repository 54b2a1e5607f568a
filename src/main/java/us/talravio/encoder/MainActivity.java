/*
 * Builds the status screen in code inside a white scroll view: a title, a state line, a 200 dp
 * preview image with hint text, a growing list of statistic rows and an update button. onCreate
 * also initialises UpdateManager and starts ManagementService in the foreground. The lifecycle
 * methods keep the flags and the refresher in step: onResume posts the refresher to the
 * main-thread handler and onPause removes it, visible and paused track resume and pause, and
 * previewEnabled tracks start and stop. Each resume sends the user to SetupActivity until the
 * "setup_complete" preference is true.
 */
package us.talravio.encoder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.encoder.stats.Dispatcher;
import app.encoder.stats.MonitorTask;
import app.update.ButtonClickListener;
import app.update.UpdateButton;
import app.update.UpdateManager;

import us.talravio.android.InstallUpdateActivity;

/**
 * Status screen, launcher and Home: starts the management service, sends the user through setup
 * until it is complete, and shows the state, statistics, preview and update button. MonitorTask 1
 * refreshes it every 500 ms while it is in front.
 */
public final class MainActivity extends Activity {
    // Read by the preview refresh; true while this screen is resumed.
    public static volatile boolean visible;

    /**
     * Main-looper handler: the refresher runs here, and BackgroundTask posts its decoded preview
     * here, so all view changes happen on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Decodes preview JPEGs off the main thread.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One instance is reused so that removeCallbacks cancels exactly its pending posts.
     */
    public final MonitorTask refresher = new MonitorTask(1, this);
    /**
     * Keyed by label, one row per label; insertion order matches the order rows were added to
     * stats.
     */
    public final LinkedHashMap<String, TextView> statRows = new LinkedHashMap<>();
    public TextView state;
    public ImageView preview;
    public TextView previewHint;
    public LinearLayout stats;
    public UpdateButton updateButton;
    public byte[] lastPreviewFrame;
    public boolean previewDecoding;
    public boolean previewEnabled;
    /**
     * Starts true because the screen counts as paused until onResume clears it.
     */
    public boolean paused = true;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateManager.init(this);
        // startForegroundService requires the service to call startForeground soon after it
        // starts, or the system stops it.
        startForegroundService(new Intent(this, ManagementService.class));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(root);
        setContentView(scroll);
        // The insets listener is installed only on API 30 and later; older versions get no inset
        // handling here.
        if (Build.VERSION.SDK_INT >= 30) scroll.setOnApplyWindowInsetsListener(new Dispatcher(20));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(22);
        title.setTextColor(Color.BLACK);
        root.addView(title);
        state = new TextView(this);
        state.setTextSize(18);
        state.setTextColor(Color.BLACK);
        root.addView(state);
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundColor(Color.BLACK);
        // Fixed 200 dp height converted to pixels; for example, a density of 2.0 gives 400 px.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * getResources().getDisplayMetrics().density)));
        previewHint = new TextView(this);
        previewHint.setTextColor(Color.DKGRAY);
        root.addView(previewHint);
        stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.VERTICAL);
        root.addView(stats);
        updateButton = new UpdateButton(this);
        updateButton.setOnClickListener(new ButtonClickListener(0, this));
        root.addView(updateButton);
    }

    @Override public void onStart() {
        super.onStart();
        previewEnabled = true;
    }

    @Override public void onResume() {
        super.onResume();
        visible = true;
        paused = false;
        // Checked on every resume, so returning from SetupActivity without finishing it opens
        // setup again.
        if (!getSharedPreferences("encoder", 0).getBoolean("setup_complete", false)) {
            startActivity(new Intent(this, SetupActivity.class));
        }
        // Removing first leaves at most one pending refresh, even if one was still queued.
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    @Override public void onPause() {
        visible = false;
        paused = true;
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override public void onStop() {
        previewEnabled = false;
        super.onStop();
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(refresher);
        // shutdown lets a queued decode finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    // The update button: opens the store listing, the installer, or queues a download.
    public final void requestUpdate() {
        // Any RuntimeException from reading the status, starting an activity or queuing a download
        // is shown as a long toast instead of crashing the screen.
        try {
            JSONObject status = UpdateManager.getStatus(this);
            // When the store manages the app, nothing is downloaded here; the status's storeUrl is
            // opened instead.
            if (UpdateManager.playManaged) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(status.optString("storeUrl"))));
            } else if (status.optBoolean("approval_required")) {
                startActivity(new Intent(this, InstallUpdateActivity.class));
            } else {
                UpdateManager.enqueueDownload(this);
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows "label: value" in the row for label, adding the row on first use. Level -1 is
     * informational, 0 fine, 1 a warning and 2 critical.
     */
    public static final void setStatRow(MainActivity activity, String label, String value, int level) {
        // A repeated label updates its existing row in place, so rows are never duplicated.
        TextView row = activity.statRows.get(label);
        if (row == null) {
            row = new TextView(activity);
            row.setTextSize(16);
            activity.statRows.put(label, row);
            activity.stats.addView(row);
        }
        row.setText(label + ": " + value);
        // Levels above 1 all show red and levels below 0 all show grey.
        row.setTextColor(level < 0 ? Color.GRAY : level == 0 ? Color.rgb(27, 110, 32) : level == 1 ? Color.rgb(180, 95, 0) : Color.rgb(190, 20, 20));
    }

    public static final String formatDecimal(double value) {
        // Locale.US keeps a dot as the decimal separator on every device; for example, 12.345
        // gives "12.3" and 3 gives "3.0".
        return String.format(Locale.US, "%.1f", value);
    }
}
