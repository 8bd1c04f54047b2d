/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.remotecontrol.RemoteInjection): no
 * real device service here; an injected key event is only logged.
 */
package com.samsung.android.knox.remotecontrol;

import android.util.Log;
import android.view.KeyEvent;

/**
 * Remote input injection.
 */
public class RemoteInjection {

    private static final String TAG = "KnoxRemoteInjection";

    /**
     * Logs the key event that Knox would inject into the device.
     */
    public void injectKeyEvent(KeyEvent event, boolean sync) {
        Log.i(TAG, "injectKeyEvent " + event + " sync " + sync);
    }
}
