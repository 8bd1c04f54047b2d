package de.lorvovio.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * Receives the Knox licence-status broadcast. A successful activation is stored per licence kind;
 * the KLM licence (KnoxEnterpriseLicenseManager) is kind {@link #LICENCE_KLM}.
 */
public class LicenseReceiver extends BroadcastReceiver {

    private static final String TAG = "LicenseReceiver";

    /** Licence kind of the Knox Enterprise licence (KLM). */
    public static final int LICENCE_KLM = 3;

    private static final String PREFS = "LicenseReceiverPref";
    private static final String KEY_ACTIVATED = "licence_activated_";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS.equals(intent.getAction())) {
            return;
        }
        String status = intent.getStringExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_STATUS);
        int errorCode = intent.getIntExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_ERROR_CODE, -1);
        if ("success".equals(status) && errorCode == KnoxEnterpriseLicenseManager.ERROR_NONE) {
            Log.d(TAG, "KLM licence activated");
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ACTIVATED + LICENCE_KLM, true)
                    .apply();
        } else {
            Log.e(TAG, "KLM licence activation failed: " + status + ", error " + errorCode);
        }
    }

    /**
     * @param kind licence kind, {@link #LICENCE_KLM} for the KLM licence
     * @return true if a licence of this kind was activated successfully before
     */
    public static boolean hasLicenceBeenActivatedBefore(int kind, Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ACTIVATED + kind, false);
    }

    /**
     * Forgets every stored activation, so the licences are activated again.
     */
    public static void clearLicenceActivationStatus(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
