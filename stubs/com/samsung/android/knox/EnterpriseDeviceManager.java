/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.EnterpriseDeviceManager). The real
 * class talks to Samsung's enterprise device service, which does not exist here: this one keeps the
 * policy state in memory, one manager per application context.
 */
package com.samsung.android.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.remotecontrol.RemoteInjection;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point to the Knox policies. The Knox API level is read from the system property
 * {@code knox.apiLevel} (0 when unset, as on a device without Knox).
 */
public class EnterpriseDeviceManager {

    private static final Map<Context, EnterpriseDeviceManager> INSTANCES = new WeakHashMap<>();

    private final Context context;
    private ApplicationPolicy applicationPolicy;
    private RestrictionPolicy restrictionPolicy;
    private PasswordPolicy passwordPolicy;
    private KioskMode kioskMode;
    private RemoteInjection remoteInjection;
    private boolean adminRemovable = true;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    /**
     * One manager per application context, so the policy state lasts as the device's would.
     */
    public static EnterpriseDeviceManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            EnterpriseDeviceManager edm = INSTANCES.get(app);
            if (edm == null) {
                edm = new EnterpriseDeviceManager(app);
                INSTANCES.put(app, edm);
            }
            return edm;
        }
    }

    /**
     * @return the Knox API level from the system property {@code knox.apiLevel}, 0 when unset
     */
    public static int getAPILevel() {
        return Integer.getInteger("knox.apiLevel", 0);
    }

    /**
     * Asks DevicePolicyManager whether the given admin is active.
     */
    public boolean isAdminActive(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(admin);
    }

    public void setAdminRemovable(boolean removable) {
        adminRemovable = removable;
    }

    public synchronized ApplicationPolicy getApplicationPolicy() {
        if (applicationPolicy == null) {
            applicationPolicy = new ApplicationPolicy(context);
        }
        return applicationPolicy;
    }

    public synchronized RestrictionPolicy getRestrictionPolicy() {
        if (restrictionPolicy == null) {
            restrictionPolicy = new RestrictionPolicy();
        }
        return restrictionPolicy;
    }

    public synchronized PasswordPolicy getPasswordPolicy() {
        if (passwordPolicy == null) {
            passwordPolicy = new PasswordPolicy();
        }
        return passwordPolicy;
    }

    public synchronized KioskMode getKioskMode() {
        if (kioskMode == null) {
            kioskMode = new KioskMode();
        }
        return kioskMode;
    }

    public synchronized RemoteInjection getRemoteInjection() {
        if (remoteInjection == null) {
            remoteInjection = new RemoteInjection();
        }
        return remoteInjection;
    }
}
