/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.restriction.RestrictionPolicy): no
 * real device service here; the restrictions are kept in memory, everything allowed at first.
 */
package com.samsung.android.knox.restriction;

/**
 * Device restrictions: power off, settings changes, home key, factory reset, USB debugging,
 * camera, OTA upgrade and firmware recovery.
 */
public class RestrictionPolicy {

    private boolean powerOffAllowed = true;
    private boolean settingsChangesAllowed = true;
    private boolean homeKeyEnabled = true;
    private boolean factoryResetAllowed = true;
    private boolean usbDebuggingEnabled = true;
    private boolean cameraEnabled = true;
    private boolean otaUpgradeAllowed = true;
    private boolean firmwareRecoveryAllowed = true;

    public synchronized void allowPowerOff(boolean allow) {
        powerOffAllowed = allow;
    }

    public synchronized boolean isPowerOffAllowed() {
        return powerOffAllowed;
    }

    public synchronized void allowSettingsChanges(boolean allow) {
        settingsChangesAllowed = allow;
    }

    public synchronized void setHomeKeyState(boolean enable) {
        homeKeyEnabled = enable;
    }

    public synchronized void allowFactoryReset(boolean allow) {
        factoryResetAllowed = allow;
    }

    public synchronized void setUsbDebuggingEnabled(boolean enable) {
        usbDebuggingEnabled = enable;
    }

    public synchronized void setCameraState(boolean enable) {
        cameraEnabled = enable;
    }

    public synchronized void allowOTAUpgrade(boolean allow) {
        otaUpgradeAllowed = allow;
    }

    public synchronized void allowFirmwareRecovery(boolean allow) {
        firmwareRecoveryAllowed = allow;
    }
}
