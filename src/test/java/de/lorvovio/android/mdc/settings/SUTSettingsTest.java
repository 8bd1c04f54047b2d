/*
 * Checks the SUTSettings menu. Without an active device admin it starts LaunchActivity with
 * REQUESTADMIN and finishes. open marks the admin active and starts the screen with an OFFLINE
 * extra. click taps a list position and returns the next started activity. Position by position,
 * the entries lead to the installation wizard, a cache-clearing service, wifi settings, the box
 * code request, ShowMac, date settings, the app list, an upgrade request, a setup-complete toast
 * and a reboot. A launchable extra package adds a twelfth entry. tearDown resets the static flags
 * and the knox.apiLevel property, which would otherwise reach later tests.
 */
package de.lorvovio.android.mdc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.lorvovio.android.mdc.CacheClearer;
import de.lorvovio.android.mdc.LaunchActivity;
import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;
import de.lorvovio.android.mdc.installationwizard.Overview;
import de.lorvovio.samsung.DeviceAdministrator;

import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SUTSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * open marks this DeviceAdministrator component as active before the screen starts.
     */
    private final ComponentName admin = new ComponentName(app, DeviceAdministrator.class);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.register(app);
    }

    @After
    public void tearDown() {
        MobileDeviceController.settingsInForeground = false;
        MobileDeviceController.SAMSUNG = false;
        System.clearProperty("knox.apiLevel");
    }

    private SUTSettings open(boolean offline) {
        shadowOf(dpm).setActiveAdmin(admin);
        Intent intent = new Intent(app, SUTSettings.class).putExtra("OFFLINE", offline);
        return Robolectric.buildActivity(SUTSettings.class, intent).setup().get();
    }

    private Intent click(SUTSettings s, int position) {
        ListView lv = s.getListView();
        ListAdapter adapter = lv.getAdapter();
        lv.performItemClick(adapter.getView(position, null, lv), position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        // The returned intent is null when the tap starts no activity, as with position 1, which
        // starts a service instead.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withoutDeviceAdminGoesToLaunchActivity() {
        SUTSettings s = Robolectric.buildActivity(SUTSettings.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("REQUESTADMIN", false));
        assertTrue(s.isFinishing());
    }

    @Test
    public void eachMenuEntryStartsItsScreenServiceOrBroadcast() {
        shadowOf(app).grantPermissions("android.permission.REBOOT");
        SUTSettings s = open(false);
        // Without the extra package the menu has eleven entries, numbered 0 to 10.
        assertEquals(11, s.getListAdapter().getCount());

        Intent wizard = click(s, 0);
        assertEquals(Overview.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("ALLOWBACK", false));
        // Position 1 starts CacheClearer with hotelMode set to true rather than an activity.
        assertNull(click(s, 1));
        Intent cache = shadowOf(app).getNextStartedService();
        assertEquals(CacheClearer.class.getName(), cache.getComponent().getClassName());
        assertTrue(cache.getBooleanExtra("hotelMode", false));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, click(s, 2).getAction());
        // Opening wifi settings also sends PAUSE_NETWORK_CHECKS to the server with the flag set to
        // true.
        assertTrue(server.received("PAUSE_NETWORK_CHECKS").getBooleanExtra("PAUSE_NETWORK_CHECKS", false));
        Intent boxcode = click(s, 3);
        assertEquals(RequestBoxcodeActivity.class.getName(), boxcode.getComponent().getClassName());
        // The box code screen is started with FLAG_ACTIVITY_NO_HISTORY.
        assertTrue((boxcode.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertEquals(ShowMac.class.getName(), click(s, 4).getComponent().getClassName());
        assertEquals(Settings.ACTION_DATE_SETTINGS, click(s, 5).getAction());
        assertEquals(ListInstalledActivitiesActivity.class.getName(), click(s, 6).getComponent().getClassName());
        click(s, 7);
        click(s, 7);
        // Two taps on position 7 yield only one REQUESTAPPUPGRADE intent, so a repeated tap sends
        // nothing more.
        assertEquals(1, server.getReceived().stream().filter(i -> i.hasExtra("REQUESTAPPUPGRADE")).count());
        click(s, 8);
        assertEquals(app.getString(R.string.setupcomplete), ShadowToast.getTextOfLatestToast());
        click(s, 9);
        // With the REBOOT permission granted, position 9 reboots exactly once through
        // PowerManager.
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void knoxRebootAndPowerOff() {
        // The SAMSUNG flag, a knox.apiLevel property and the Knox restriction permission together
        // send positions 9 and 10 down the Knox path. The test checks that path through one log
        // line each under KnoxPasswordPolicy and KnoxSystemManager.
        MobileDeviceController.SAMSUNG = true;
        System.setProperty("knox.apiLevel", "24");
        shadowOf(app).grantPermissions("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        SUTSettings s = open(false);
        click(s, 9);
        assertEquals(1, ShadowLog.getLogsForTag("KnoxPasswordPolicy").size());
        // After position 9, power off is still allowed in the Knox restriction policy.
        assertTrue(EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().isPowerOffAllowed());
        click(s, 10);
        assertEquals(1, ShadowLog.getLogsForTag("KnoxSystemManager").size());
    }

    @Test
    public void quicksupportOnlyWhenInstalled() throws Exception {
        ComponentName qs = new ComponentName("com.teamviewer.quicksupport.market", "com.teamviewer.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(qs);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(qs, filter);
        SUTSettings s = open(false);
        // A launcher activity for this package adds a twelfth entry, Quicksupport at index 11, and
        // tapping it starts that package.
        assertEquals(12, s.getListAdapter().getCount());
        assertEquals("Quicksupport", s.getListAdapter().getItem(11));
        assertEquals(qs.getPackageName(), click(s, 11).getComponent().getPackageName());
    }

    @Test
    public void offlineLongPressOnHeaderLiftsRestrictions() {
        UserManager um = app.getSystemService(UserManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        // The admin is made device owner so addUserRestriction applies and the screen has a
        // restriction it can lift.
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
        // Online, the long press is not consumed and the factory-reset restriction stays. Offline,
        // the long press is consumed, the restriction is cleared and the maintenance toast
        // appears.
        assertFalse(open(false).findViewById(R.id.header).performLongClick());
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));

        assertTrue(open(true).findViewById(R.id.header).performLongClick());
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(app.getString(R.string.maintenance), ShadowToast.getTextOfLatestToast());
    }
}
