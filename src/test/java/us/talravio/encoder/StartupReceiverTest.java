/*
 * Checks that the startup receiver starts ManagementService only when its switch is on. For a boot
 * broadcast, the switch is start_on_boot in the saved encoder configuration. For a
 * package-replaced broadcast, it is resume_after_update in the "encoder" preferences. Each test
 * broadcasts once with the switch off, expecting no service, then sets the switch and broadcasts
 * again.
 */
package us.talravio.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.stream.EncoderSettings;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Naming the package sends the intent only to this app. Idling the main looper runs the
     * receiver before the shadow is asked for the next started service. That call hands each
     * started service out once and gives null when none was started.
     */
    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test public void bootStartsManagementOnlyWhenEnabled() throws Exception {
        // This runs before anything is saved, so a configuration without start_on_boot must not
        // start the service.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        EncoderSettings.saveConfiguration(app, new JSONObject().put("android", new JSONObject().put("start_on_boot", true)));
        assertEquals(ManagementService.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }

    @Test public void packageReplacedResumesAfterUpdate() {
        assertNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Mode 0 is Context.MODE_PRIVATE. commit() writes at once, so the flag is already set when
        // the next broadcast is received.
        app.getSharedPreferences("encoder", 0).edit().putBoolean("resume_after_update", true).commit();
        assertEquals(ManagementService.class.getName(), broadcast(Intent.ACTION_MY_PACKAGE_REPLACED).getComponent().getClassName());
    }
}
