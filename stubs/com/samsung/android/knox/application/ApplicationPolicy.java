/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.application.ApplicationPolicy): no
 * real device service here; the policy state is kept in memory and the installed apps come from
 * PackageManager.
 */
package com.samsung.android.knox.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.android.knox.AppIdentity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * App management: installed apps, installation mode and allow list, enabled apps and runtime
 * permission states.
 */
public class ApplicationPolicy {

    private static final String TAG = "KnoxApplicationPolicy";

    private final Context context;
    private int applicationInstallationMode = 1;
    private final Set<String> packageNameWhiteList = new LinkedHashSet<>();
    private final Set<String> enabledApplications = new LinkedHashSet<>();
    /** package name -> (permission -> state) */
    private final Map<String, Map<String, Integer>> runtimePermissionStates = new HashMap<>();

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    /**
     * @return the package names of all installed apps
     */
    public String[] getInstalledApplicationsIDList() {
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        String[] names = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            names[i] = apps.get(i).packageName;
        }
        return names;
    }

    public synchronized void setApplicationInstallationMode(int mode) {
        applicationInstallationMode = mode;
    }

    public synchronized void addAppPackageNameToWhiteList(String packageName) {
        packageNameWhiteList.add(packageName);
    }

    public synchronized void setEnableApplication(String packageName) {
        enabledApplications.add(packageName);
    }

    /**
     * Keeps the given state for each permission of the app.
     *
     * @return 0 when kept, -1 when the app is not installed
     */
    public synchronized int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int permState) {
        String packageName = appIdentity.getPackageName();
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "applyRuntimePermissions: " + packageName + " is not installed");
            return -1;
        }
        Map<String, Integer> states = runtimePermissionStates.get(packageName);
        if (states == null) {
            states = new HashMap<>();
            runtimePermissionStates.put(packageName, states);
        }
        for (String permission : permissions) {
            states.put(permission, permState);
        }
        Log.d(TAG, "applyRuntimePermissions " + packageName + " " + permissions + " state " + permState);
        return 0;
    }
}
