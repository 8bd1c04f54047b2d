/*
 * Drives PolicyComplianceActivity through the admin-policy-compliance intent, with or without an
 * admin-extras bundle, and checks what it leaves in the shared preferences named
 * MobileDeviceControllerPref. Every launch goes through comply, which requires the screen to
 * answer RESULT_OK and finish whatever the extras hold. The tests therefore differ only in whether
 * a "server" entry ends up stored.
 */
package de.lorvovio.android.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyComplianceActivityTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MobileDeviceControllerPref", Context.MODE_PRIVATE);

    private PolicyComplianceActivity comply(PersistableBundle extras) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE);
        // A null argument leaves the bundle out of the intent entirely, which is a different case
        // from an empty bundle.
        if (extras != null) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        }
        PolicyComplianceActivity a = Robolectric.buildActivity(PolicyComplianceActivity.class, intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void storesServerFromAdminExtras() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("de.lorvovio.mdc.server", "mdc.example.org");
        comply(extras);
        assertEquals("mdc.example.org", prefs.getString("server", null));
    }

    @Test
    public void withoutServerExtraNothingIsStored() {
        comply(null);
        // Both the missing bundle and the empty one must leave the key absent, not stored as null
        // or empty.
        comply(new PersistableBundle());
        assertFalse(prefs.contains("server"));
    }
}
