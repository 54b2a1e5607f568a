/*
 * Handles boot-completed and own-package-replaced broadcasts. It starts ManagementService in the
 * foreground when the start_on_boot setting is true, or after an app update when the
 * resume_after_update preference is set. Capture itself is not started here: unless start_capture
 * is false (the default is true), it only posts a notification asking the user to tap to start it.
 * Failures are stored in ManagementService.lastStatus.
 */
package us.talravio.encoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.stream.EncoderSettings;
import app.stream.EncoderUtils;

import app.uvc.DiagnosticLog;

import kotlin.collections.ArraysKt;

public final class StartupReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Any other action, including a null action, is ignored.
        if (!ArraysKt.asList(new String[]{"android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED"}).contains(intent.getAction())) return;
        try {
            JSONObject config = EncoderSettings.buildDefaultConfig(context).getJSONObject("android");
            boolean afterUpdate = context.getSharedPreferences("encoder", 0).getBoolean("resume_after_update", false);
            // && binds tighter than ||, so this reads: start_on_boot, or (package replaced and
            // resume_after_update).
            if (config.optBoolean("start_on_boot") || Objects.equals(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED") && afterUpdate) {
                context.startForegroundService(new Intent(context, ManagementService.class));
                if (config.optBoolean("start_capture", true)) EncoderUtils.showManagementNotification(context, "Tap to start HDMI capture after restart", false);
            }
        } catch (RuntimeException | JSONException e) {
            ManagementService.lastStatus = "Android blocked startup: " + e.getMessage();
            DiagnosticLog.INSTANCE.error(ManagementService.lastStatus);
        }
    }
}
