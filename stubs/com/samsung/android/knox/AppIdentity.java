/*
 * Stand-in for the Samsung Knox SDK (com.samsung.android.knox.AppIdentity): no real device
 * service here; it only names an app by package and signature for the policies.
 */
package com.samsung.android.knox;

/**
 * An app named by its package and its signing certificate (may be null).
 */
public class AppIdentity {

    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }
}
