/*
 * A long-running started service that routes broadcasts between the server channel and the other
 * apps on the box. onCreate builds the main-thread UiAsyncLoader, fetches the MgateHandler, starts
 * DisplayTimer with the stored display interval and registers two receivers: DisplayController for
 * screen on and off, and ControllerReceiver for the server and app actions. onDestroy unregisters
 * both receivers and drops pending handler messages. ControllerReceiver hands each action to an
 * mgate handler method, a package agent or a direct reply broadcast; agent results come back
 * through onHandleIntent and, like app-status reports, leave as UNI_BOXTOSERVER_MSG broadcasts.
 */
package de.lorvovio.android.mdc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.knox.EnterpriseDeviceManager;

import de.lorvovio.android.mgate.MgateHandler;
import de.lorvovio.display.DisplayController;
import de.lorvovio.display.DisplayTimer;
import de.lorvovio.packagestats.PackageNameSizeAgent;
import de.lorvovio.packagestats.ServiceCaptureAgent;

import java.util.concurrent.TimeUnit;

/**
 * The MDC service: joins the keep-screen-on scheduler, the mgate handler and the package agents,
 * and passes messages between the other apps and the server.
 */
public class MobileDeviceController extends APIIndependentService implements IntentListener {

    private static final String TAG = "MobileDeviceController";

    /**
     * onCreate reads the display interval from this preferences file, and a missing key reaches
     * DisplayTimer.init as -1.
     */
    public static final String PREFS_NAME = "MobileDeviceControllerPref";
    public static final String PREF_DISPLAY_BEGIN = "displayIntervalBegin";
    public static final String PREF_DISPLAY_END = "displayIntervalEnd";

    /**
     * Every message this class sends to the server goes out under UNI_BOXTOSERVER_MSG, and the
     * kind of message is marked by the name of an extra. Server messages arrive under
     * UNI_SERVERTOBOX_MSG.
     */
    private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
    private static final String UNI_SERVERTOBOX_MSG = "de.lorvovio.action.UNI_SERVERTOBOX_MSG";
    private static final String SIP_DATA_REQUEST = "de.lorvovio.sipclient.RequestSipData";
    private static final String APP_RESTRICTION_REQUEST = "de.lorvovio.APP_RESTRICTION_REQUEST";
    private static final String CH_RESTRICTION_REQUEST = "de.lorvovio.CH_RESTRICTION_REQUEST";
    private static final String GET_MGATEDATA = "de.lorvovio.action.GET_MGATEDATA";
    private static final String GET_CHANNELLIST = "de.lorvovio.action.GET_CHANNELLIST";
    /**
     * A WEBTUBE_GET_MACADDR request is answered with a WEBTUBE_MACADDR broadcast.
     * WEBTUBE_APP_STATUS carries an install or uninstall result.
     */
    private static final String WEBTUBE_GET_MACADDR = "net.InnoDigital.WEBTUBE_GET_MACADDR";
    private static final String WEBTUBE_MACADDR = "net.InnoDigital.WEBTUBE_MACADDR";
    private static final String WEBTUBE_APP_STATUS = "net.InnoDigital.WEBTUBE_APP_STATUS";
    /**
     * This action is only sent here, never received: handleAppStatus sends it after a CODE equal
     * to INSTALL_STATUS_COMPLETE.
     */
    private static final String APP_INSTALL_COMPLETE = "de.lorvovio.action.APP_INSTALL_COMPLETE";

    /**
     * True on Samsung devices, where the Knox APIs are asked.
     */
    public static boolean SAMSUNG = "samsung".equalsIgnoreCase(Build.MANUFACTURER);

    /**
     * maintenanceActivityInForeground keeps onStartCommand from starting MaintenanceActivity again
     * while it is shown; nothing in this class sets either flag.
     */
    public static boolean maintenanceActivityInForeground = false;
    public static boolean settingsInForeground = false;

    /**
     * Created in onCreate on the main looper, so its messages run on the main thread. onDestroy
     * empties its queue, so no timer fires after the service is gone.
     */
    private UiAsyncLoader uiAsyncLoader;
    private MgateHandler mgateHandler;
    private DisplayController displayController;
    private BroadcastReceiver receiver;

    /**
     * Returns the first installed homescreen named de.lorvovio.* other than this app, or null.
     */
    public static String getInstalledHomescreenPackage(PackageManager pm) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // own is the Java package of this class, so a homescreen activity whose package name is
        // exactly that is skipped.
        String own = MobileDeviceController.class.getPackage().getName();
        for (ResolveInfo info : Util.queryIntentActivities(pm, home)) {
            String packageName = info.activityInfo.packageName;
            // The trailing dot means only packages under de.lorvovio match; if several match, the
            // first in resolve order wins.
            if (packageName.startsWith("de.lorvovio.") && !packageName.equals(own)) {
                return packageName;
            }
        }
        return null;
    }

    public UiAsyncLoader getUiAsyncLoader() {
        return uiAsyncLoader;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uiAsyncLoader = new UiAsyncLoader(Looper.getMainLooper());
        mgateHandler = MgateHandler.getInstance(this);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Before any interval has been stored, DisplayTimer receives -1 for both begin and end.
        DisplayTimer.init(this, prefs.getLong(PREF_DISPLAY_BEGIN, -1), prefs.getLong(PREF_DISPLAY_END, -1));

        // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime
        displayController = new DisplayController();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(displayController, screenFilter);

        // A single receiver serves all eight actions and dispatches them by action in onReceive.
        receiver = new ControllerReceiver();
        IntentFilter filter = new IntentFilter(UNI_SERVERTOBOX_MSG);
        filter.addAction(SIP_DATA_REQUEST);
        filter.addAction(APP_RESTRICTION_REQUEST);
        filter.addAction(CH_RESTRICTION_REQUEST);
        filter.addAction(GET_MGATEDATA);
        filter.addAction(GET_CHANNELLIST);
        filter.addAction(WEBTUBE_GET_MACADDR);
        filter.addAction(WEBTUBE_APP_STATUS);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.log(TAG, "onStartCommand " + intent);
        // before a homescreen is installed, the maintenance screen is the start screen
        if (getInstalledHomescreenPackage(getPackageManager()) == null && !maintenanceActivityInForeground) {
            Intent maintenance = new Intent(this, MaintenanceActivity.class);
            // NEW_TASK is needed because the activity is started from a Service context, which has
            // no task of its own.
            maintenance.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(maintenance);
        }
        // START_STICKY makes the system recreate the service after it is killed and call this
        // method with a null intent; the log line handles null through string concatenation.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered in onCreate. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(receiver);
        unregisterReceiver(displayController);
        // A null token removes every pending message, which also ends the self-repeating message
        // 33.
        uiAsyncLoader.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends an agent's result to the server, marked with the result's action.
     */
    @Override
    public void onHandleIntent(Intent result) {
        Intent msg = new Intent(UNI_BOXTOSERVER_MSG);
        if (result.getExtras() != null) {
            // The agent's extras are copied, then its action is added as an extra with an empty
            // value. For example, an action X yields an extra X="", so the server tells the result
            // kind by the presence of that key.
            msg.putExtras(result.getExtras());
        }
        msg.putExtra(result.getAction(), "");
        sendBroadcast(msg);
    }

    private void handleServerMessage(Intent intent) {
        // The keys are checked in order and only the first match is handled. A message holding
        // both MGATE_CONFIG and DEVICE_SERVICES handles only the configuration.
        if (intent.hasExtra("MGATE_CONFIG")) {
            mgateHandler.handleNewConfig(intent);
        } else if (intent.hasExtra("APP_PACKAGENAME_SIZES")) {
            PackageManager pm = getPackageManager();
            String[] names = Util.getAllInstalledPackageNames(this, EnterpriseDeviceManager.getInstance(this), pm);
            // Both agents get this service as their IntentListener, so their results return
            // through onHandleIntent.
            new PackageNameSizeAgent(pm, names, this).execute();
        } else if (intent.hasExtra("DEVICE_SERVICES")) {
            new ServiceCaptureAgent(this, this).execute();
        }
    }

    private void handleAppStatus(Intent intent) {
        // A status intent without CODE is reported to the server with -1.
        int code = intent.getIntExtra("CODE", -1);
        Intent msg = new Intent(UNI_BOXTOSERVER_MSG);
        // a failed install or uninstall goes to the server with the installer's status, not its code
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // A missing EXTRA_STATUS defaults to STATUS_SUCCESS, so the sender's CODE is kept. On any
        // other status, CODE is overwritten with -1 before the completion check below.
        if (status != PackageInstaller.STATUS_SUCCESS) {
            code = -1;
            msg.putExtra(PackageInstaller.EXTRA_STATUS, status);
            msg.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
        msg.putExtra("CODE", code);
        msg.putExtra("PACKAGE", intent.getStringExtra("PACKAGE"));
        sendBroadcast(msg);
        // A successful completed install is also announced to other receivers with
        // APP_INSTALL_COMPLETE.
        if (code == PackageInstallationUtils.INSTALL_STATUS_COMPLETE) {
            sendBroadcast(new Intent(APP_INSTALL_COMPLETE));
        }
    }

    private void showHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This starts whatever app handles HOME. NEW_TASK is needed because the caller is a
        // Service.
        startActivity(home);
    }

    /**
     * Receives the server's messages and the requests of the other apps.
     */
    private class ControllerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Util.log(TAG, "received " + action);
            // An action matching none of the branches is only logged.
            if (UNI_SERVERTOBOX_MSG.equals(action)) {
                handleServerMessage(intent);
            } else if (SIP_DATA_REQUEST.equals(action)) {
                mgateHandler.handleSIPSetupRequest();
            } else if (APP_RESTRICTION_REQUEST.equals(action)) {
                mgateHandler.handleAppUsageRequest(intent);
            } else if (CH_RESTRICTION_REQUEST.equals(action)) {
                mgateHandler.handleTVChannelUsageRequest(intent);
            } else if (GET_MGATEDATA.equals(action)) {
                mgateHandler.handleGuestInfoRequest();
            } else if (GET_CHANNELLIST.equals(action)) {
                mgateHandler.handleTVChannelListRequest(intent);
            } else if (WEBTUBE_GET_MACADDR.equals(action)) {
                Intent answer = new Intent(WEBTUBE_MACADDR);
                // The reply carries the address returned by Util.getFirstUsableMac under MACADDR.
                answer.putExtra("MACADDR", Util.getFirstUsableMac());
                sendBroadcast(answer);
            } else if (WEBTUBE_APP_STATUS.equals(action)) {
                handleAppStatus(intent);
            }
        }
    }

    /**
     * Runs the mgate timers on the main thread: 31 ends an app's allowed window, 32 a channel's,
     * 33 asks the server for the configuration again every INTERVAL seconds.
     */
    public class UiAsyncLoader extends Handler {

        UiAsyncLoader(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // getData never returns null, so a message without data yields null strings here.
            Bundle data = msg.getData();
            switch (msg.what) {
                case 31: {
                    String packageName = data.getString("packageName");
                    Util.log(TAG, "Allowed window of " + packageName + " has ended");
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // The package's background processes are killed first, then the home screen is
                    // brought to the front over the app.
                    am.killBackgroundProcesses(packageName);
                    showHomeScreen();
                    break;
                }
                case 32: {
                    Util.log(TAG, "Allowed window of channel " + data.getString("CHANNEL_NAME") + " has ended");
                    showHomeScreen();
                    break;
                }
                case 33: {
                    int interval = data.getInt("INTERVAL");
                    Intent request = new Intent(UNI_BOXTOSERVER_MSG);
                    request.putExtra("REQUEST_MGATE_CONFIG", "");
                    sendBroadcast(request);
                    Message next = obtainMessage(33);
                    next.setData(data);
                    // Example: an INTERVAL of 300 sends the config request now and schedules the
                    // next 33 in 300000 ms. The same bundle is reused, so every round keeps its
                    // interval, and the loop runs until the queue is cleared, as in onDestroy.
                    sendMessageDelayed(next, TimeUnit.SECONDS.toMillis(interval));
                    break;
                }
                default:
                    break;
            }
        }
    }
}
