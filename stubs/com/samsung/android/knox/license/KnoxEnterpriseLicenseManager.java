/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.license.KnoxEnterpriseLicenseManager):
 * no real device service and no Samsung licence server here. It stands for a licence server that
 * refuses: every activation is answered with a failed licence-status broadcast.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Activation of the Knox Enterprise licence (KLM licence). The result comes back as an
 * {@link #ACTION_LICENSE_STATUS} broadcast to the activating package.
 */
public class KnoxEnterpriseLicenseManager {

    private static final String TAG = "KnoxLicenseManager";

    /** Broadcast action: the result of a licence activation. */
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    /** Extra (String): {@code "success"} or {@code "fail"}. */
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    /** Extra (int): {@link #ERROR_NONE} or the error. */
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    /** Extra (int): what the result refers to, {@link #LICENSE_RESULT_TYPE_ACTIVATION}. */
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";

    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_LICENSE = 201;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Asks the licence server to activate the key for the package. The server here refuses every
     * key: the package gets a failed {@link #ACTION_LICENSE_STATUS} broadcast.
     */
    public void activateLicense(String licenseKey, String packageName) {
        Log.i(TAG, "activateLicense for " + packageName + ": refused");
        Intent status = new Intent(ACTION_LICENSE_STATUS);
        status.setPackage(packageName);
        status.putExtra(EXTRA_LICENSE_STATUS, "fail");
        status.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        status.putExtra(EXTRA_LICENSE_RESULT_TYPE, LICENSE_RESULT_TYPE_ACTIVATION);
        context.sendBroadcast(status);
    }
}
