package de.lorvovio.android.mdc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Works off requests one at a time: GET_WIFI_DATA is answered with a WIFI_DATA broadcast holding
 * the Wi-Fi's DHCP addresses. changeLocale switches the app's and, by reflection, the system's
 * locale.
 */
public class OMConfigServ extends IntentService {

    private static final String TAG = "OMConfigServ";

    public static final String GET_WIFI_DATA = "de.lorvovio.GET_WIFI_DATA";
    public static final String WIFI_DATA = "de.lorvovio.WIFI_DATA";

    public OMConfigServ() {
        super("OMConfigServ");
    }

    /**
     * Starts this service with the given intent; its action says what to do.
     */
    public static void enqueueWork(Context context, Intent work) {
        work.setClass(context, OMConfigServ.class);
        context.startService(work);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Util.log(TAG, "onHandleIntent " + intent.getAction());
        if (GET_WIFI_DATA.equals(intent.getAction())) {
            sendWifiData();
        }
    }

    /**
     * Broadcasts IP, netmask, gateway and first DNS server of the Wi-Fi's DHCP lease as dotted
     * addresses; without a WifiManager or lease nothing is sent.
     */
    private void sendWifiData() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.w(TAG, "No WifiManager");
            return;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            Log.w(TAG, "No DhcpInfo");
            return;
        }
        Intent result = new Intent(WIFI_DATA);
        result.putExtra("GET_WIFI_IP", toDottedAddress(dhcpInfo.ipAddress));
        result.putExtra("GET_WIFI_MASK", toDottedAddress(dhcpInfo.netmask));
        result.putExtra("GET_WIFI_GW", toDottedAddress(dhcpInfo.gateway));
        result.putExtra("GET_WIFI_DNS", toDottedAddress(dhcpInfo.dns1));
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * DhcpInfo holds addresses with the first octet in the lowest byte: 0x0101A8C0 gives
     * "192.168.1.1".
     */
    static String toDottedAddress(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "."
                + ((address >> 24) & 0xff);
    }

    /**
     * Applies the locale to the app's resources, then tries to make it the system's locale through
     * the hidden ActivityManagerNative/IActivityManager calls; a failure there is logged.
     */
    @SuppressWarnings("deprecation")
    public static void changeLocale(Context context, Locale locale) {
        LocaleListCompat localeListCompat = new LocaleListCompat(locale);

        Resources resources = context.getApplicationContext().getResources();
        Configuration appConfig = new Configuration(resources.getConfiguration());
        setLocale(appConfig, localeListCompat);
        resources.updateConfiguration(appConfig, resources.getDisplayMetrics());
        Util.log(TAG, "App locale changed to " + localeListCompat.getPreferredLocale());

        try {
            Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            Object activityManager = activityManagerNative.getMethod("getDefault").invoke(null);
            Configuration systemConfig = (Configuration) activityManager.getClass()
                    .getMethod("getConfiguration").invoke(activityManager);
            setLocale(systemConfig, localeListCompat);
            // Marks the locale as chosen by the user, as the system's language settings do.
            Configuration.class.getField("userSetLocale").setBoolean(systemConfig, true);
            activityManager.getClass().getMethod("updateConfiguration", Configuration.class)
                    .invoke(activityManager, systemConfig);
            Util.log(TAG, "System locale changed to " + localeListCompat.getPreferredLocale());
        } catch (Exception e) {
            Log.e(TAG, "System locale not changed: " + Log.getStackTraceString(e));
        }
    }

    @SuppressWarnings("deprecation")
    private static void setLocale(Configuration config, LocaleListCompat localeListCompat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(localeListCompat.getLocaleList());
        } else {
            config.locale = localeListCompat.getLocale();
        }
    }
}
