/*
 * Drives UpdateManager end to end under Robolectric against a local UpdateServer reached through
 * the fixed HTTPS update host. Each case publishes an APK with an application ID and version and
 * sets what the package manager reports for the downloaded file. It then checks the state, the
 * message and which files remain under the cache's updates folder. start routes the host before
 * UpdateManager.init runs.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import app.stream.LocalHttps;
import updateserver.UpdateServer;
import us.talravio.android.InstallUpdateActivity;
import us.talravio.encoder.Host;
import us.talravio.encoder.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * The installed app gets this signing key in start; a parsed APK with a different key is
     * refused as a certificate mismatch.
     */
    private static final Signature RELEASE_KEY = new Signature("3082aa01");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private final Host host = new Host();
    private UpdateServer server;
    private File apk;

    /** Points the fixed https update host at the stand-in (java.net.URL keeps one factory a JVM). */
    private static void pointUpdateHostAt(int port) {
        LocalHttps.route(port, "viewdeck.example");
    }

    private static SigningInfo signedBy(Signature key) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{key});
        return info;
    }

    // What the phone's package parser reports for the downloaded file.
    private void parsesAs(String packageName, long versionCode, Signature key) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(key);
        // Keyed by updates/download.apk, the path whose parse reports this ID, version and key.
        packages.setPackageArchiveInfo(new File(app.getCacheDir(), "updates/download.apk").getPath(), info);
    }

    @Before public void start() throws Exception {
        // The installed app's certificate is the one an update must match.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(RELEASE_KEY);
        // Marks setup as done in the encoder preferences before MainActivity is launched.
        app.getSharedPreferences("encoder", 0).edit().putBoolean("setup_complete", true).commit();
        // Port 0 lets the server take a free port, which is read back with getListeningPort.
        server = new UpdateServer(0, "https://viewdeck.example", "encoder");
        server.start();
        pointUpdateHostAt(server.getListeningPort());
        apk = new File(app.getCacheDir(), "release.apk");
        Files.write(apk.toPath(), "release 2.0".getBytes(StandardCharsets.UTF_8));
        UpdateManager.init(app);
    }

    @After public void stop() {
        host.shutdown();
        server.stop();
    }

    /**
     * Enqueues a download and steps the Host until UpdateManager.updating drops, failing after 10
     * seconds.
     */
    private void runDownload() throws Exception {
        UpdateManager.enqueueDownload(app);
        assertTrue(host.await(() -> !UpdateManager.updating.get(), 10000));
    }

    @Test public void updateIsCheckedDownloadedVerifiedAndHandedToInstaller() throws Exception {
        server.publish(apk, app.getPackageName(), 59, "1.1.47");
        parsesAs(app.getPackageName(), 59, RELEASE_KEY);
        ActivityController<MainActivity> main = host.launch(MainActivity.class);
        main.get().updateButton.performClick();
        assertTrue(host.await(() -> !UpdateManager.updating.get() && !UpdateManager.state.equals("checking"), 10000));
        // The three-argument form prints UpdateManager.message when the state is not
        // approval_required.
        assertEquals(UpdateManager.message, "approval_required", UpdateManager.state);
        // A verified download is kept as updates/update.apk; the refusal cases assert that it is
        // absent.
        assertTrue(new File(app.getCacheDir(), "updates/update.apk").isFile());
        // Notification ID 9 is expected to be posted for the pending approval.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9));
        assertTrue(host.await(() -> main.get().updateButton.getText().toString().equals("Install update"), 5000));

        // The second click, on the button now labelled Install update, must start
        // InstallUpdateActivity. Host.step picks that up from the started-activity queue, and the
        // click must then open a PackageInstaller session for this app.
        main.get().updateButton.performClick();
        assertTrue(host.await(() -> host.activities.stream().anyMatch(a -> a.get() instanceof InstallUpdateActivity), 5000));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertTrue(host.await(() -> !installer.getAllSessions().isEmpty(), 5000));
        assertEquals(app.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
    }

    /**
     * Each row isolates one check: a foreign published application ID, version 58 refused as not
     * newer, a parsed version differing from the published one, or a different signing key.
     */
    @Test public void refusesWhatFailsTheChecks() throws Exception {
        String[][] cases = {
                // published id, version, parsed version, key, expected message
                {"other.app", "59", "59", "3082aa01", "Wrong update application ID"},
                {app.getPackageName(), "58", "58", "3082aa01", "No newer update is available"},
                {app.getPackageName(), "59", "60", "3082aa01", "Unexpected APK version"},
                {app.getPackageName(), "59", "59", "3082bb02", "APK signing certificate mismatch"},
        };
        for (String[] c : cases) {
            server.publish(apk, c[0], Integer.parseInt(c[1]), c[1] + ".0");
            // The parsed ID is always this app's own, so in the first row only the published ID
            // differs.
            parsesAs(app.getPackageName(), Long.parseLong(c[2]), new Signature(c[3]));
            runDownload();
            assertEquals("error", UpdateManager.state);
            assertEquals(c[4], UpdateManager.message);
            assertFalse(new File(app.getCacheDir(), "updates/update.apk").exists());
        }
        // The file changes on the server after its hash was published.
        server.publish(apk, app.getPackageName(), 59, "1.1.47");
        parsesAs(app.getPackageName(), 59, RELEASE_KEY);
        Files.write(apk.toPath(), "tampered".getBytes(StandardCharsets.UTF_8));
        runDownload();
        assertEquals("APK checksum mismatch", UpdateManager.message);
        // Both the downloaded file and update.apk must be gone after a checksum failure.
        assertFalse(new File(app.getCacheDir(), "updates/download.apk").exists());
        assertFalse(new File(app.getCacheDir(), "updates/update.apk").exists());
    }
}
