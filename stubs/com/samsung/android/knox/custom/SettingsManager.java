/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.custom.SettingsManager): no real
 * device service here; the settings are kept in memory.
 */
package com.samsung.android.knox.custom;

/**
 * Knox customization of device settings.
 */
public class SettingsManager {

    private boolean packageVerifierEnabled = true;

    SettingsManager() {
    }

    public synchronized void setPackageVerifierState(boolean enable) {
        packageVerifierEnabled = enable;
    }
}
