/*
 * Static helpers that drive Samsung Knox and Android device-owner APIs: toasts, Knox API-level
 * checks, kiosk mode, firmware-update unlocking, runtime-permission granting and install blocking.
 * The Knox calls in setKioskMode, requestFirmwareUpdate and applyRuntimePermissions are first
 * gated by isMDMAPISupported. That check needs the MobileDeviceController.SAMSUNG flag, a non-null
 * EnterpriseDeviceManager, an active DeviceAdministrator and a high enough Knox API level. When
 * the Knox path is not taken, applyRuntimePermissions falls back to DevicePolicyManager grants,
 * which happen only while this app is device owner. The only state written is the update timestamp
 * that requestFirmwareUpdate stores in shared preferences.
 */
package de.lorvovio.samsung;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.SharedPrefUtil;
import de.lorvovio.android.mdc.Util;

import java.util.ArrayList;
import java.util.List;

public class SAUtils {

    /**
     * prevent class instantiation
     */
    private SAUtils() {
        // Throwing here also stops instantiation through reflection, not just through normal code.
        throw new AssertionError();
    }

    /**
     * show long Toast notice
     *
     * @param activity calling activity for context
     * @param resId    resource id of localized String notice
     */
    public static void showToast(Context activity, int resId) {
        // getString throws Resources.NotFoundException if resId is not a string resource of this
        // context.
        Toast.makeText(activity, activity.getResources().getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * Display long Toast notice
     *
     * @param text     notice text
     */
    public static void showToast(Context activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Return true if MDM API version is supported
     *
     * @param version                 Minimum API version to check
     * @return true if MDM API version is supported
     */
    public static boolean isMDMAPISupported(
            Context context,
            EnterpriseDeviceManager enterpriseDeviceManager,
            SAConstants.MDMVersion version) {
        // The conditions short-circuit in order, so no Knox call is made unless the SAMSUNG flag
        // is set, and isAdminActive is never reached with a null manager. The level test uses the
        // enum constant's declaration position: a constant declared sixth has ordinal 5 and passes
        // only when getAPILevel() returns at least 5, so reordering the enum shifts every
        // threshold.
        return MobileDeviceController.SAMSUNG
                && enterpriseDeviceManager != null
                && enterpriseDeviceManager.isAdminActive(
                        new ComponentName(context, DeviceAdministrator.class)
                )
                && EnterpriseDeviceManager.getAPILevel() >= version.ordinal();
    }

    /**
     * Return true if CDM API version is supported
     *
     * @param version                 Minimum API version to check
     * @return true if CDM API version is supported
     */
    public static boolean isCDMAPISupported(
            Context context,
            EnterpriseDeviceManager enterpriseDeviceManager,
            SAConstants.CDMVersion version) {
        // Same gate as isMDMAPISupported, plus a non-null CustomDeviceManager instance; the
        // CDMVersion ordinal is still compared against the EnterpriseDeviceManager API level.
        return MobileDeviceController.SAMSUNG
                && enterpriseDeviceManager != null
                && CustomDeviceManager.getInstance() != null
                && enterpriseDeviceManager.isAdminActive(
                        new ComponentName(context, DeviceAdministrator.class))
                && EnterpriseDeviceManager.getAPILevel() >= version.ordinal();
    }

    /**
     * Log the APIs available for Samsung
     */
    public static void printAPIVersions(Context context) {
        EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);

        // Two gates give three outcomes: a passing API_3_0 check logs details, while failing both
        // API_3_0 and VER_5_5 logs the non-Knox message; failing only API_3_0 logs nothing.
        if (SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.API_3_0)) {
            Util.log("DEVTEST", "EnterpriseDeviceManager API " + EnterpriseDeviceManager.getAPILevel());

            try {
                CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
                // A null manager and an API level below 24 both fall through to the same
                // null-manager message, so that message does not by itself show which condition
                // failed.
                if (customDeviceManager != null && EnterpriseDeviceManager.getAPILevel() >= 24) {
                    Util.log("DEVTEST", "Have CUSTOM_SETTING Permission?: " + customDeviceManager.checkEnterprisePermission("com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING"));
                    Util.log("DEVTEST", "Have CUSTOM_SYSTEM Permission?: " + customDeviceManager.checkEnterprisePermission("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"));
                    Util.log("DEVTEST", "Have CUSTOM_PROKIOSK Permission?: " + customDeviceManager.checkEnterprisePermission("com.samsung.android.knox.permission.KNOX_CUSTOM_PROKIOSK"));
                } else {
                    Log.e("DEVTEST", "CustomDeviceManager API is NOT available on this device (CustomDeviceManager is null)");
                }
            } catch (Exception e) {
                Log.e("DEVTEST", "CustomDeviceManager API is NOT available on this device");
            }
        } else if (!SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_5_5)) {
            Log.e("DEVTEST", "This is NOT a KNOX device");
        }
    }

    /**
     * @return should restart Kiosk Mode App
     */
    public static boolean setKioskMode(boolean isEnabled, Context context, String kioskModePackageName) throws SecurityException {
        // The result is true only on the R-or-older branch, and only when the requested state
        // differs from the current one, i.e. the caller should restart the kiosk app.
        boolean shouldKillSelf = false;
        EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
        // On releases newer than R, isEnabled and kioskModePackageName are not consulted: the
        // app-switch key, multi-window and edge restrictions are applied, and the method returns
        // false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_3_0)) {
                KioskMode kioskMode = enterpriseDeviceManager.getKioskMode();

                // Always block the recent apps key, multi window and edge screen
                kioskMode.allowHardwareKeys(
                        new ArrayList<Integer>() {{
                            add(KeyEvent.KEYCODE_APP_SWITCH);
                        }},
                        false);

                if (SAUtils.isMDMAPISupported(context,
                        enterpriseDeviceManager, SAConstants.MDMVersion.VER_4_0))
                    kioskMode.allowMultiWindowMode(false);

                // Disable all edge screen gestures (31)
                if (SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_5_5)) {
                    kioskMode.allowEdgeScreen(31, false);
                }
            }
        } else {
            if (SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_3_0)) {
                KioskMode kioskMode = enterpriseDeviceManager.getKioskMode();
                Util.log("DEVTEST", "Current KioskModeEnabled: " + kioskMode.isKioskModeEnabled());
                Util.log("DEVTEST", "Current KioskModeHomePackage: " + kioskMode.getKioskHomePackage());

                // A change is needed if the enabled state differs, or if a package name is given
                // that differs from the current home package. Example: kiosk already enabled with
                // home "a", call with true and "b", so the first test is false, the second is
                // true, and kiosk mode is re-enabled with "b". A null package name only compares
                // the enabled state.
                if (kioskMode.isKioskModeEnabled() != isEnabled ||
                        (kioskModePackageName != null && !kioskModePackageName.equals(kioskMode.getKioskHomePackage()))) {
                    shouldKillSelf = true;
                    if (isEnabled) {
                        Util.log("DEVTEST", "Enabling MDM KioskMode with Homescreen: " + kioskModePackageName);
                        kioskMode.enableKioskMode(kioskModePackageName);

                        // Block the recent apps key and multi window while kiosk mode is set
                        kioskMode.allowHardwareKeys(
                                new ArrayList<Integer>() {{
                                    add(KeyEvent.KEYCODE_APP_SWITCH);
                                }},
                                !isEnabled);

                        if (SAUtils.isMDMAPISupported(context,
                                enterpriseDeviceManager, SAConstants.MDMVersion.VER_4_0))
                            kioskMode.allowMultiWindowMode(!isEnabled);

                        // Disable all edge screen gestures (31) if kiosk mode is enabled
                        if (SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_5_5)) {
                            kioskMode.allowEdgeScreen(31, !isEnabled);
                        }
                    } else {
                        Util.log("DEVTEST", "Disabling MDM KioskMode with Homescreen: " + kioskModePackageName);
                        kioskMode.disableKioskMode();
                    }
                }
            }
        }
        // Stays false whenever the Knox VER_3_0 check fails, so a non-Knox device never triggers a
        // restart.
        return shouldKillSelf;
    }

    public static void requestFirmwareUpdate(Context context, EnterpriseDeviceManager enterpriseDeviceManager) {
        if (SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_3_0)) {
            // Restrictions are relaxed only when power-off is currently disallowed; otherwise none
            // of the Knox policies in this block are touched.
            if (!enterpriseDeviceManager.getRestrictionPolicy().
                    isPowerOffAllowed()) {
                RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
                restrictionPolicy.allowPowerOff(true);
                restrictionPolicy.allowOTAUpgrade(true);

                // Firmware recovery is enabled only from VER_5_0 on, while power-off and OTA were
                // already allowed under the VER_3_0 gate.
                if (SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_5_0)) {
                    restrictionPolicy.allowFirmwareRecovery(true);
                }
                enterpriseDeviceManager.getApplicationPolicy().setEnableApplication("com.wssyncmldm");
            }
        }
        // DevicePolicyManager system-update calls are made only above N_MR1 and only as device
        // owner; calling them without device ownership throws SecurityException.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.isDeviceOwnerApp(context.getPackageName())) {
                ComponentName adminName;
                adminName = new ComponentName(context, DeviceAdministrator.class);
                if (dpm.getSystemUpdatePolicy() != null) {
                    // Passing null clears any system update policy, and the null check skips this
                    // call when no policy is set.
                    dpm.setSystemUpdatePolicy(adminName, null);
                }
                // The returned pending-update info is not used by this method.
                dpm.getPendingSystemUpdate(adminName);
            }
        }
        // The current time is recorded under "manualsystemupdate" whether or not either block
        // above ran. apply() commits the editor's pending changes asynchronously, so the value is
        // not written until it runs.
        SharedPrefUtil prefUtil = new SharedPrefUtil(context);
        SharedPreferences pref = context.getSharedPreferences(MobileDeviceController.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        prefUtil.putLong(editor, "manualsystemupdate", System.currentTimeMillis());
        editor.apply();
    }

    public static void applyRuntimePermissions(Context context, final String targetPackage) {
        // Runtime permissions exist only from M on, so there is nothing to grant on older
        // releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            ApplicationInfo thisApp = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if (thisApp.targetSdkVersion < Build.VERSION_CODES.M) return;
            ApplicationInfo targetApp = context.getPackageManager().getApplicationInfo(targetPackage, 0);
            // Both target SDKs are checked. This app's target below M ends the method at once.
            // Below Q it is also refused when the target package targets below M, since such a
            // package's runtime permissions cannot be changed this way.
            if (thisApp.targetSdkVersion < Build.VERSION_CODES.Q && targetApp.targetSdkVersion < Build.VERSION_CODES.M) {
                Log.d("DEVMM", "WARNING: " + targetPackage + " runtime permissions cannot be changed: wrong targetSdkVersion");
                return;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            return;
        }
        final List<String> permissions = getRuntimePermissions(context.getPackageManager(), targetPackage);
        if (permissions.isEmpty()) {
            Log.d("DEVMM", targetPackage + " has no runtime permissions");
            return;
        }
        EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
        // The Knox grant is tried only below S with Knox VER_5_6; every other case goes straight
        // to the device-owner loop in the else branch.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && SAUtils.isMDMAPISupported(context, enterpriseDeviceManager, SAConstants.MDMVersion.VER_5_6)) {
            // 1: grant the permissions
            int result = enterpriseDeviceManager.getApplicationPolicy().applyRuntimePermissions(Util.getAppIdentity(targetPackage, context.getPackageManager()), permissions, 1);
            if (result == 0) {
                Log.d("DEVMM", targetPackage + ": All runtime permissions granted");
            }
            // permissions.get(0) always has an element because the empty list returned earlier. A
            // non-zero Knox result, or a failed check of the first permission, sends the method to
            // the per-permission device-owner fallback.
            if (result != 0 || !Util.havePermission(context, permissions.get(0))) {
                Log.d("DEVMM", targetPackage + ": Runtime permissions are NOT granted");
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Attempt auto-granting basic permissions if we are device owner
                if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                    ComponentName mAdminName = new ComponentName(context, DeviceAdministrator.class);
                    // Each permission is granted separately, so one failure is logged and the loop
                    // continues with the rest.
                    for (final String permission : permissions) {
                        boolean success = devicePolicyManager.setPermissionGrantState(
                                mAdminName, targetPackage, permission,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                        if (success) {
                            Log.d("DEVMM", "Auto-granting " + permission + ", success: " + success);
                        } else {
                            Log.e("DEVMM", "Failed to auto grant permission to self: " + permission);
                        }
                    }
                }
            }
        } else {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                ComponentName mAdminName = new ComponentName(context, DeviceAdministrator.class);
                for (final String permission : permissions) {
                    boolean success = devicePolicyManager.setPermissionGrantState(
                            mAdminName, targetPackage, permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    if (success) {
                        Log.d("DEVMM", "Auto-granting " + permission + ", success: " + success);
                    } else {
                        Log.e("DEVMM", "Failed to auto grant permission to self: " + permission);
                    }
                }
            }
        }
    }

    /**
     * The result is always non-null: an unknown package or one with no requested permissions gives
     * an empty list. The permissions are returned in requestedPermissions order, keeping only
     * those isRuntimePermission accepts.
     */
    private static List<String> getRuntimePermissions(PackageManager packageManager, String packageName) {
        PackageInfo packageInfo;
        List<String> runtimePermissions = new ArrayList<>();
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DEVMM", "Could not retrieve info about the package: " + packageName, e);
            packageInfo = null;
        }
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(packageManager, permission)) {
                    runtimePermissions.add(permission);
                }
            }
        }
        return runtimePermissions;
    }

    private static boolean isRuntimePermission(PackageManager packageManager, String permission) {
        try {
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
            // Masking with PROTECTION_MASK_BASE strips the flag bits, so a level of 0x11 masks to
            // 0x1, which counts as dangerous; signature or normal base levels are rejected.
            if (permissionInfo == null || (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            Log.i("DEVMM", "Could not retrieve info about the permission: " + permission);
            return false;
        }
    }


    public static void blockAppInstallations(ApplicationPolicy appPolicy) {
        // block installations, then white list our apps and the system apps
        appPolicy.setApplicationInstallationMode(0);

        appPolicy.addAppPackageNameToWhiteList("de.lorvovio.*");
        appPolicy.addAppPackageNameToWhiteList("com.sec.*");
        appPolicy.addAppPackageNameToWhiteList("com.samsung.*");
        appPolicy.addAppPackageNameToWhiteList("com.android.*");
        appPolicy.addAppPackageNameToWhiteList("com.google.android.*");
        appPolicy.addAppPackageNameToWhiteList("com.google.mainline.*");
        appPolicy.addAppPackageNameToWhiteList("com.google.ar.*");

        // The com.android.vending package is also re-enabled, in addition to its com.android.*
        // whitelist pattern.
        appPolicy.setEnableApplication("com.android.vending");
    }
}
