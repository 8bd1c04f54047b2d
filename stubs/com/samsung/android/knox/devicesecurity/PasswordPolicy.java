/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.devicesecurity.PasswordPolicy): no
 * real device service here; a reboot is only logged.
 */
package com.samsung.android.knox.devicesecurity;

import android.util.Log;

/**
 * Password policy; the app uses it for its reboot.
 */
public class PasswordPolicy {

    private static final String TAG = "KnoxPasswordPolicy";

    /**
     * Logs the device reboot that Knox would perform.
     */
    public void reboot(String reason) {
        Log.i(TAG, "reboot requested, reason: " + reason);
    }
}
