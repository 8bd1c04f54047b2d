/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.kiosk.KioskMode): no real device
 * service here; the kiosk state is kept in memory.
 */
package com.samsung.android.knox.kiosk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kiosk mode: the kiosk home package, blocked hardware keys, multi window and edge screen.
 */
public class KioskMode {

    private boolean kioskModeEnabled = false;
    private String kioskHomePackage;
    /** key code -> allowed */
    private final Map<Integer, Boolean> hardwareKeysAllowed = new HashMap<>();
    private boolean multiWindowModeAllowed = true;
    /** edge screen functions (bit mask) currently blocked */
    private int blockedEdgeFunctions = 0;

    public synchronized void enableKioskMode(String kioskPackage) {
        kioskModeEnabled = true;
        kioskHomePackage = kioskPackage;
    }

    public synchronized void disableKioskMode() {
        kioskModeEnabled = false;
        kioskHomePackage = null;
    }

    public synchronized boolean isKioskModeEnabled() {
        return kioskModeEnabled;
    }

    public synchronized String getKioskHomePackage() {
        return kioskHomePackage;
    }

    public synchronized void allowHardwareKeys(List<Integer> keyCodes, boolean allow) {
        for (Integer keyCode : keyCodes) {
            hardwareKeysAllowed.put(keyCode, allow);
        }
    }

    public synchronized void allowMultiWindowMode(boolean allow) {
        multiWindowModeAllowed = allow;
    }

    public synchronized void allowEdgeScreen(int edgeFunctions, boolean allow) {
        if (allow) {
            blockedEdgeFunctions &= ~edgeFunctions;
        } else {
            blockedEdgeFunctions |= edgeFunctions;
        }
    }
}
