/*
 * Exercises PatientAdmission and PatientDischarge against the server filled in setUp: eight cases
 * in 101 started one to eight days back, plus one case in 102 that neither list shows. Admission
 * first shows placeholder rows and, once the main looper idles, six cases. Admitting a case sends
 * PATIENT_LOGIN_REQUEST. Discharge sends PATIENT_LOGOUT, with the typed reason as locationChange.
 * Discharge tests call admitLatest first, because the server takes the patient off the room on
 * each logout.
 */
package de.lorvovio.android.mdc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.lorvovio.android.mdc.R;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PatientScreensTest {

    /**
     * One day in milliseconds, used to backdate each case's start time.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.register(app);
        server.setBoxcode("B12", "101");
        // case i began i days ago, so case 1 is the latest and case 8 the oldest
        for (int i = 8; i >= 1; i--) {
            // Case i starts i days before now, so C3 began three days back and C8 eight days back.
            server.addPatient("101", "C" + i, "Vorname" + i, "Name" + i, 0, System.currentTimeMillis() - i * DAY);
        }
        // This case sits under 102, and the counts of 6 and 8 below show that no list includes it.
        server.addPatient("102", "X1", "Anderer", "Raum", 0, System.currentTimeMillis());
    }

    private View row(ListActivity a, int position) {
        // Each call builds a fresh row view from the adapter, so button states reflect the
        // adapter's current data rather than an earlier view.
        return a.getListAdapter().getView(position, null, a.getListView());
    }

    private String info(ListActivity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.admissionpatientinfo)).getText().toString();
    }

    @Test
    public void admissionShowsLastSixAndAdmitsPatient() {
        PatientAdmission a = Robolectric.buildActivity(PatientAdmission.class).create().get();
        // Before the main looper idles, the list holds two placeholder rows, and both have their
        // admit buttons disabled.
        assertEquals(2, a.getListAdapter().getCount());
        assertTrue(info(a, 0).contains("Mustermann"));
        // no placeholder can be admitted
        assertFalse(row(a, 0).findViewById(R.id.admissionbtn).isEnabled());
        assertFalse(row(a, 1).findViewById(R.id.admissionbtn).isEnabled());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, a.getListAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            // Row i shows case C(6-i): row 0 is C6 and row 5 is C1, the latest. The trailing space
            // in the prefix stops a longer case number from matching.
            assertTrue(info(a, i), info(a, i).startsWith("FallNr: C" + (6 - i) + " "));
        }
        View admit = row(a, 5).findViewById(R.id.admissionbtn);
        assertTrue(admit.isEnabled());
        // Clicking row 5 admits C1, and the login request carries its case number as urid along
        // with FIDONLY set to true.
        admit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = server.received("de.lorvovio.action.PATIENT_LOGIN_REQUEST");
        assertEquals("C1", login.getStringExtra("urid"));
        assertTrue(login.getBooleanExtra("FIDONLY", false));
        // After admission only the admitted row's button is disabled, while row 4 can still be
        // admitted.
        assertFalse(row(a, 5).findViewById(R.id.admissionbtn).isEnabled());
        assertTrue(row(a, 4).findViewById(R.id.admissionbtn).isEnabled());
    }

    @Test
    public void admissionFinishesAfter90sWithoutAnswer() {
        // With the server offline no answer arrives. The screen is still open at 89 seconds and
        // finishing one second later, so the limit is exactly 90 seconds.
        server.setOnline(false);
        PatientAdmission a = Robolectric.buildActivity(PatientAdmission.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    private PatientDischarge discharge() {
        PatientDischarge d = Robolectric.buildActivity(PatientDischarge.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The move-reason description becomes visible once the loaded data is shown, so returning
        // here means the list is filled.
        assertEquals(View.VISIBLE, d.findViewById(R.id.describemovereason).getVisibility());
        return d;
    }

    /** Admits C1, the latest case, through the admission screen. */
    private void admitLatest() {
        PatientAdmission a = Robolectric.buildActivity(PatientAdmission.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        row(a, 5).findViewById(R.id.admissionbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dischargeWithAndWithoutReasonByButtonAndImeDone() {
        admitLatest();
        PatientDischarge d = discharge();
        // Discharge lists all eight cases of 101. Only row 7, the admitted C1, has an enabled
        // button and a visible reason field.
        assertEquals(8, d.getListAdapter().getCount());
        assertFalse(row(d, 0).findViewById(R.id.admissionbtn).isEnabled());
        View onRoom = row(d, 7);
        EditText reason = onRoom.findViewById(R.id.movereason);
        assertEquals(View.VISIBLE, reason.getVisibility());
        reason.setText("Station 3");
        onRoom.findViewById(R.id.admissionbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent logout = server.received("de.lorvovio.action.PATIENT_LOGOUT");
        // The typed reason travels as locationChange, and informWithADTA08 is set to true on the
        // logout.
        assertEquals("Station 3", logout.getStringExtra("locationChange"));
        assertTrue(logout.getBooleanExtra("informWithADTA08", false));
        // the server took the patient off the room
        assertFalse(row(discharge(), 7).findViewById(R.id.admissionbtn).isEnabled());

        admitLatest();
        row(discharge(), 7).findViewById(R.id.admissionbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing discharge with the reason field left empty sends no locationChange extra.
        assertNull(server.received("de.lorvovio.action.PATIENT_LOGOUT").getStringExtra("locationChange"));

        admitLatest();
        EditText ime = row(discharge(), 7).findViewById(R.id.movereason);
        ime.setText("Intensiv");
        // The IME done action on the reason field sends the logout just as the button does.
        ime.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Intensiv", server.received("de.lorvovio.action.PATIENT_LOGOUT").getStringExtra("locationChange"));
    }
}
