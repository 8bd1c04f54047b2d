/*
 * Shows the device's maintenance menu as a list and runs the chosen action, but only after
 * checking that the app holds device-admin rights. onCreate redirects to LaunchActivity when the
 * Knox or platform admin is inactive or the Knox restriction permission is missing; otherwise it
 * builds the menu and maps each row to a private action method. Actions use Knox APIs when SAUtils
 * reports a supported version and fall back to DevicePolicyManager or platform calls otherwise.
 * The edm and mDPM handles are created lazily, and each method that needs them checks them again.
 * Launches through this class's startActivity get FLAG_ACTIVITY_NO_HISTORY, and onPause finishes
 * the menu, so leaving it closes it.
 */
package de.lorvovio.android.mdc.settings;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import de.lorvovio.android.mdc.CacheClearer;
import de.lorvovio.android.mdc.LaunchActivity;
import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;
import de.lorvovio.android.mdc.Util;
import de.lorvovio.android.mdc.installationwizard.Overview;
import de.lorvovio.samsung.DeviceAdministrator;
import de.lorvovio.samsung.LicenseReceiver;
import de.lorvovio.samsung.SAConstants;
import de.lorvovio.samsung.SAUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SUTSettings extends ListActivity {

	private static final boolean DEBUG = true;

	private static final String TAG = "SUTSettings";
	/**
	 * Knox manager and platform policy manager, set in onCreate and created again on demand by the
	 * methods that check them for null.
	 */
	private EnterpriseDeviceManager edm;
	private DevicePolicyManager mDPM;
	private ComponentName mAdminComponentName;
	ProgressDialog dialog;
	/**
	 * Static, so every instance shares it; it is set after the upgrade broadcast and cleared in
	 * onPause, so repeated taps while the menu is shown send at most one request.
	 */
	private static boolean appUpdateRequested = false;
	private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static flag on MobileDeviceController; this class only sets it to true, and
		// ShowMac.onDestroy sets it back to false.
		MobileDeviceController.settingsInForeground = true;
		setContentView(R.layout.listlayout);
		Intent intent = getIntent();
		// The long-press action exists only when the launching intent carries OFFLINE=true: a long
		// press on the header lifts the restrictions and shows the maintenance toast.
		if (intent != null && intent.getBooleanExtra("OFFLINE", false)) {
			findViewById(R.id.header).setOnLongClickListener(
					new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							liftSecurityDueToError();
							Toast.makeText(
									SUTSettings.this,
									SUTSettings.this.getResources().getString(
											R.string.maintenance),
									Toast.LENGTH_LONG).show();
							return true;
						}
					});
		}
		if (edm == null)
			edm = EnterpriseDeviceManager.getInstance(this);
		if (mDPM == null)
			mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		boolean leanBack = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LEANBACK);
		// Redirects for admin activation if Knox 2.0 is supported but its admin is inactive, or if
		// the device is not leanback and the platform admin is inactive. On a leanback device that
		// passes, the controller service is started instead; a non-leanback device with an active
		// admin starts nothing here.
		if ((SAUtils.isMDMAPISupported(this, edm,
				SAConstants.MDMVersion.VER_2_0) && !edm
				.isAdminActive(getAdminComponent()))
				|| (!leanBack && !mDPM.isAdminActive(getAdminComponent()))) {
			Util.log("SAMTEST",
					"startActivity LaunchIntent from onCreate in SUTSettings");
			Intent launchIntent = new Intent(this, LaunchActivity.class);
			launchIntent.putExtra("REQUESTADMIN", true);
			startActivity(launchIntent);
			finish();
			return;
		} else if (leanBack) {
			Util.log("SAMTEST",
					"Start MobileDeviceController Service from onCreate in SUTSettings");
			// Copies the launch intent so its action and extras reach the service, then retargets
			// it at MobileDeviceController.
			Intent serviceIntent = new Intent(getIntent());
			serviceIntent.setComponent(new ComponentName(this,
					MobileDeviceController.class));
			serviceIntent.putExtra("FROMLAUNCHACTIVITY", true);
			startService(serviceIntent);
		}
		// Even with admins active, a Knox 1.0+ device without the Knox restriction permission has
		// its stored license activation cleared and is sent back through LaunchActivity.
		if (SAUtils.isMDMAPISupported(this, edm,
				SAConstants.MDMVersion.VER_1_0)
				&& !Util.havePermission(this,
						"com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT")) {
			LicenseReceiver.clearLicenceActivationStatus(this);
			Util.log(
					"SAMTEST",
					"startActivity LaunchIntent from onCreate in SUTSettings due to permission issue");
			Intent launchIntent = new Intent(this, LaunchActivity.class);
			launchIntent.putExtra("REQUESTADMIN", true);
			startActivity(launchIntent);
			finish();
			return;
		}
		String[] menuItems = getResources().getStringArray(R.array.menu_items_array);
		// The extra Quicksupport row is appended only when this package has a launch intent, that
		// is, when it is installed.
		Intent quickSupport = getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.market");
		ArrayAdapter<String> adapter;
		if (quickSupport != null) {
			List<String> items = new ArrayList<String>(Arrays.asList(menuItems));
			items.add("Quicksupport");
			menuItems = items.toArray(new String[]{});
		}
		adapter = new ArrayAdapter<String>(this, R.layout.list_item,
				menuItems);
		setListAdapter(adapter);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// ArrayAdapter uses the row position as the id, so these cases follow the order of
				// menu_items_array, with the optional Quicksupport row last; an id without a case
				// does nothing.
				switch ((int) id) {
				case 0:
					startAssistent();
					break;
				case 1:
					clearCache();
					break;
				case 2:
					startAPConfig();
					break;
				case 3:
					requestBoxcode();
					break;
				case 4:
					showMac();
					break;
				case 5:
					startTimeFormat();
					break;
				case 6:
					startAllAppsSettings();
					break;
				case 7:
					requestAppUpgrade();
					break;
				case 8:
					requestFirmwareUpgrade();
					break;
				case 9:
					rebootBox();
					break;
				case 10:
					powerOff();
					break;
				case 11:
					startQuicksupport();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Reached only from the appended row, which exists only when this launch intent was non-null
	 * in onCreate.
	 */
	private void startQuicksupport() {
		startActivity(getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.market"));
	}

	/**
	 * Re-enables power off, settings, home key, factory reset and USB debugging through Knox; as
	 * device owner otherwise, re-enables the status bar, safe boot and factory reset. Any exception
	 * is logged and the remaining steps are skipped.
	 */
	private void liftSecurityDueToError() {
		try {
			if (edm == null)
				edm = EnterpriseDeviceManager.getInstance(this);
			if (mDPM == null)
				mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

			if (SAUtils.isMDMAPISupported(this, edm,
					SAConstants.MDMVersion.VER_2_0)) {
				RestrictionPolicy restrictionPolicy = edm
						.getRestrictionPolicy();
				restrictionPolicy.allowPowerOff(true);
				restrictionPolicy.allowSettingsChanges(true);
				restrictionPolicy.setHomeKeyState(true);
				restrictionPolicy.allowFactoryReset(true);
				restrictionPolicy.setUsbDebuggingEnabled(true);
				// Below Android 13 the Knox admin is also made removable again.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					edm.setAdminRemovable(true);
				}
			} else {
				// Without Knox 2.0, the platform restrictions are lifted only when this app is
				// device owner; otherwise this branch changes nothing.
				if (mDPM.isDeviceOwnerApp(getPackageName())) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						mDPM.setStatusBarDisabled(getAdminComponent(), false);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, false);
					}
					setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, false);
				}
			}
			// Below Android 13, with Knox custom API 2.5, the package verifier is switched off as
			// well.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				if (SAUtils.isCDMAPISupported(this, edm,
						SAConstants.CDMVersion.VER_2_5)) {
					CustomDeviceManager.getInstance().getSettingsManager()
							.setPackageVerifierState(false);
				}
			}
		} catch (Exception e) {
			Log.e("liftSecurityDueToError", Log.getStackTraceString(e));
		}
	}

	/**
	 * Maps disallow=false to clearing the restriction and true to adding it, both through the
	 * cached admin component.
	 */
	private void setUserRestriction(String restriction, boolean disallow) {
		if (!disallow) {
			mDPM.clearUserRestriction(getAdminComponent(), restriction);
		} else {
			mDPM.addUserRestriction(getAdminComponent(), restriction);
		}
	}

	/**
	 * Asks the app's own receiver for an app upgrade via UNI_BOXTOSERVER_MSG with
	 * REQUESTAPPUPGRADE; setPackage limits the broadcast to this package.
	 */
	private void requestAppUpgrade() {
		MobileDeviceController.settingsInForeground = true;
		if (!appUpdateRequested) {
			Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
			intent.putExtra("REQUESTAPPUPGRADE", true);
			intent.setPackage(getPackageName());
			SUTSettings.this.sendBroadcast(intent);
			appUpdateRequested = true;
		}
	}

	private void requestFirmwareUpgrade() {
		if (edm == null)
			edm = EnterpriseDeviceManager.getInstance(this);
		// The toast is shown right after the request call, whatever that call does.
		SAUtils.requestFirmwareUpdate(this, edm);
		Toast.makeText(this, R.string.setupcomplete, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resets the upgrade guard, drops any dialog and finishes, so the menu does not outlive being
	 * left; the next visit runs onCreate and all its checks again.
	 */
	public void onPause() {
		super.onPause();
		appUpdateRequested = false;
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
		finish();
	}

	private void startAPConfig() {
		if (edm == null)
			edm = EnterpriseDeviceManager.getInstance(this);

		// On Knox 2.0+ devices, settings changes and the camera are re-enabled before the Wi-Fi
		// settings screen opens.
		if (SAUtils.isMDMAPISupported(this, edm,
				SAConstants.MDMVersion.VER_2_0)) {
			RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
			restrictionPolicy.allowSettingsChanges(true);
			restrictionPolicy.setCameraState(true);
		}
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS); 
		intent.putExtra("extra_prefs_show_button_bar", true);
		intent.putExtra("wifi_enable_next_on_connect", true);
		// Calling super bypasses this class's override, so the Wi-Fi screen is launched without
		// FLAG_ACTIVITY_NO_HISTORY.
		super.startActivity(intent);
		// Afterwards tells the app's own receiver, through UNI_BOXTOSERVER_MSG, to pause its
		// network checks.
		Intent pauseChecks = new Intent(UNI_BOXTOSERVER_MSG);
		pauseChecks.putExtra("PAUSE_NETWORK_CHECKS", true);
	    pauseChecks.setPackage(getPackageName());
	    SUTSettings.this.sendBroadcast(pauseChecks);
	}

	private void requestBoxcode() {
		startActivity(new Intent(this, RequestBoxcodeActivity.class));
	}

	private void showMac() {
		startActivity(new Intent(this, ShowMac.class));
	}

	/**
	 * Starts the Boxconfig-Wizard
	 */
	private void startAssistent() {
		// Opens the setup wizard in a new task with ALLOWBACK set; calling super skips the
		// NO_HISTORY flag.
		Intent setupIntent = new Intent(this, Overview.class);
		setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		setupIntent.putExtra("ALLOWBACK", true);
		super.startActivity(setupIntent);
	}

	private void rebootBox() {
		if (edm == null)
			edm = EnterpriseDeviceManager.getInstance(this);
		if (mDPM == null)
			mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Tries reboot routes in order: Knox 2.0+, then the REBOOT permission via PowerManager,
		// then DevicePolicyManager.reboot on Android 7+ when device owner. If none applies,
		// nothing happens.
		if (SAUtils.isMDMAPISupported(this, edm,
				SAConstants.MDMVersion.VER_2_0)) {
			try {
				// On Knox 3.0+, power off is allowed first if blocked; a SecurityException from
				// these calls is only logged.
				if(SAUtils.isMDMAPISupported(this, edm,
						SAConstants.MDMVersion.VER_3_0)) {
					if (!edm.getRestrictionPolicy().isPowerOffAllowed()) {
						edm.getRestrictionPolicy().allowPowerOff(true);
					}
				}
				edm.getPasswordPolicy().reboot(null);
			} catch (SecurityException e) {
				Util.log(TAG, Log.getStackTraceString(e));
			}
		} else {
			if (Util.havePermission(this, "android.permission.REBOOT")) {
				Util.log(TAG, "!!! REBOOT NORMAL !!!");
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				pm.reboot(null);
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				if (mDPM.isDeviceOwnerApp(getPackageName())) {
					mDPM.reboot(getAdminComponent());
				}
			}
		}
	}

	private void powerOff() {
		// Uses edm without a null check; onCreate sets it before the click listener that leads
		// here is attached.
		if (SAUtils.isMDMAPISupported(this,edm,
				SAConstants.MDMVersion.VER_3_0)) {
			if (!edm.getRestrictionPolicy().isPowerOffAllowed()) {
				edm.getRestrictionPolicy().allowPowerOff(true);
			}
		}
		try {
			// Tries the Knox custom power-off first; a result of 0 ends the method, while any
			// other result or a SecurityException falls through to the key injection below.
			if (SAUtils.isCDMAPISupported(this, edm, SAConstants.CDMVersion.VER_2_7)) {
				int ret = CustomDeviceManager.getInstance().getSystemManager().powerOff();
				if (ret == 0) {
					return;
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		if (SAUtils.isMDMAPISupported(this, edm, SAConstants.MDMVersion.VER_2_1)) {
			// Simulate a long press on the power key
			RemoteInjection remoteInjection = edm
					.getRemoteInjection();
			remoteInjection.injectKeyEvent(new KeyEvent(
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER),
					true);
			try {
				// Holds the key for 1.5 times the long-press timeout, so a 400 ms timeout gives a
				// 600 ms press, long enough to count as a long press.
				Thread.sleep((long) (ViewConfiguration.getLongPressTimeout()*1.5f));
			} catch (InterruptedException e) {
				Util.log(TAG, Log.getStackTraceString(e));
			}
			remoteInjection.injectKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_POWER), true);
		}
	}

	private void startTimeFormat() {
		if (SAUtils.isMDMAPISupported(this, edm,
				SAConstants.MDMVersion.VER_2_0))
			edm.getRestrictionPolicy().allowSettingsChanges(true);
		Intent intent;
		// API 27 and above use the public date settings action; older releases open the
		// setup-wizard date/time screen by explicit component.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_DATE_SETTINGS);
		} else {
			ComponentName cn = new ComponentName("com.android.settings",
					"com.android.settings.DateTimeSettingsSetupWizard");
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(cn);
		}
		// If no activity resolves, settings changes are blocked again on Knox 2.0+, so the earlier
		// unlock does not stay in place.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// We just prevent a crash...
			if (SAUtils.isMDMAPISupported(this, edm,
					SAConstants.MDMVersion.VER_2_0))
				edm.getRestrictionPolicy().allowSettingsChanges(false);
		}
	}

	private void startAllAppsSettings() {
		Intent intent = new Intent(this, ListInstalledActivitiesActivity.class);
		startActivity(intent);
	}

	/**
	 * Every launch through this override, including most menu actions, gets
	 * FLAG_ACTIVITY_NO_HISTORY, so the launched screen leaves the back stack once the user moves
	 * away from it. The flag is added to the caller's own intent object.
	 */
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		super.startActivity(intent);
	}

	/**
	 * Empties the cache
	 */
	void clearCache() {
		Util.log(TAG, "Want to clear the cache now");
		// Clearing runs in the CacheClearer service, started with hotelMode=true.
		Intent intent = new Intent(this, CacheClearer.class);
		intent.putExtra("hotelMode", true);
		startService(intent);
	}

	/**
	 * Built once from the application context and cached; each admin-component argument in this
	 * class comes from here.
	 */
	private ComponentName getAdminComponent() {
		if (mAdminComponentName == null) {
			mAdminComponentName = new ComponentName(getApplicationContext(),
					DeviceAdministrator.class);
		}
		return mAdminComponentName;
	}
}
