/*
 * Installs the APK staged in the cache directory as an update of this same package, using a
 * PackageInstaller session, and shows progress in a single text view. A plain launch copies the
 * file into a new session on a worker thread. It then commits the session with a PendingIntent
 * that relaunches this activity with ACTION_STATUS. That status arrives through onCreate or, while
 * this activity is still on top, through onNewIntent, and onStatus routes it. Errors from the copy
 * and from the installer both end in fail, which writes them into UpdateManager's static state and
 * the diagnostic log.
 */
package us.talravio.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.update.UpdateManager;
import app.uvc.DiagnosticLog;

/**
 * Installs the update that UpdateTask 7 downloaded, verified and staged as cache/updates/update.apk,
 * through a PackageInstaller session. The session reports back to this activity: it opens the
 * platform's confirmation screen when asked and records a failure in UpdateManager.
 */
public final class InstallUpdateActivity extends Activity {
    public static final String ACTION_STATUS = "us.talravio.android.INSTALL_STATUS";
    public TextView status;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setPadding(24, 24, 24, 24);
        status.setTextSize(18);
        status.setText("Installing update...");
        setContentView(status);
        // A status callback can create a fresh instance, so the result is handled here as well as
        // in onNewIntent. The savedInstanceState check keeps a recreated activity, for example
        // after rotation, from starting a second install.
        if (ACTION_STATUS.equals(getIntent().getAction())) {
            onStatus(getIntent());
        } else if (savedInstanceState == null) {
            // Copying the APK into the session is file work, so it runs off the main thread.
            new Thread(this::install, "update-install").start();
        }
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_STATUS.equals(intent.getAction())) onStatus(intent);
    }

    public final void install() {
        File apk = new File(getCacheDir(), "updates/update.apk");
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getPackageName());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The declared size is the file's length, so the session expects exactly that many
                // bytes in this one entry.
                try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] chunk = new byte[65536];
                    int read;
                    while ((read = input.read(chunk)) >= 0) output.write(chunk, 0, read);
                    // fsync makes the written bytes durable before commit, so it has to run while
                    // the stream is still open.
                    session.fsync(output);
                }
                // The installer fills in the status extras, so the PendingIntent must be mutable.
                Intent callback = new Intent(this, InstallUpdateActivity.class).setAction(ACTION_STATUS).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The session id is the request code, which keeps each session's PendingIntent
                // separate. FLAG_MUTABLE exists only from API 31, so older versions pass 0
                // instead.
                PendingIntent pending = PendingIntent.getActivity(this, sessionId, callback, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(pending.getIntentSender());
            }
        } catch (Exception e) {
            // Any exception lands here, including a missing APK file. fail touches the TextView,
            // so it is posted to the main thread, and a null message becomes the text "null".
            runOnUiThread(() -> fail(String.valueOf(e.getMessage())));
        }
    }

    public final void onStatus(Intent intent) {
        // A missing status extra counts as a failure, so an intent without extras ends in fail
        // instead of being ignored.
        int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // On PENDING_USER_ACTION the extra holds the platform's confirmation screen. The
            // outcome arrives later as another status intent.
            Intent confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) startActivity(confirm);
        } else if (code == PackageInstaller.STATUS_SUCCESS) {
            status.setText("Update installed");
            finish();
        } else {
            fail(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    /**
     * Both callers run it on the main thread. It overwrites UpdateManager's static state and
     * message with the reason, and a null reason reads as "null".
     */
    public final void fail(String reason) {
        UpdateManager.state = "error";
        UpdateManager.message = "Update install failed: " + reason;
        DiagnosticLog.INSTANCE.error(UpdateManager.message);
        status.setText(UpdateManager.message);
    }
}
