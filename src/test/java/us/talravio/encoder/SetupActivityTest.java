/*
 * Builds SetupActivity and clicks each of its five step views in turn. The steps must produce, in
 * order, a camera permission request with code 1, the battery optimisation settings, a
 * started-for-result request with code 2, an intent whose data is package:<own package>, and
 * finally setup_complete saved with the activity finishing.
 */
package us.talravio.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Test public void eachStepActs() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(setup);
        // The steps are the second to sixth children of the first child of the content root, so
        // the layout must keep this nesting and order.
        ViewGroup root = (ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
        root = (ViewGroup) root.getChildAt(0);
        View[] steps = new View[5];
        for (int i = 0; i < 5; i++) steps[i] = root.getChildAt(i + 1);

        steps[0].performClick();
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertTrue(java.util.Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains("android.permission.CAMERA"));
        steps[1].performClick();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadow.getNextStartedActivity().getAction());
        // Makes the home role available on the shadow RoleManager before the third click, whose
        // result must be a started-for-result request with code 2.
        shadowOf(setup.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        steps[2].performClick();
        assertEquals(2, shadow.getNextStartedActivityForResult().requestCode);
        steps[3].performClick();
        Intent sources = shadow.getNextStartedActivity();
        assertEquals("package:" + setup.getPackageName(), sources.getDataString());
        steps[4].performClick();
        assertTrue(setup.getSharedPreferences("encoder", 0).getBoolean("setup_complete", false));
        assertTrue(setup.isFinishing());
    }
}
