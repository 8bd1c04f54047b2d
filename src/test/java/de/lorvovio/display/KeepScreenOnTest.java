/*
 * Drives the keep-screen-on window of MobileDeviceController through broadcasts. It checks the
 * resulting KEEP_ON activate and deactivate broadcasts, the wake lock, the unlock activity, the
 * screen-off timeout and the window stored in MobileDeviceControllerPref. send broadcasts and
 * idles the main looper, and pass moves time on DisplayTimer's handler looper and then delivers
 * broadcasts on the main looper. Windows are minutes of the day from minutesFromNow, or epoch
 * timestamps that the code converts. Each test starts its own service. stopService deactivates the
 * lock, then destroys DisplayTimer and the service.
 */
package de.lorvovio.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import de.lorvovio.android.mdc.MobileDeviceController;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepScreenOnTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so a test can destroy the service and create a new one, as the preferences
     * test does.
     */
    private ServiceController<MobileDeviceController> controller;

    @Before
    public void startService() {
        controller = Robolectric.buildService(MobileDeviceController.class).create();
    }

    @After
    public void stopService() {
        // DisplayTimer is reached statically, so it is destroyed in its own step alongside the
        // service.
        send(new Intent(DisplayIntent.ACTION_DEACTIVATE_WAKELOCK));
        DisplayTimer.destroy();
        controller.destroy();
        // lets a pending screen-off restore its timeout, as the device would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the scheduler's thread run what falls due in the given time, then delivers its broadcasts. */
    private void pass(Duration duration) {
        // Scheduled window changes run on DisplayTimer's handler looper, so only idling that
        // looper for the duration makes them fall due.
        shadowOf(DisplayTimer.sHandler.getLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts pile up over a test, so each count covers everything sent since the test
            // began, or since a clear.
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static long minutesFromNow(int minutes) {
        // Adding 1440 before the modulo keeps negative offsets in the day. At minute 5, an offset
        // of -10 gives (5 - 10 + 1440) % 1440 = 1435.
        return (DisplayUtil.convertToDaytime(System.currentTimeMillis()) + minutes + 1440) % 1440;
    }

    private void lockOn(long begin, long end) {
        send(new Intent(DisplayIntent.ACTION_ACTIVATE_WAKELOCK)
                .putExtra(DisplayIntent.EXTRA_SCREENON_BEGIN, begin).putExtra(DisplayIntent.EXTRA_SCREENON_END, end));
        // pass with zero duration runs the timer work that is due at once, such as the first state
        // of the window.
        pass(Duration.ZERO);
    }

    private SharedPreferences mdcPrefs() {
        return app.getSharedPreferences("MobileDeviceControllerPref", Context.MODE_PRIVATE);
    }

    @Test
    public void windowActivatesAtBeginAndEndsAtEnd() {
        // Window from +10 to +20 minutes: one deactivate at the start, no activate after 8
        // minutes, and one activate at 10 with the wake lock held and UnlockActivity started. At
        // 20 minutes comes a second deactivate and the lock is released.
        lockOn(minutesFromNow(10), minutesFromNow(20));
        // outside the window the timer starts with an internal deactivation
        assertEquals(1, count(DisplayIntent.ACTION_KEEP_ON_DEACTIVATE));
        pass(Duration.ofMinutes(8));
        assertEquals(0, count(DisplayIntent.ACTION_KEEP_ON_ACTIVATE));

        pass(Duration.ofMinutes(2));
        assertEquals(1, count(DisplayIntent.ACTION_KEEP_ON_ACTIVATE));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(UnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        pass(Duration.ofMinutes(10));
        assertEquals(2, count(DisplayIntent.ACTION_KEEP_ON_DEACTIVATE));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void crossMidnightWindowEndsNextDay() {
        // The end comes before the begin in the day, so the window ends the next day at +23 h 50
        // min. After 23 h 10 min there is still only the initial deactivate, and 50 more minutes
        // pass the end and bring the second.
        lockOn(minutesFromNow(10), minutesFromNow(-10));
        pass(Duration.ofMinutes(10));
        assertEquals(1, count(DisplayIntent.ACTION_KEEP_ON_ACTIVATE));
        pass(Duration.ofHours(23));
        assertEquals(1, count(DisplayIntent.ACTION_KEEP_ON_DEACTIVATE));
        pass(Duration.ofMinutes(50));
        assertEquals(2, count(DisplayIntent.ACTION_KEEP_ON_DEACTIVATE));
    }

    @Test
    public void infinityWindowActivatesAtOnce() {
        // Equal begin and end give MODE_INFINITY. The lock is taken at once, without waiting, and
        // carries the tag MDC:ScreenOn.
        lockOn(600, 600);
        Intent activate = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            activate = DisplayIntent.ACTION_KEEP_ON_ACTIVATE.equals(intent.getAction()) ? intent : activate;
        }
        assertEquals(DisplayIntent.MODE_INFINITY, activate.getIntExtra(DisplayIntent.EXTRA_SCREENON_MODE, 0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("MDC:ScreenOn", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
    }

    @Test
    public void timestampsAreTakenAsDaytimeAndStoredForANewService() {
        long now = System.currentTimeMillis();
        // Epoch timestamps are stored as displayIntervalBegin and displayIntervalEnd after
        // conversion with convertToDaytime.
        lockOn(now + 600000, now + 1200000);
        long begin = mdcPrefs().getLong("displayIntervalBegin", -1);
        assertEquals(DisplayUtil.convertToDaytime(now + 600000), begin);
        assertEquals(DisplayUtil.convertToDaytime(now + 1200000), mdcPrefs().getLong("displayIntervalEnd", -1));

        // the process ends: the timer is gone, the stored window stays
        DisplayTimer.destroy();
        // The window is written to preferences before a new service is created. With broadcasts
        // cleared, the single activate ten minutes later comes from the new service reading the
        // stored window.
        mdcPrefs().edit().putLong("displayIntervalBegin", begin)
                .putLong("displayIntervalEnd", DisplayUtil.convertToDaytime(now + 1200000)).commit();
        shadowOf(app).clearBroadcastIntents();
        controller.destroy();
        controller = Robolectric.buildService(MobileDeviceController.class).create();
        pass(Duration.ofMinutes(10));
        assertEquals(1, count(DisplayIntent.ACTION_KEEP_ON_ACTIVATE));
    }

    @Test
    public void timeoutMethodWithoutWakelockPermissionIsRestoredByLockOff() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Replacing WAKE_LOCK with "none" in the requested permissions leaves the app without it.
        // The window is then kept by raising the screen-off timeout instead of taking a wake lock.
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.WAKE_LOCK)] = "none";
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        lockOn(minutesFromNow(-5), minutesFromNow(30));

        int timeout = Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
        // The window started five minutes ago and ends in 30, so the timeout is about the 30
        // minutes left. The bound accepts values from just over 28 minutes up to 30.
        assertTrue(timeout > 30 * 60000 - 120000 && timeout <= 30 * 60000);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        Intent feedback = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra(DisplayIntent.EXTRA_SCREENON_USER_DEFAULT)).findFirst().get();
        // The user's previous timeout of 60000 is reported back in EXTRA_SCREENON_USER_DEFAULT.
        assertEquals(60000, feedback.getIntExtra(DisplayIntent.EXTRA_SCREENON_USER_DEFAULT, 0));

        // Deactivation restores the user's 60000 timeout and marks the stored window empty by
        // setting displayIntervalBegin to -1.
        send(new Intent(DisplayIntent.ACTION_DEACTIVATE_WAKELOCK));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(-1, mdcPrefs().getLong("displayIntervalBegin", 0));
    }

    @Test
    public void screenCommandsAndScreenStateReports() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // A screen-off command sets the timeout to 15000 for a while, and 25 seconds later the
        // user's 60000 is back.
        send(new Intent(DisplayIntent.ACTION_SCREEN_OFF));
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        send(new Intent(DisplayIntent.ACTION_SCREEN_ON));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Dismissing the lock screen starts an activity that carries the given display time of 30.
        send(new Intent(DisplayIntent.ACTION_DISMISS_LOCKSCREEN).putExtra(DisplayIntent.EXTRA_SCREENON_DISMISS_DISPLAY_TIME, 30));
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(30, unlock.getIntExtra(DisplayIntent.EXTRA_SCREENON_DISMISS_DISPLAY_TIME, 0));

        // the system's screen-off reaches the receiver the service registered
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(DisplayController.isScreenOn());
        Intent report = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra(DisplayIntent.EXTRA_SCREENON_SCREEN_STATE)).findFirst().get();
        assertEquals(Intent.ACTION_SCREEN_OFF, report.getStringExtra(DisplayIntent.EXTRA_SCREENON_SCREEN_STATE));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(DisplayController.isScreenOn());
        assertNotNull(unlock);
    }
}
