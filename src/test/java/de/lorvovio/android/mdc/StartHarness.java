package de.lorvovio.android.mdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.lorvovio.samsung.DeviceAdministrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.server.StandInServer;

/**
 * Starts the app from LaunchActivity with Robolectric as the host. It does the host's part only:
 * registers the stand-in server, gives the admin-activation dialog the system's OK, starts what the
 * app asked Android to start, presses the connection test and prints each screen and service
 * reached. Run: mvn -B test -Dtest=StartHarness
 */
@RunWith(RobolectricTestRunner.class)
public class StartHarness {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.register(app);

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        System.out.println("[start] screen: LaunchActivity");

        ShadowActivity.IntentForResult dialog = shadowOf(launch).getNextStartedActivityForResult();
        System.out.println("[start] screen: admin activation (" + dialog.intent.getAction() + ")");

        // the system's OK: the admin becomes active and the dialog answers RESULT_OK
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdministrator.class));
        shadowOf(launch).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        System.out.println("[start] LaunchActivity finished: " + launch.isFinishing());

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        MobileDeviceController mdc = Robolectric.buildService(MobileDeviceController.class, serviceIntent)
                .create().startCommand(0, 1).get();
        System.out.println("[start] service: " + mdc.getClass().getSimpleName()
                + " (FROMLAUNCHACTIVITY=" + serviceIntent.getBooleanExtra("FROMLAUNCHACTIVITY", false) + ")");

        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            Activity started = Robolectric.buildActivity(classOf(next), next).setup().get();
            System.out.println("[start] screen: " + started.getClass().getSimpleName());
            if (started instanceof MaintenanceActivity) {
                testConnection((MaintenanceActivity) started);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the connection test; its background poll runs here once the server has answered.
     */
    private static void testConnection(MaintenanceActivity maintenance) {
        List<Runnable> polls = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(polls::add);
        maintenance.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        polls.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] connection test: " + maintenance.infoView.getText());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
