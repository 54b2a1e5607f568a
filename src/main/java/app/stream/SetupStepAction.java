/*
 * Runs one setup step for the activity, chosen by stepId, when invoked as a Kotlin no-argument
 * function; each branch returns Unit. Steps 0 to 3 request permissions, a role, or open system
 * settings screens. Any other id records setup as complete and closes the activity.
 */
package app.stream;

import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import kotlin.collections.CollectionsKt;
import compat.ForegroundCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

import us.talravio.encoder.SetupActivity;

public final class SetupStepAction implements Function0 {
    public final int stepId;

    public final SetupActivity activity;

    public SetupStepAction(SetupActivity activity, int stepId) {

        this.stepId = stepId;

        this.activity = activity;

    }

    @Override

    public final Object invoke() {

        int stepId2 = this.stepId;

        SetupActivity setup = this.activity;

        switch (stepId2) {

            case 0: {

                int step = SetupActivity.SETUP_STEP;

                // Camera and microphone are always requested. Notification permission is added
                // only on API 33 and later, and all of them share request code 1 for the
                // activity's permission result callback.
                ArrayList permissions = CollectionsKt.arrayListOf(new String[] { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" });

                if (Build.VERSION.SDK_INT >= 33) {

                    permissions.add("android.permission.POST_NOTIFICATIONS");

                }

                setup.requestPermissions((String[]) permissions.toArray(new String[0]), 1);

                return Unit.INSTANCE;
            }

            case 1: {

                int step = SetupActivity.SETUP_STEP;

                // Opens the system screen for battery optimization settings, not a prompt aimed at
                // this package.
                Intent batteryIntent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");

                setup.startActivity(batteryIntent);

                return Unit.INSTANCE;
            }

            case 2: {

                int step = SetupActivity.SETUP_STEP;

                int sdk = Build.VERSION.SDK_INT;

                // From API 29 on, a role request through RoleManager is started with request code
                // 2; nothing happens if the role is unavailable or already held. Older versions
                // open the home app settings screen.
                if (sdk >= 29) {

                    RoleManager roles = (RoleManager) setup.getSystemService(RoleManager.class);

                    if (ForegroundCompat.isRoleAvailable(roles)) {

                        if (!ForegroundCompat.isRoleHeld(roles)) {

                            Intent roleIntent = ForegroundCompat.createRequestRoleIntent(roles);

                            setup.startActivityForResult(roleIntent, 2);

                        }
                    }
                } else {

                    Intent intent = new Intent("android.settings.HOME_SETTINGS");

                    setup.startActivity(intent);

                }

                return Unit.INSTANCE;
            }

            case 3: {

                int step = SetupActivity.SETUP_STEP;

                String packageUri = setup.getPackageName();

                // Opens the install-unknown-apps screen for this app's own package, identified by
                // a package: URI.
                Intent sourcesIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + packageUri));

                setup.startActivity(sourcesIntent);

                return Unit.INSTANCE;
            }

            default: {

                int step = SetupActivity.SETUP_STEP;

                // Stores setup_complete in the "encoder" preferences; apply writes to disk
                // asynchronously, and the in-memory value is visible right away before finish
                // closes the activity.
                setup.getSharedPreferences("encoder", 0).edit().putBoolean("setup_complete", true).apply();

                setup.finish();

                return Unit.INSTANCE;
            }

        }
    }
}
