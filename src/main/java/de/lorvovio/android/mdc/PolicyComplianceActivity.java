/*
 * Takes the server value from the provisioning admin extras bundle of the launching intent, shows
 * it in a toast, and stores it under "server" in the MobileDeviceController preferences through
 * SharedPrefUtil. It always finishes with RESULT_OK and hands back its own launch intent, whether
 * or not a server was found.
 */
package de.lorvovio.android.mdc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * Reads the server passed in the provisioning admin extras, stores it in the preferences
 * and finishes with {@link Activity#RESULT_OK}.
 */
public class PolicyComplianceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The admin extras bundle may be null.
        Intent intent = getIntent();
        PersistableBundle extraBundle = intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        String server = null;

        if(extraBundle != null) {
            server = extraBundle.getString("de.lorvovio.mdc.server");
        }

        // Covers a missing bundle, a missing key and an empty string alike, so in each of these
        // cases the stored server stays unchanged.
        if(!TextUtils.isEmpty(server)) {

            Log.d("PolicyCompliance", "server extra is: " + server);

            Toast.makeText(this, "Server: " + server,
                    Toast.LENGTH_LONG).show();

            SharedPreferences prefs = getSharedPreferences(MobileDeviceController.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();

            SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(this);
            sharedPrefUtil.putString(e, "server", server);

            // commit writes synchronously, so the value is stored before the result is returned.
            e.commit();

        }

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
