/*
 * Decides on each resume where the user goes. On a leanback device with a detected homescreen, it
 * launches that homescreen and finishes. Otherwise it checks whether the DeviceAdministrator
 * component is an active device admin. If it is, it starts the MobileDeviceController service (or
 * only requests licence activation on Knox MDM 4.0.1 capable devices without an earlier
 * activation) and finishes; if not, it opens the system dialog for adding the admin.
 * onActivityResult handles the dialog's answer, and the two boolean fields carry state from the
 * dialog request through the result to the next onResume.
 */
package de.lorvovio.android.mdc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import de.lorvovio.samsung.DeviceAdministrator;
import de.lorvovio.samsung.LicenseReceiver;
import de.lorvovio.samsung.SAConstants;
import de.lorvovio.samsung.SAUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Simple launch activity that either shows the device admin activation dialog if not yet done,
 * or starts the MDC service and finishes.
 * On a leanback box with a homescreen, that homescreen is launched and this activity finishes.
 */
public class LaunchActivity extends Activity {

    /**
     * Request code that ties the dialog started in enableDeviceAdminWithResult to its case in
     * onActivityResult.
     */
    static final int ACTIVATION_REQUEST = 47;

    /**
     * True from the moment the dialog is requested until a result arrives; it keeps onResume from
     * reopening the dialog on every resume unless the intent carries REQUESTADMIN.
     */
    boolean requestEnableDeviceAdmin = false;
    /**
     * Set once the user accepted the dialog, so onResume starts the service and finishes even when
     * isAdminActive does not report the admin as active.
     */
    boolean hasSeeTheDeviceAdminDialog = false;


    /**
     * The pending flag is set before the dialog opens, so the onResume that follows the dialog
     * does not open a second one; the answer arrives in onActivityResult under ACTIVATION_REQUEST.
     */
    public void enableDeviceAdminWithResult(){

        logger("enableDeviceAdminWithResult");
        this.requestEnableDeviceAdmin = true;

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this,
                DeviceAdministrator.class));
        startActivityForResult(intent, ACTIVATION_REQUEST);
    }


    /**
     * Every service start of this activity goes through here: with INTERACT_ACROSS_USERS_FULL it
     * starts the service for UserHandle.CURRENT through reflection, otherwise for the calling
     * user. Any reflection failure is logged and answered with a plain start. The returned
     * component is whatever the chosen start call returns.
     */
    @Override
    public ComponentName startService(Intent service) {
        ComponentName c = null;
        // without the permission, start the service for the calling user only
        if (!Util.havePermission(this, "android.permission.INTERACT_ACROSS_USERS_FULL")) {
            c = super.startService(service);
        } else {

            try {
                Class<?> userHandleClass = Class.forName("android.os.UserHandle");
                // getMethod finds public methods, including inherited ones, on the runtime class;
                // if none matches, the exception leads to the plain start below.
                Method startServiceAsUserMethod = this.getClass().getMethod("startServiceAsUser", Intent.class, userHandleClass);
                Field currentUser = userHandleClass.getDeclaredField("CURRENT");
                // UserHandle.CURRENT is a static constant
                Object argument = currentUser.get(null);

                c = (ComponentName) startServiceAsUserMethod.invoke(this, service, argument);
            } catch (Exception e) {
                Util.log("LaunchActivity", Log.getStackTraceString(e));
                c = super.startService(service);
            }

        }

        return c;
    }


    @Override
    protected void onResume() {
        logger("onResume");
        super.onResume();

        // on leanback devices, hand over to an installed homescreen
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            // A null result means no homescreen package was found, and the admin check below runs
            // as on any other device.
            String homescreen = MobileDeviceController.getInstalledHomescreenPackage(this.getPackageManager());
            if (homescreen != null) {
                try {
                    logger("Homescreen detected, will now launch " + homescreen);
                    Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(homescreen);
                    if (launchIntentForPackage != null) {
                        // With a homescreen launched, the admin check is skipped entirely for this
                        // resume.
                        startActivity(launchIntentForPackage);
                        finish();
                        return;
                    } else {
                        // no launch intent, so continue without finishing here
                        logger("Unexpected: Homescreen launchintent is null!");
                    }
                } catch (Exception e) {
                    // A failure here falls through to the admin check, just like a null launch
                    // intent.
                    e.printStackTrace();
                }
            } else {
                logger("Homescreen not detected");
            }
        }

        DevicePolicyManager dpm =
                (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean adminActive = dpm.isAdminActive(new ComponentName(this, DeviceAdministrator.class));
        if (adminActive) {

            logger("in hasSeeTheDeviceAdminDialog, already active admin");

            // This check decides whether the service start depends on an earlier licence
            // activation; other devices start the service directly.
            if(SAUtils.isMDMAPISupported(this, EnterpriseDeviceManager.getInstance(this), SAConstants.MDMVersion.VER_4_0_1)) {
                // start the service only if the licence has been activated before, otherwise activate it
                if (LicenseReceiver.hasLicenceBeenActivatedBefore(3, this)) {
                    // The launching intent is copied so its action and extras reach the service,
                    // and FROMLAUNCHACTIVITY marks this activity as the caller.
                    Intent msg = new Intent(getIntent());
                    msg.setComponent(new ComponentName(this, MobileDeviceController.class));
                    msg.putExtra("FROMLAUNCHACTIVITY", true);
                    startService(msg);
                } else {
                    KnoxEnterpriseLicenseManager instance = KnoxEnterpriseLicenseManager.getInstance(this);
                    if (instance != null) {
                        logger("Knox Enterprise Licence Manager available, activate KLM licence");
                        // On this path the service is not started; only activation is requested,
                        // and the activity still finishes below.
                        instance.activateLicense("KLM_LICENSE_KEY_PLACEHOLDER", getPackageName());
                    }
                }
            } else {
                Intent msg = new Intent(getIntent());
                msg.setComponent(new ComponentName(this, MobileDeviceController.class));
                msg.putExtra("FROMLAUNCHACTIVITY", true);
                startService(msg);
            }

            // Runs after every branch of the active-admin case, so the activity never stays on
            // screen once the admin is active.
            finish();
        } else if(hasSeeTheDeviceAdminDialog) {

            Intent msg = new Intent(getIntent());
            msg.setComponent(new ComponentName(this, MobileDeviceController.class));
            msg.putExtra("FROMLAUNCHACTIVITY", true);
            startService(msg);

            finish();
        } else {
            // Admin not active and not yet accepted: open the dialog, unless a request is already
            // pending.
            if(requestEnableDeviceAdmin){
                // a request is already pending; only request again when explicitly asked to

                if(getIntent().getBooleanExtra("REQUESTADMIN", false)) {
                    enableDeviceAdminWithResult();
                }

            } else {
                enableDeviceAdminWithResult();
            }
        }
    }


    /**
     * On RESULT_OK it starts the service with the same licence check as onResume, marks the dialog
     * as seen, clears the pending flag and finishes. On RESULT_CANCELED it clears the pending
     * flag, starts the service anyway and finishes. Other result codes leave the flags and the
     * activity as they are. Unlike onResume, the intents here are new and empty apart from the
     * component and FROMLAUNCHACTIVITY, so no extras of the launching intent reach the service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        logger("onActivityResult with code " + resultCode);

        switch (requestCode) {
            case ACTIVATION_REQUEST:

                if (resultCode == Activity.RESULT_OK) {

                    logger("result was ok!");

                    if(SAUtils.isMDMAPISupported(this, EnterpriseDeviceManager.getInstance(this), SAConstants.MDMVersion.VER_4_0_1)) {

                        if (LicenseReceiver.hasLicenceBeenActivatedBefore(3, this)) {
                            Intent msg = new Intent();
                            msg.setComponent(new ComponentName(this, MobileDeviceController.class));
                            msg.putExtra("FROMLAUNCHACTIVITY", true);
                            startService(msg);
                        } else {
                            KnoxEnterpriseLicenseManager instance = KnoxEnterpriseLicenseManager.getInstance(this);
                            if (instance != null) {
                                logger("Knox Enterprise Licence Manager available, activate KLM licence");
                                instance.activateLicense("KLM_LICENSE_KEY_PLACEHOLDER", getPackageName());
                            }
                        }
                    } else {
                        Intent msg = new Intent();
                        msg.setComponent(new ComponentName(this, MobileDeviceController.class));
                        msg.putExtra("FROMLAUNCHACTIVITY", true);
                        startService(msg);
                    }


                    this.hasSeeTheDeviceAdminDialog = true;

                    this.requestEnableDeviceAdmin = false;

                    finish();

                } else if (resultCode == Activity.RESULT_CANCELED) {

                    logger("result was canceled");

                    this.requestEnableDeviceAdmin = false;

                    // start / restart MDC service
                    Intent msg = new Intent();
                    msg.setComponent(new ComponentName(this, MobileDeviceController.class));
                    msg.putExtra("FROMLAUNCHACTIVITY", true);
                    startService(msg);

                    finish();

                }
                break;
        }
        // Reached for every request code, including unknown ones.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Prefixes every message with the tag "LaunchActivity" for Util.log.
     */
    public void logger(String message) {
        Util.log("LaunchActivity", message);
    }
}
