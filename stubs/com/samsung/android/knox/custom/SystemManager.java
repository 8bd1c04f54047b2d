/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.custom.SystemManager): no real
 * device service here; a power off is only logged.
 */
package com.samsung.android.knox.custom;

import android.util.Log;

/**
 * Knox customization of system functions.
 */
public class SystemManager {

    private static final String TAG = "KnoxSystemManager";

    SystemManager() {
    }

    /**
     * Logs the power off that Knox would perform.
     *
     * @return 0, the power off was handed on
     */
    public int powerOff() {
        Log.i(TAG, "powerOff requested");
        return 0;
    }
}
