/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.custom.CustomDeviceManager): no real
 * device service here; its managers keep their state in memory.
 */
package com.samsung.android.knox.custom;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;

/**
 * Entry point to the Knox customization managers (settings and system).
 */
public class CustomDeviceManager {

    private static CustomDeviceManager instance;

    private SettingsManager settingsManager;
    private SystemManager systemManager;

    private CustomDeviceManager() {
    }

    public static synchronized CustomDeviceManager getInstance() {
        if (instance == null) {
            instance = new CustomDeviceManager();
        }
        return instance;
    }

    public synchronized SettingsManager getSettingsManager() {
        if (settingsManager == null) {
            settingsManager = new SettingsManager();
        }
        return settingsManager;
    }

    public synchronized SystemManager getSystemManager() {
        if (systemManager == null) {
            systemManager = new SystemManager();
        }
        return systemManager;
    }

    /**
     * @return true if the calling app holds the given Knox permission
     */
    public boolean checkEnterprisePermission(String permission) {
        Application app = ActivityThread.currentApplication();
        return app != null && app.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
