/*
 * Robolectric tests for SAUtils and the app's Knox-dependent paths, run against
 * EnterpriseDeviceManager and the DevicePolicyManager shadow. knox(level) makes the device look
 * like a Samsung at that Knox API level: it sets the static MobileDeviceController.SAMSUNG flag
 * and the knox.apiLevel property read by EnterpriseDeviceManager.getAPILevel, and activates this
 * app's admin. resetDevice undoes the flag and the property after each test. Policy state is
 * checked through the policies' own getters or, where none exist, by reading their private fields
 * with ReflectionHelpers.getField. The last tests launch LaunchActivity and check whether it
 * starts the controller service, depending on a recorded licence activation.
 */
package de.lorvovio.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.os.Looper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import de.lorvovio.android.mdc.LaunchActivity;
import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;
import de.lorvovio.android.mdc.Util;
import de.lorvovio.android.mdc.settings.SUTSettings;
import de.lorvovio.samsung.SAConstants.CDMVersion;
import de.lorvovio.samsung.SAConstants.MDMVersion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SAUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm =
            (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(app, DeviceAdministrator.class);
    /**
     * getInstance returns one manager per application context, so policy changes made through any
     * getInstance(app) call show up on the policies of this edm.
     */
    private final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(app);
    /**
     * The flag's value before the test, restored in resetDevice. SAMSUNG is static and would
     * otherwise carry over into later tests in the same JVM.
     */
    private final boolean samsung = MobileDeviceController.SAMSUNG;

    /** A Samsung device with Knox at the given API level and this app's admin active. */
    private void knox(int apiLevel) {
        MobileDeviceController.SAMSUNG = true;
        // getAPILevel reads this property through Integer.getInteger and falls back to 0 when it
        // is unset.
        System.setProperty("knox.apiLevel", String.valueOf(apiLevel));
        shadowOf(dpm).setActiveAdmin(admin);
    }

    @After
    public void resetDevice() {
        MobileDeviceController.SAMSUNG = samsung;
        // Clearing the property returns getAPILevel to 0 for the next test.
        System.clearProperty("knox.apiLevel");
    }

    @Test
    public void versionChecksCompareOrdinalWithKnoxLevel() {
        knox(7);
        // At level 7, VER_4_0_1 is supported and VER_4_1 is not. The CDM check is tried at level
        // 20, with VER_2_5 supported and VER_2_7 not. A null manager reports any version
        // unsupported.
        assertTrue(SAUtils.isMDMAPISupported(app, edm, MDMVersion.VER_4_0_1));
        assertFalse(SAUtils.isMDMAPISupported(app, edm, MDMVersion.VER_4_1));
        assertFalse(SAUtils.isMDMAPISupported(app, null, MDMVersion.VER_1_0));
        System.setProperty("knox.apiLevel", "20");
        assertTrue(SAUtils.isCDMAPISupported(app, edm, CDMVersion.VER_2_5));
        assertFalse(SAUtils.isCDMAPISupported(app, edm, CDMVersion.VER_2_7));

        // Each remaining check breaks one precondition: first the admin is inactive, then SAMSUNG
        // is false with the admin active again. Both make even the lowest versions unsupported.
        dpm.removeActiveAdmin(admin);
        assertFalse(SAUtils.isMDMAPISupported(app, edm, MDMVersion.VER_1_0));
        assertFalse(SAUtils.isCDMAPISupported(app, edm, CDMVersion.VER_2_0));
        shadowOf(dpm).setActiveAdmin(admin);
        MobileDeviceController.SAMSUNG = false;
        assertFalse(SAUtils.isMDMAPISupported(app, edm, MDMVersion.VER_1_0));
    }

    @Test
    public void kioskModeChangesOnlyOnChangeAndAboveROnlyRestricts() {
        knox(15);
        KioskMode kiosk = edm.getKioskMode();

        // At the runner's own SDK level, enabling returns false and leaves kiosk mode off. It
        // still blocks the app-switch key and multi-window, and sets the edge-function field to
        // 31.
        assertFalse(SAUtils.setKioskMode(true, app, "de.lorvovio.home"));
        assertFalse(kiosk.isKioskModeEnabled());
        assertEquals(false, ((Map<?, ?>) getField(kiosk, "hardwareKeysAllowed")).get(KeyEvent.KEYCODE_APP_SWITCH));
        assertEquals(false, getField(kiosk, "multiWindowModeAllowed"));
        assertEquals(31, (int) getField(kiosk, "blockedEdgeFunctions"));

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field patched by reflection. The finally block restores it so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertTrue(SAUtils.setKioskMode(true, app, "de.lorvovio.home"));
            assertEquals("de.lorvovio.home", kiosk.getKioskHomePackage());
            // A second enable with the same home package returns false, since the result tells
            // whether the mode changed; disabling then returns true.
            assertFalse(SAUtils.setKioskMode(true, app, "de.lorvovio.home"));
            assertTrue(SAUtils.setKioskMode(false, app, null));
            assertFalse(kiosk.isKioskModeEnabled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void firmwareUpdateRequestLiftsPolicyAndIsPendingFor24Hours() {
        knox(9);
        RestrictionPolicy policy = edm.getRestrictionPolicy();
        // Starting state: power off, OTA upgrade and firmware recovery are forbidden, a
        // device-owner policy postpones installs, and no manual upgrade is pending.
        policy.allowPowerOff(false);
        policy.allowOTAUpgrade(false);
        policy.allowFirmwareRecovery(false);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setSystemUpdatePolicy(SystemUpdatePolicy.createPostponeInstallPolicy());
        assertFalse(Util.manualFirmwareUpgradePending(app));

        // After the request, all three restrictions are lifted, the system update policy is
        // cleared, and a stored timestamp makes Util report a pending manual upgrade.
        SAUtils.requestFirmwareUpdate(app, edm);

        assertTrue(policy.isPowerOffAllowed());
        assertEquals(true, getField(policy, "otaUpgradeAllowed"));
        assertEquals(true, getField(policy, "firmwareRecoveryAllowed"));
        assertNull(dpm.getSystemUpdatePolicy());
        assertTrue(Util.manualFirmwareUpgradePending(app));

        SharedPreferences prefs = app.getSharedPreferences("MobileDeviceControllerPref", Context.MODE_PRIVATE);
        // A timestamp 25 hours old lies outside the 24-hour window, so nothing is pending and the
        // key is removed as well.
        prefs.edit().putLong("manualsystemupdate",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit();
        assertFalse(Util.manualFirmwareUpgradePending(app));
        assertFalse(prefs.contains("manualsystemupdate"));
    }

    @Test
    public void runtimePermissionsAreGrantedOnlyThroughDeviceOwner() {
        PackageInfo target = new PackageInfo();
        target.packageName = "com.example.target";
        target.applicationInfo = new ApplicationInfo();
        target.applicationInfo.targetSdkVersion = Build.VERSION_CODES.R;
        // CAMERA is declared dangerous and INTERNET normal. Only the dangerous one may be granted,
        // and only once this app is device owner.
        target.requestedPermissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.INTERNET};
        shadowOf(app.getPackageManager()).installPackage(target);
        // The system's definitions: CAMERA is dangerous|instant, INTERNET normal|instant.
        for (String name : target.requestedPermissions) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_FLAG_INSTANT | (name.equals(Manifest.permission.CAMERA)
                    ? PermissionInfo.PROTECTION_DANGEROUS : PermissionInfo.PROTECTION_NORMAL);
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }

        SAUtils.applyRuntimePermissions(app, "com.example.target");
        // This app's admin is not device owner yet, so nothing is granted.
        assertFalse(shadowOf(dpm).isPermissionGranted("com.example.target", Manifest.permission.CAMERA));

        shadowOf(dpm).setDeviceOwner(admin);
        SAUtils.applyRuntimePermissions(app, "com.example.target");
        assertTrue(shadowOf(dpm).isPermissionGranted("com.example.target", Manifest.permission.CAMERA));
        assertFalse(shadowOf(dpm).isPermissionGranted("com.example.target", Manifest.permission.INTERNET));
    }

    @Test
    public void installationsAreBlockedButOwnAndSystemAppsAllowed() {
        ApplicationPolicy policy = edm.getApplicationPolicy();

        // Runs without knox(): the policy is handed over directly, so no API level or admin is
        // needed. The test expects installation mode 0, wildcard whitelist entries for de.lorvovio
        // and com.samsung packages, and com.android.vending enabled.
        SAUtils.blockAppInstallations(policy);

        assertEquals(0, (int) getField(policy, "applicationInstallationMode"));
        Set<?> allowed = getField(policy, "packageNameWhiteList");
        assertTrue(allowed.contains("de.lorvovio.*") && allowed.contains("com.samsung.*"));
        assertTrue(((Set<?>) getField(policy, "enabledApplications")).contains("com.android.vending"));
    }

    @Test
    public void offlineLongPressOnSettingsHeaderLiftsKnoxRestrictions() {
        knox(2);
        // Knox level 2 and the restriction-management permission are given. Five restrictions are
        // switched on first, so the long press must lift each of them.
        shadowOf(app).grantPermissions("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        RestrictionPolicy policy = edm.getRestrictionPolicy();
        policy.allowPowerOff(false);
        policy.allowSettingsChanges(false);
        policy.setHomeKeyState(false);
        policy.allowFactoryReset(false);
        policy.setUsbDebuggingEnabled(false);
        // OFFLINE set to true opens the settings activity in offline mode, where the long press on
        // the header acts.
        Intent offline = new Intent(app, SUTSettings.class).putExtra("OFFLINE", true);

        Robolectric.buildActivity(SUTSettings.class, offline).setup().get()
                .findViewById(R.id.header).performLongClick();

        for (String lifted : new String[] {"powerOffAllowed", "settingsChangesAllowed", "homeKeyEnabled",
                "factoryResetAllowed", "usbDebuggingEnabled"}) {
            // The field name serves as the assertion message, so a failure names the restriction
            // that stayed on.
            assertEquals(lifted, true, getField(policy, lifted));
        }
    }

    private void launch() {
        // setup takes the activity through create, start and resume. Idling the looper then lets
        // posted work and sent broadcasts finish.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOnKnox401WithoutLicenceAsksActivationAndStartsNothing() {
        knox(7);

        launch();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // At level 7 with no recorded activation, the last broadcast carries ACTION_LICENSE_STATUS
        // and no service start is queued.
        assertEquals(KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS, sent.get(sent.size() - 1).getAction());
        assertFalse(LicenseReceiver.hasLicenceBeenActivatedBefore(LicenseReceiver.LICENCE_KLM, app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void activatedLicenceIsStoredUntilClearedAndLetsLaunchStartController() {
        knox(7);
        // A status of "success" with ERROR_NONE, addressed to this package, must be recorded under
        // LICENCE_KLM before the launch for the controller to start.
        app.sendBroadcast(new Intent(KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS)
                .setPackage(app.getPackageName())
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_STATUS, "success")
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_ERROR_CODE, KnoxEnterpriseLicenseManager.ERROR_NONE));
        shadowOf(Looper.getMainLooper()).idle();

        launch();

        assertTrue(LicenseReceiver.hasLicenceBeenActivatedBefore(LicenseReceiver.LICENCE_KLM, app));
        assertEquals(MobileDeviceController.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Clearing the activation status removes the record, so the check reports no activation
        // again.
        LicenseReceiver.clearLicenceActivationStatus(app);
        assertFalse(LicenseReceiver.hasLicenceBeenActivatedBefore(LicenseReceiver.LICENCE_KLM, app));
    }
}
