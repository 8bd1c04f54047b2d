/*
 * Tests the box-code screen, the installation wizard it leads to and the maintenance screen
 * against StandInServer, whose codes, rooms and online state each test sets. Background work of
 * the screens is queued into waits instead of running. The answer method idles the main looper,
 * drains that queue and idles again, so every server reply and timeout arrives in a fixed order
 * without real time passing. The box's own code and room are compared with the server's, and the
 * shown text, the button states and the colour of the save result reflect that comparison.
 */
package de.lorvovio.android.mdc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorvovio.android.mdc.MaintenanceActivity;
import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;
import de.lorvovio.android.mdc.installationwizard.Overview;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BoxcodeAndWizardTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled through the AsyncTask executor override in setUp; the tasks run only when answer
     * drains the list.
     */
    private final List<Runnable> waits = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.register(app);
        server.setRooms("101", "102");
        ShadowPausedAsyncTask.overrideExecutor(waits::add);
    }

    @After
    public void tearDown() {
        // These flags are static, so resetting them gives each test the same starting state.
        MobileDeviceController.settingsInForeground = false;
        MobileDeviceController.maintenanceActivityInForeground = false;
    }

    /** Lets the server answer, then runs the screen's one-second waits. */
    private void answer() {
        // The first idle delivers the server's answers; taking from the front runs tasks in order
        // and also picks up any task queued while another runs; the last idle delivers the results
        // posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        while (!waits.isEmpty()) {
            waits.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RequestBoxcodeActivity open() {
        RequestBoxcodeActivity a = Robolectric.buildActivity(RequestBoxcodeActivity.class).setup().get();
        answer();
        return a;
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private int changeRoom(RequestBoxcodeActivity a, int position) {
        ((Spinner) a.findViewById(R.id.spinner1)).setSelection(position);
        a.findViewById(R.id.button2).performClick();
        answer();
        // Returns the colour of the save result, green for success and red for failure in the
        // tests below.
        return ((TextView) a.findViewById(R.id.textView7)).getCurrentTextColor();
    }

    @Test
    public void matchingCodesAndRoomChange() {
        server.setBoxcode("B12", "101");
        server.setLocalBoxcode("B12", "101");
        RequestBoxcodeActivity a = open();
        // With box and server agreeing on B12 and 101, only the valid code and the internal room
        // are shown, and the spinner offers both server rooms.
        assertEquals(s(R.string.validcode) + " B12\n" + s(R.string.internalroom) + " 101", text(a, R.id.textView5));
        Spinner rooms = a.findViewById(R.id.spinner1);
        assertEquals(2, rooms.getCount());
        assertEquals("101", rooms.getSelectedItem());
        assertTrue(a.findViewById(R.id.button2).isEnabled());

        // Position 1 is room 102; the save sends SAVE_ROOM_DETAILS with the new room and the
        // unchanged box code.
        assertEquals(Color.GREEN, changeRoom(a, 1));
        assertEquals(s(R.string.setupcomplete), text(a, R.id.textView7));
        Intent saved = server.received("de.lorvovio.action.SAVE_ROOM_DETAILS");
        assertEquals("102", saved.getStringExtra("room"));
        assertEquals("B12", saved.getStringExtra("boxcode"));

        server.setRooms("102");
        // Position 0 is still 101 in the loaded spinner, which the server no longer lists, so the
        // save fails in red.
        assertEquals(Color.RED, changeRoom(a, 0));
        assertEquals(s(R.string.savenotsuccessful), text(a, R.id.textView7));

        // without a room list there is no room to change to
        server.setRooms();
        // An empty room list leaves nothing to choose, so room change stays disabled.
        assertFalse(open().findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void roomChangeWithoutBoxcodeIsIllegal() {
        server.setBoxcode("", "101");
        server.setLocalBoxcode("", "101");
        RequestBoxcodeActivity a = open();
        assertEquals(Color.RED, changeRoom(a, 1));
        assertEquals(s(R.string.illegalboxcode), text(a, R.id.textView7));
    }

    @Test
    public void mismatchRunsInstallationWizardWhichSavesAndClosesMaintenance() {
        server.setBoxcode("B12", "101");
        server.setLocalBoxcode("B7", "102");
        RequestBoxcodeActivity a = open();
        // On a mismatch both pairs are listed, the server's first, and room change is disabled;
        // the first button offers the installation wizard instead.
        assertEquals(s(R.string.nomatch) + "\n" + s(R.string.validcode) + " B12\n" + s(R.string.validroom) + " 101\n"
                + s(R.string.internalcode) + " B7\n" + s(R.string.internalroom) + " 102", text(a, R.id.textView5));
        assertFalse(a.findViewById(R.id.button2).isEnabled());
        Button run = a.findViewById(R.id.button1);
        assertEquals(s(R.string.runinstall), run.getText().toString());
        run.performClick();
        Intent wizard = shadowOf(app).getNextStartedActivity();
        assertEquals(Overview.class.getName(), wizard.getComponent().getClassName());
        assertTrue(a.isFinishing());

        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        // A maintenance screen is opened and tested here so that the wizard's save can be seen
        // closing it.
        maintenance.findViewById(R.id.button2).performClick();
        answer();
        assertEquals(s(R.string.success), text(maintenance, R.id.textView2));
        Overview overview = Robolectric.buildActivity(Overview.class, wizard).setup().get();
        ((EditText) overview.findViewById(R.id.overview_boxcode)).setText(" B12 ");
        ((EditText) overview.findViewById(R.id.overview_room)).setText("102");
        // The box code was entered with surrounding spaces, and the later check shows B12 without
        // them.
        overview.findViewById(R.id.overview_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overview.isFinishing());
        assertTrue(maintenance.isFinishing());

        // box and server now agree
        RequestBoxcodeActivity again = open();
        // Reopening reads the saved pair back: code B12 with room 102.
        assertEquals(s(R.string.validcode) + " B12\n" + s(R.string.internalroom) + " 102", text(again, R.id.textView5));
    }

    @Test
    public void overviewShowsFailedSave() {
        Overview overview = Robolectric.buildActivity(Overview.class).setup().get();
        ((EditText) overview.findViewById(R.id.overview_boxcode)).setText("B12");
        ((EditText) overview.findViewById(R.id.overview_room)).setText("999");
        overview.findViewById(R.id.overview_save).performClick();
        TextView result = overview.findViewById(R.id.overview_result);
        // The progress text shows at once and is replaced only after the looper delivers the
        // save's answer; room 999 makes the save fail in red, and the wizard stays open.
        assertEquals(s(R.string.progress), result.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.savenotsuccessful), result.getText().toString());
        assertEquals(Color.RED, result.getCurrentTextColor());
        assertFalse(overview.isFinishing());
    }

    @Test
    public void noServerAnswerTimesOut() {
        // With the server offline, answer runs the queued waits, so the timeout fires at once,
        // both messages show and room change stays disabled.
        server.setOnline(false);
        RequestBoxcodeActivity a = open();
        assertEquals(s(R.string.connectiontimeout) + "\n" + s(R.string.internalerror), text(a, R.id.textView5));
        assertFalse(a.findViewById(R.id.button2).isEnabled());
    }
}
