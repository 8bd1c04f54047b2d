/*
 * Checks how LaunchActivity gets device-admin rights before it starts MobileDeviceController.
 * Without an active admin, it opens the system's add-admin dialog for a result and starts nothing
 * until that result comes back. With the admin already active, it skips the dialog. In both cases
 * it starts the controller service and finishes itself. grantAdmin acts as the user accepting the
 * dialog by marking the app's DeviceAdministrator active in the policy manager's shadow.
 */
package de.lorvovio.android.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.lorvovio.samsung.DeviceAdministrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void grantAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdministrator.class));
    }

    @Test
    public void adminGrantedInDialogStartsControllerAndFinishes() {
        // setup runs create, start and resume. With no active admin, the dialog is requested and
        // no service is started yet.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, dialog.intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // The admin is made active before the result is delivered, as the system would do once the
        // user accepts, so it is already active when the result arrives.
        grantAdmin();
        shadowOf(launch).receiveResult(dialog.intent, Activity.RESULT_OK, null);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MobileDeviceController.class.getName(), service.getComponent().getClassName());
        // The start intent must carry FROMLAUNCHACTIVITY set to true.
        assertTrue(service.getBooleanExtra("FROMLAUNCHACTIVITY", false));
        assertTrue(launch.isFinishing());
    }

    @Test
    public void activeAdminStartsControllerAtOnce() {
        grantAdmin();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // With the admin active before create, no dialog is requested at all, and the service is
        // started straight away.
        assertNull(shadowOf(launch).getNextStartedActivityForResult());
        assertEquals(MobileDeviceController.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
