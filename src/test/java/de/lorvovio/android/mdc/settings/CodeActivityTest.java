/*
 * Tests the code-entry screen that guards the settings and patient screens. On opening it asks the
 * server whether the box is online, requesting the admin password too, and shows the result. It
 * then matches the typed code against the admin, admission and discharge passwords. A match starts
 * SUTSettings, PatientAdmission or PatientDischarge and closes the screen; a miss shows a toast
 * and closes it as well. Fixed default admission and discharge codes apply until the server sends
 * its own, and settings reached while the box is offline carry OFFLINE true.
 */
package de.lorvovio.android.mdc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CodeActivityTest {

    private static final String PRIVATE_DATA = "de.lorvovio.permission.PRIVATE_DATA";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.register(app);
        // This server name shows up in the build line checked below.
        server.setServer("mdc.klinik.example");
        // the server's app holds the permission that the status's sender needs
        shadowOf(app).grantPermissions(PRIVATE_DATA);
    }

    @After
    public void tearDown() {
        MobileDeviceController.settingsInForeground = false;
    }

    private CodeActivity open() {
        CodeActivity a = Robolectric.buildActivity(CodeActivity.class).setup().get();
        // Idling delivers the server's online status before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Opens the screen, enters the code and returns the class of the screen it started, or null. */
    private String enter(String code) {
        CodeActivity a = open();
        ((EditText) a.findViewById(R.id.editText1)).setText(code);
        a.findViewById(R.id.ButtonSave).performClick();
        // The screen finishes after every save, whether or not the code matched.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call to enter sees only the screen
        // its own code started.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void serverAdminPasswordOpensSettings() {
        server.setPasswords("4711", null, null);
        CodeActivity a = open();
        TextView connected = a.findViewById(R.id.connected);
        assertEquals(app.getString(R.string.success), connected.getText().toString());
        assertEquals(Color.GREEN, connected.getCurrentTextColor());
        // The build line starts with the server name and the software version; the firmware part
        // after it is not checked.
        assertTrue(((TextView) a.findViewById(R.id.builddate)).getText().toString()
                .startsWith("Server mdc.klinik.example, SW 1.0, FW "));
        // The online request asks for the admin password along with the status.
        assertTrue(server.received("REQUEST_BOX_ONLINE").getBooleanExtra("WITHADMINPW", false));
        // the passwords are taken only from a sender holding the signature permission
        String permission = null;
        // Looks up the permission that the receiver for STATUS_BOX_ONLINE was registered with.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("de.lorvovio.action.STATUS_BOX_ONLINE")) {
                permission = w.broadcastPermission;
            }
        }
        assertEquals(PRIVATE_DATA, permission);

        EditText code = a.findViewById(R.id.editText1);
        code.setText("4711");
        // Pressing Enter in the field saves just like the button; the admin password opens
        // SUTSettings with OFFLINE false and shows no toast.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SUTSettings.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("OFFLINE", true));
        assertTrue(a.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void admissionAndDischargePasswordsFromServer() {
        server.setPasswords("4711", "5555", "6666");
        // Codes sent by the server replace the defaults: 5555 opens admission and 6666 opens
        // discharge.
        assertEquals(PatientAdmission.class.getName(), enter("5555"));
        assertEquals(PatientDischarge.class.getName(), enter("6666"));
        // the defaults no longer open anything once the server sent its own
        assertNull(enter("129834"));
        assertEquals(app.getString(R.string.invalidcode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultPasswordsWhenServerSendsNone() {
        // With no codes from the server the defaults apply, 129834 for admission and 326598 for
        // discharge, and they still work when the server does not answer at all.
        assertEquals(PatientAdmission.class.getName(), enter("129834"));
        assertEquals(PatientDischarge.class.getName(), enter("326598"));
        server.setOnline(false);
        assertEquals(PatientAdmission.class.getName(), enter("129834"));
    }

    @Test
    public void wrongAndEmptyCodeShowToast() {
        server.setPasswords("4711", null, null);
        assertNull(enter("1234"));
        assertEquals(app.getString(R.string.invalidcode), ShadowToast.getTextOfLatestToast());
        // Cleared so that the second check cannot pass on the first toast.
        ShadowToast.reset();
        assertNull(enter(""));
        assertEquals(app.getString(R.string.invalidcode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipToSettings() throws Exception {
        // the homescreen, another app, may start it
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, CodeActivity.class), 0).exported);
        // SKIP_TO_SETTINGS opens SUTSettings at once without asking for a code and leaves
        // settingsInForeground false.
        Intent intent = new Intent(app, CodeActivity.class).putExtra("SKIP_TO_SETTINGS", true);
        CodeActivity a = Robolectric.buildActivity(CodeActivity.class, intent).setup().get();
        assertEquals(SUTSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(MobileDeviceController.settingsInForeground);
    }

    @Test
    public void offlineColourRefreshAndOfflineSettings() {
        server.setPasswords("4711", null, null);
        server.setBoxOnline(false);
        CodeActivity a = open();
        TextView connected = a.findViewById(R.id.connected);
        assertEquals(app.getString(R.string.failure), connected.getText().toString());
        // A box reported offline shows the failure text in red.
        assertEquals(Color.RED, connected.getCurrentTextColor());

        server.setBoxOnline(true);
        a.findViewById(R.id.refresh).performClick();
        // The refresh button is disabled while its request is pending and enabled again once the
        // answer is delivered, which here turns the status green.
        assertFalse(a.findViewById(R.id.refresh).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.refresh).isEnabled());
        assertEquals(Color.GREEN, connected.getCurrentTextColor());

        server.setBoxOnline(false);
        a.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.editText1)).setText("4711");
        a.findViewById(R.id.ButtonSave).performClick();
        // After a refresh that reports offline, the admin code still opens settings, now flagged
        // OFFLINE.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("OFFLINE", false));
    }
}
