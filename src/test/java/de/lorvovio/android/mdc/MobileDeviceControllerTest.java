/*
 * Tests MobileDeviceController as a freshly created service that talks only through broadcasts.
 * Each test sends an intent, idles the main looper so the service's receivers run, and then reads
 * the broadcasts Robolectric recorded. Those are found by action or, for messages to the server,
 * by a marker extra. Server configs arrive as SERVERTOBOX intents marked MGATE_CONFIG and carry
 * guest and SIP data, allowed time windows for apps and channels, the channel list and the
 * config-request interval. Time windows are built from the current hour, and idleFor advances the
 * looper clock to reach their ends.
 */
package de.lorvovio.android.mdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;

import de.lorvovio.android.mgate.MgateHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MobileDeviceControllerTest {

    /**
     * Messages from the server arrive with this action. Replies to the server go out with
     * BOXTOSERVER and are told apart by a marker extra.
     */
    private static final String SERVERTOBOX = "de.lorvovio.action.UNI_SERVERTOBOX_MSG";
    private static final String BOXTOSERVER = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MobileDeviceController> controller;

    @Before
    public void startService() {
        // Only create is run, which is enough for the broadcast tests. Tests that need
        // onStartCommand call startCommand themselves, and stopService destroys the service after
        // each test.
        controller = Robolectric.buildService(MobileDeviceController.class).create();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    /**
     * Sending only queues the broadcast. Idling the main looper runs the receivers and anything
     * they post, so replies are recorded before the next assert.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every recorded broadcast with this action, oldest first. Recordings stay until
     * clearBroadcastIntents is called.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent lastSent(String action) {
        List<Intent> found = sent(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Returns the first, not the last, server-bound message that carries the marker, so tests
     * clear the recordings before they look for a repeat.
     */
    private Intent toServerWith(String marker) {
        for (Intent intent : sent(BOXTOSERVER)) {
            if (intent.hasExtra(marker)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Takes alternating keys and string values. An odd count throws ArrayIndexOutOfBoundsException
     * when i + 1 runs past the end.
     */
    private void config(String... keysAndValues) {
        Intent intent = new Intent(SERVERTOBOX).putExtra("MGATE_CONFIG", "");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        configIntent(intent);
    }

    /**
     * Sets the action and the marker on an intent built elsewhere, which allows array and int
     * extras that config can't pass.
     */
    private void configIntent(Intent intent) {
        send(intent.setAction(SERVERTOBOX).putExtra("MGATE_CONFIG", ""));
    }

    /**
     * Gives the current hour plus the offset, wrapped into 0 to 23. Adding 24 keeps offsets down
     * to -24 from going below zero. At 23 o'clock, hour(2) is (23 + 2 + 24) % 24 = 1.
     */
    private static String hour(int offset) {
        return String.valueOf((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + offset + 24) % 24);
    }

    /**
     * Registers a MAIN activity with the HOME category in the given package, which is how a home
     * screen is found.
     */
    private void installHomescreen(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_HOME); }});
    }

    @Test
    public void startShowsMaintenanceUntilAHomescreenIsInstalled() {
        // With no home screen installed and no maintenance screen in front, the first start opens
        // MaintenanceActivity.
        controller.startCommand(0, 1);
        assertEquals(MaintenanceActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the flag set, the controller opens no second maintenance screen. The flag is reset
        // at once so it can't leak into later checks.
        MobileDeviceController.maintenanceActivityInForeground = true;
        controller.startCommand(0, 2);
        MobileDeviceController.maintenanceActivityInForeground = false;
        assertNull(shadowOf(app).getNextStartedActivity());

        // A home activity from another package isn't counted. Only de.lorvovio.homescreen is
        // reported, and once it is installed a start opens nothing.
        installHomescreen("com.other.launcher");
        assertNull(MobileDeviceController.getInstalledHomescreenPackage(app.getPackageManager()));
        installHomescreen("de.lorvovio.homescreen");
        assertEquals("de.lorvovio.homescreen", MobileDeviceController.getInstalledHomescreenPackage(app.getPackageManager()));
        controller.startCommand(0, 3);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newConfigIsStoredAndSipClientSetUp() {
        // what the SIP client and the guest data's readers hear; only holders of the signature permission hear it
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("de.lorvovio.sipclient.setup");
        filter.addAction("de.lorvovio.action.MGATEDATA");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // a config that changes only the locale is stored as well
        configIntent(new Intent().putExtra("PAT_LOCALE", "fr_FR"));
        configIntent(new Intent().putExtra("PAT_LOCALE", "en_GB"));
        assertEquals("en_GB", app.getSharedPreferences(MgateHandler.PREFS_NAME, Context.MODE_PRIVATE).getString("PAT_LOCALE", null));
        assertFalse(MgateHandler.isPatientNameAvailable(app));
        // SIP_PROFILES_AMOUNT 1 sends one profile numbered from 1, so its keys end in 1 both here
        // and in the set-up broadcast.
        configIntent(new Intent().putExtra("SIP_PROFILES_AMOUNT", 1).putExtra("SIP_USER1", "4711")
                .putExtra("SIP_SERVER1", "sip.local").putExtra("PAT_FIRSTNAME", "Erika").putExtra("PAT_LOCALE", "de_DE")
                .putExtra("PAT_DAYOFBIRTH_YEAR", 1985).putExtra("PAT_DAYOFBIRTH_MONTH", 3).putExtra("PAT_DAYOFBIRTH_DAY", 7));

        assertTrue(MgateHandler.isPatientNameAvailable(app));
        assertTrue(app.getSharedPreferences(MgateHandler.PREFS_NAME, Context.MODE_PRIVATE).getLong("CONFIG_LASTUPDATE", 0) > 0);
        // The de_DE locale from the config is applied to the app's resources, not only stored.
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Intent setup = lastSent("de.lorvovio.sipclient.setup");
        assertEquals(1, setup.getIntExtra("de.lorvovio.sipclient.profileAmount", 0));
        assertEquals("4711", setup.getStringExtra("sipUserName1"));
        // an app without the permission hears neither the set-up nor the guest data
        send(new Intent("de.lorvovio.sipclient.RequestSipData"));
        send(new Intent("de.lorvovio.action.GET_MGATEDATA"));
        assertTrue(heard.isEmpty());

        // the SIP client asking later gets the stored profile again
        shadowOf(app).grantPermissions("de.lorvovio.permission.PRIVATE_DATA");
        shadowOf(app).clearBroadcastIntents();
        send(new Intent("de.lorvovio.sipclient.RequestSipData"));
        assertEquals("sip.local", lastSent("de.lorvovio.sipclient.setup").getStringExtra("sipDomain1"));

        send(new Intent("de.lorvovio.action.GET_MGATEDATA"));
        Intent guest = lastSent("de.lorvovio.action.MGATEDATA");
        assertEquals("Erika", guest.getStringExtra("first_name"));
        assertEquals("de_DE", guest.getStringExtra("language"));
        // The date is written as yyyyMMdd, with month and day padded to two digits: 1985, 3 and 7
        // give 19850307.
        assertEquals("19850307", guest.getStringExtra("date_of_birth"));
        // Exactly two broadcasts were heard, the SIP set-up and the guest data, and both came
        // after the grant.
        assertEquals(2, heard.size());
    }

    @Test
    public void blockedAppIsRefusedOutsideItsWindowAndEndedAtItsEnd() {
        // Three windows are set, each starting and ending on a whole hour: app.outside from
        // hour(1) to hour(2), app.inside from hour(0) to hour(1), and app.overnight from hour(2)
        // to hour(1). A reply means the app may run now, and no reply means it is refused.
        configIntent(new Intent().putExtra("BLOCKED_APPS_PCK", new String[] {"app.outside", "app.inside", "app.overnight"})
                .putExtra("BLOCKED_APPS_START", new String[] {hour(1), hour(0), hour(2)})
                .putExtra("BLOCKED_APPS_END", new String[] {hour(2), hour(1), hour(1)}));

        // The current hour comes before app.outside's window opens, so no reply is sent.
        send(new Intent("de.lorvovio.APP_RESTRICTION_REQUEST").putExtra("PACKAGENAME", "app.outside"));
        assertNull(lastSent("de.lorvovio.APP_RESTRICTION_RESPONSE"));
        send(new Intent("de.lorvovio.APP_RESTRICTION_REQUEST").putExtra("PACKAGENAME", "app.inside"));
        assertEquals("app.inside", lastSent("de.lorvovio.APP_RESTRICTION_RESPONSE").getStringExtra("PACKAGENAME"));
        // the window from hour(2) until hour(1) that crossed midnight is still open
        send(new Intent("de.lorvovio.APP_RESTRICTION_REQUEST").putExtra("PACKAGENAME", "app.overnight"));
        // A start later than the end wraps the window. At 10 o'clock the window runs from 12
        // through midnight until 11, which covers 10.
        assertEquals("app.overnight", lastSent("de.lorvovio.APP_RESTRICTION_RESPONSE").getStringExtra("PACKAGENAME"));

        // 31 at the end of app.inside's window brings up the home screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // a new config replaces the list, so app.outside is no longer refused
        configIntent(new Intent().putExtra("BLOCKED_APPS_PCK", new String[] {"app.other"})
                .putExtra("BLOCKED_APPS_START", new String[] {hour(1)}).putExtra("BLOCKED_APPS_END", new String[] {hour(2)}));
        send(new Intent("de.lorvovio.APP_RESTRICTION_REQUEST").putExtra("PACKAGENAME", "app.outside"));
        assertEquals("app.outside", lastSent("de.lorvovio.APP_RESTRICTION_RESPONSE").getStringExtra("PACKAGENAME"));
    }

    @Test
    public void channelWildcardsDecideTheRestriction() {
        // All five keys share the window from hour(1) to hour(2), which hasn't opened yet, so any
        // channel that matches a key is refused. Matching ignores case, and a star stands for any
        // run of characters in its place.
        String[] keys = {"*news", "sport*", "*kids*", "arte*hd", "zdf"};
        String[] starts = new String[keys.length];
        String[] ends = new String[keys.length];
        Collections.nCopies(keys.length, hour(1)).toArray(starts);
        Collections.nCopies(keys.length, hour(2)).toArray(ends);
        configIntent(new Intent().putExtra("BLOCKED_CH_NAME", keys)
                .putExtra("BLOCKED_CH_START", starts).putExtra("BLOCKED_CH_END", ends));

        // BBC News ends in news, Sport1 starts with sport, SuperKidsTV contains kids, Arte France
        // HD starts with arte and ends in hd, and ZDF equals zdf.
        for (String blocked : new String[] {"BBC News", "Sport1", "SuperKidsTV", "Arte France HD", "ZDF"}) {
            send(new Intent("de.lorvovio.CH_RESTRICTION_REQUEST").putExtra("CHANNEL_NAME", blocked));
            assertNull(blocked, lastSent("de.lorvovio.CH_RESTRICTION_RESPONSE"));
        }
        // Newsroom starts with news rather than ending with it, so "*news" doesn't match and the
        // channel gets a reply.
        send(new Intent("de.lorvovio.CH_RESTRICTION_REQUEST").putExtra("CHANNEL_NAME", "Newsroom"));
        assertEquals("Newsroom", lastSent("de.lorvovio.CH_RESTRICTION_RESPONSE").getStringExtra("CHANNEL_NAME"));

        // a new config replaces the keys, so "*kids*" no longer refuses
        configIntent(new Intent().putExtra("BLOCKED_CH_NAME", new String[] {"zdf"})
                .putExtra("BLOCKED_CH_START", new String[] {hour(1)}).putExtra("BLOCKED_CH_END", new String[] {hour(2)}));
        send(new Intent("de.lorvovio.CH_RESTRICTION_REQUEST").putExtra("CHANNEL_NAME", "SuperKidsTV"));
        assertEquals("SuperKidsTV", lastSent("de.lorvovio.CH_RESTRICTION_RESPONSE").getStringExtra("CHANNEL_NAME"));
    }

    @Test
    public void channelWindowEndBringsUpHomeScreen() {
        // The window for ard is open in the current hour, so nothing starts yet. Idling past the
        // next full hour closes the window and starts the home screen.
        configIntent(new Intent().putExtra("BLOCKED_CH_NAME", new String[] {"ard"})
                .putExtra("BLOCKED_CH_START", new String[] {hour(0)}).putExtra("BLOCKED_CH_END", new String[] {hour(1)}));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void channelListIsSentWholeOrMarkedUnchanged() {
        // Six parallel arrays are given, one index per channel. Every value is a string, including
        // the port and the radio flag.
        configIntent(new Intent().putExtra("CHANNEL_NAME", new String[] {"ARD", "Radio 1"})
                .putExtra("CHANNEL_IP", new String[] {"239.0.0.1", "239.0.0.2"})
                .putExtra("CHANNEL_PORT", new String[] {"1234", "1235"})
                .putExtra("CHANNEL_LANGUAGE", new String[] {"de", "de"})
                .putExtra("CHANNEL_RADIO", new String[] {"false", "true"})
                .putExtra("CHANNEL_ICON", new String[] {"ard.png", "r1.png"}));

        // A request without lastUpdate gets the whole list: one AddProgramToTV per channel, in
        // order, with channel 2's "true" radio flag sent as audioOnly. The first UpdateChannelMap
        // starts the update, and the second carries the time stamp used below.
        send(new Intent("de.lorvovio.action.GET_CHANNELLIST").putExtra("tvChannelListName", "default"));
        List<Intent> programs = sent("de.lorvovio.action.AddProgramToTV");
        assertEquals(2, programs.size());
        assertEquals("239.0.0.2", programs.get(1).getStringExtra("chIp"));
        assertTrue(programs.get(1).getBooleanExtra("audioOnly", false));
        List<Intent> updates = sent("de.lorvovio.action.UpdateChannelMap");
        assertTrue(updates.get(0).getBooleanExtra("startUpdate", false));
        long lastUpdate = updates.get(1).getLongExtra("lastUpdate", 0);

        shadowOf(app).clearBroadcastIntents();
        // Asking again with that time stamp and the same count of 2 brings no programs, only an
        // UpdateChannelMap with startUpdate false. The true default makes that check strict.
        send(new Intent("de.lorvovio.action.GET_CHANNELLIST").putExtra("lastUpdate", lastUpdate).putExtra("channelCount", 2));
        assertTrue(sent("de.lorvovio.action.AddProgramToTV").isEmpty());
        assertFalse(lastSent("de.lorvovio.action.UpdateChannelMap").getBooleanExtra("startUpdate", true));
    }

    @Test
    public void intervalAsksServerForConfigAgainAndAgain() {
        // The interval is given in seconds. Nothing is asked at once, the first request comes
        // after 60 seconds of looper time, and another follows after the next 60.
        config("CHECK_INTERVAL_FOR_NEW_CONFIG", "60");
        assertNull(toServerWith("REQUEST_MGATE_CONFIG"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotNull(toServerWith("REQUEST_MGATE_CONFIG"));
        shadowOf(app).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotNull(toServerWith("REQUEST_MGATE_CONFIG"));
    }

    /**
     * Replies not produced on the main looper need real time to arrive. Each of up to 200 rounds
     * idles the looper, looks for the marker and sleeps 25 ms, so the method gives up with null
     * after about 5 seconds.
     */
    private Intent awaitServerMessage(String marker) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = toServerWith(marker);
            if (found != null) {
                return found;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void packageSizesAndServicesGoToServer() throws InterruptedException {
        PackageInfo info = new PackageInfo();
        info.packageName = "de.lorvovio.tv";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);

        // The size request is answered with parallel arrays packageName and cacheSizeKB of equal
        // length, and the names include the installed package.
        send(new Intent(SERVERTOBOX).putExtra("APP_PACKAGENAME_SIZES", ""));
        Intent sizes = awaitServerMessage("APP_PACKAGENAME_SIZES");
        String[] names = sizes.getStringArrayExtra("packageName");
        assertTrue(java.util.Arrays.asList(names).contains("de.lorvovio.tv"));
        assertEquals(names.length, sizes.getStringArrayExtra("cacheSizeKB").length);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("de.lorvovio.tv", "de.lorvovio.tv.Player");
        running.process = "de.lorvovio.tv";
        running.started = true;
        // Robolectric's uptime clock doesn't move while the looper is only idled, so the ages come
        // out at exactly 5000 and 120000 ms. The controller sends uptime minus lastActivityTime,
        // as strings.
        running.lastActivityTime = SystemClock.uptimeMillis() - 5000;
        ActivityManager.RunningServiceInfo idle = new ActivityManager.RunningServiceInfo();
        idle.service = new ComponentName("de.lorvovio.tv", "de.lorvovio.tv.Guide");
        idle.lastActivityTime = SystemClock.uptimeMillis() - 120000;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(java.util.Arrays.asList(running, idle));
        send(new Intent(SERVERTOBOX).putExtra("DEVICE_SERVICES", ""));
        Intent services = awaitServerMessage("DEVICE_SERVICES");
        assertEquals(2, services.getIntExtra("ctrServices", 0));
        // Short class names are given relative to the package, and the started flag is sent as
        // "true" or "false", both in the order the services were listed.
        assertArrayEquals(new String[] {".Player", ".Guide"}, services.getStringArrayExtra("shortClassName"));
        assertArrayEquals(new String[] {"true", "false"}, services.getStringArrayExtra("serviceStarted"));
        assertArrayEquals(new String[] {"5000", "120000"}, services.getStringArrayExtra("lastActivityTime"));
    }

    @Test
    public void macRequestIsAnsweredWithFirstUsableMac() {
        // The request is aimed at this app's package, and the reply carries the MAC that
        // Util.getFirstUsableMac returns.
        send(new Intent("net.InnoDigital.WEBTUBE_GET_MACADDR").setPackage(app.getPackageName()));
        assertEquals(Util.getFirstUsableMac(), lastSent("net.InnoDigital.WEBTUBE_MACADDR").getStringExtra("MACADDR"));
    }

    @Test
    public void installStatusGoesToServerAndCompletesInstall() {
        // CODE 4 is passed on to the server but doesn't complete an install.
        send(new Intent("net.InnoDigital.WEBTUBE_APP_STATUS").putExtra("CODE", 4).putExtra("PACKAGE", "de.lorvovio.tv"));
        assertEquals(4, toServerWith("CODE").getIntExtra("CODE", 0));
        assertNull(lastSent("de.lorvovio.action.APP_INSTALL_COMPLETE"));

        // CODE 2 reaches the server together with its package, and it also sends
        // APP_INSTALL_COMPLETE.
        send(new Intent("net.InnoDigital.WEBTUBE_APP_STATUS").putExtra("CODE", 2).putExtra("PACKAGE", "de.lorvovio.tv"));
        Intent report = lastSent(BOXTOSERVER);
        assertEquals(2, report.getIntExtra("CODE", 0));
        assertEquals("de.lorvovio.tv", report.getStringExtra("PACKAGE"));
        assertNotNull(lastSent("de.lorvovio.action.APP_INSTALL_COMPLETE"));

        // an install the installer refused goes with its status and doesn't complete
        shadowOf(app).clearBroadcastIntents();
        // The same CODE 2 with a failure EXTRA_STATUS reaches the server as CODE -1, with the
        // installer's status kept.
        send(new Intent("net.InnoDigital.WEBTUBE_APP_STATUS").putExtra("CODE", 2).putExtra("PACKAGE", "de.lorvovio.tv")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE));
        report = lastSent(BOXTOSERVER);
        assertEquals(-1, report.getIntExtra("CODE", 0));
        assertEquals(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, report.getIntExtra(PackageInstaller.EXTRA_STATUS, 0));
        assertNull(lastSent("de.lorvovio.action.APP_INSTALL_COMPLETE"));
    }
}
