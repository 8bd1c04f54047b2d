/*
 * Runs three device-service checks under Robolectric: clearing every installed app's cache,
 * answering a Wi-Fi data request from DHCP values, and switching the app's locale. The cache test
 * swaps in a package-manager shadow that reports each deletion at once, then reads the service's
 * log lines. The Wi-Fi test queues work on OMConfigServ, runs it by hand and reads the newest
 * recorded broadcast. The locale test parses tags through LocaleUtil and then checks the
 * resources' configuration.
 */
package de.lorvovio.android.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.LocaleList;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's deleteApplicationCacheFiles does nothing; this one answers the observer as the
     * package manager does once a cache is deleted.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class CacheDeletingPackageManager extends ShadowApplicationPackageManager {
        /**
         * Answers the observer at once, on the calling thread and with success, which is why every
         * expected log line ends in "cleared: true".
         */
        @Implementation
        protected void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) {
            try {
                observer.onRemoveCompleted(packageName, true);
            } catch (RemoteException e) {
                // The shadowed signature declares no exception, so a RemoteException is rethrown
                // as an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = CacheDeletingPackageManager.class)
    public void cacheClearerClearsEveryInstalledAppAndStops() {
        // Two extra packages are installed. The app's own package is also known to the package
        // manager, so three clears are expected below.
        for (String name : new String[] {"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        // startCommand(0, 1) passes no flags and start id 1. Nothing is idled before the log is
        // read, so the clearing must be done by the time this call returns.
        ServiceController<CacheClearer> clearer =
                Robolectric.buildService(CacheClearer.class).create().startCommand(0, 1);

        Set<String> cleared = new HashSet<>();
        // Only "Cache of" lines are kept, and they go into a set, so other log lines and the order
        // of the packages don't matter.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CacheClearer")) {
            if (item.msg.startsWith("Cache of ")) {
                cleared.add(item.msg);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Cache of com.example.one cleared: true",
                "Cache of com.example.two cleared: true",
                "Cache of " + app.getPackageName() + " cleared: true")), cleared);
        assertTrue(shadowOf(clearer.get()).isStoppedBySelf());
    }

    @Test
    public void wifiDataRequestIsAnsweredWithDhcpAddresses() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0A01A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0101A8C0;
        dhcp.dns1 = 0x0404080A;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        // Under Robolectric, enqueueWork just leaves a started-service intent behind. Building the
        // intent service from that intent and calling handleIntent runs the work here, on the test
        // thread.
        OMConfigServ.enqueueWork(app, new Intent("de.lorvovio.GET_WIFI_DATA"));
        Robolectric.buildIntentService(OMConfigServ.class, shadowOf(app).getNextStartedService())
                .handleIntent();
        // Idling the main looper delivers anything the work posted there before the recorded
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The answer is taken as the newest broadcast, so nothing may be sent after it.
        Intent data = sent.get(sent.size() - 1);
        assertEquals("de.lorvovio.WIFI_DATA", data.getAction());
        assertEquals("192.168.1.10", data.getStringExtra("GET_WIFI_IP"));
        assertEquals("255.255.255.0", data.getStringExtra("GET_WIFI_MASK"));
        assertEquals("192.168.1.1", data.getStringExtra("GET_WIFI_GW"));
        assertEquals("10.8.4.4", data.getStringExtra("GET_WIFI_DNS"));
    }

    @Test
    public void changeLocaleSwitchesAppConfigurationAndTagsParse() {
        // A bare language gives a locale without a country, and both "_" and "-" separate language
        // from country.
        assertEquals(new Locale("de"), LocaleUtil.localeFromString("de"));
        assertEquals(Locale.GERMANY, LocaleUtil.localeFromString("de_DE"));
        assertEquals(Locale.GERMANY, LocaleUtil.localeFromString("de-DE"));

        OMConfigServ.changeLocale(app, Locale.GERMANY);

        assertEquals(new LocaleList(Locale.GERMANY), app.getResources().getConfiguration().getLocales());
    }
}
