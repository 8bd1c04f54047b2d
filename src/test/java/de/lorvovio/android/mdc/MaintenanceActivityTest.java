/*
 * Drives MaintenanceActivity's connection test, its settings button, its closing on broadcasts and
 * its hand-over to an installed home screen. A server registered on the app answers requests.
 * AsyncTask work is held in a list instead of running, so connectionTest can press the button, let
 * the server answer on the main looper and then run the held polls itself. Opening the activity
 * sets MobileDeviceController.maintenanceActivityInForeground, and tearDown clears it because no
 * test destroys the screen.
 */
package de.lorvovio.android.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;

import de.lorvovio.android.mdc.settings.CodeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runnables handed to AsyncTask land here and run only when connectionTest runs them.
     */
    private final List<Runnable> polls = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() {
        // The server is registered on the app before any screen opens, so the first request
        // already reaches it.
        server = StandInServer.register(app);
        ShadowPausedAsyncTask.overrideExecutor(polls::add);
    }

    @After
    public void tearDown() {
        // the screens are never destroyed here, so the static flag is cleared for the next tests
        MobileDeviceController.maintenanceActivityInForeground = false;
    }

    private MaintenanceActivity open() {
        return Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
    }

    /** Presses the test button, lets the server answer, then runs the one-second polls. */
    private MaintenanceActivity connectionTest(MaintenanceActivity m) {
        m.findViewById(R.id.button2).performClick();
        // Right after the click the result is still pending, because no answer has been delivered
        // and no poll has run.
        assertEquals(app.getString(R.string.pending), m.infoView.getText().toString());
        // The first idle lets the server's answer arrive. The held polls then read it, and the
        // second idle delivers what they posted to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        polls.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    @Test
    public void connectionTestSucceedsWhenServerAnswersOnline() {
        MaintenanceActivity m = connectionTest(open());
        assertNotNull(server.received("REQUEST_BOX_ONLINE"));
        assertEquals(app.getString(R.string.success), m.infoView.getText().toString());
        assertEquals(Color.GREEN, m.infoView.getCurrentTextColor());
        assertEquals(app.getString(R.string.waitinfo), m.genericInfo.getText().toString());
    }

    @Test
    public void connectionTestFailsWhenNothingAnswersIn15s() {
        // The server stays silent, so only the 15-second limit can end the connection test.
        server.setOnline(false);
        MaintenanceActivity m = open();
        // a status heard before the test (e.g. the answer to the code screen's request) doesn't count
        app.sendBroadcast(new Intent("de.lorvovio.action.STATUS_BOX_ONLINE").putExtra("isBoxOnline", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Time is read from the wall clock because the polls wait in real time, so this test takes
        // at least 15 seconds to run.
        long start = System.currentTimeMillis();
        connectionTest(m);
        assertTrue(System.currentTimeMillis() - start >= 15000);
        assertEquals(app.getString(R.string.failure), m.infoView.getText().toString());
    }

    @Test
    public void settingsButtonOpensCodeActivity() {
        MaintenanceActivity m = open();
        assertTrue(MobileDeviceController.maintenanceActivityInForeground);
        // button1 is the settings button. It must open CodeActivity with ACTION_MAIN.
        m.findViewById(R.id.button1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
    }

    @Test
    public void wizardCompleteAndAppInstallCompleteCloseItAfterAConnectionTest() {
        // Each action is tried on a fresh screen after a completed connection test, and the screen
        // must still be open before the broadcast is sent.
        for (String action : new String[] {"de.lorvovio.action.InstallWizardComplete",
                "de.lorvovio.action.APP_INSTALL_COMPLETE"}) {
            MaintenanceActivity m = connectionTest(open());
            assertFalse(m.isFinishing());
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, m.isFinishing());
        }
    }

    @Test
    public void pauseHandsOverToInstalledHomescreen() throws Exception {
        ComponentName home = new ComponentName("de.lorvovio.home", "de.lorvovio.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        // The filter gives the home activity MAIN plus the HOME, LAUNCHER and DEFAULT categories,
        // so a query for any of them finds it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);

        ActivityController<MaintenanceActivity> c = Robolectric.buildActivity(MaintenanceActivity.class).setup();
        // Pausing alone is enough: the activity starts the installed home screen's package and
        // finishes itself.
        c.pause();
        assertEquals(home.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(c.get().isFinishing());
    }
}
