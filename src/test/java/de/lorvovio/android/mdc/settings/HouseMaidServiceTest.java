/*
 * Checks the HouseMaidService screen under Robolectric: which description array its spinner shows
 * with no extra, a THON extra or a PICCOLO extra, and what happens when a status is saved. Each
 * test opens the activity through open, picks a spinner position and presses save through save,
 * then reads the SAVE_HOUSE_MAID_STATUS intent back from the server. It also checks the latest
 * toast and whether the screen is finishing. setUp registers a fresh server for every test, so
 * numbers given to setHouseMaidStatusNumbers hold only inside that test.
 */
package de.lorvovio.android.mdc.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import de.lorvovio.android.mdc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HouseMaidServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.register(app);
    }

    /**
     * The extra name, when given, is sent as a boolean true extra, and null sends a plain intent.
     * setup() runs the activity through create, start and resume, so its views exist on return.
     */
    private HouseMaidService open(String extra) {
        Intent intent = new Intent(app, HouseMaidService.class);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        return Robolectric.buildActivity(HouseMaidService.class, intent).setup().get();
    }

    /** Chooses the description at this position and saves it. */
    private Intent save(HouseMaidService h, int position) {
        ((Spinner) h.findViewById(R.id.hmsnrselect)).setSelection(position);
        // The first idle lets the spinner's selection callback run before the click. The second
        // lets the work posted by the click run before the server is read.
        shadowOf(Looper.getMainLooper()).idle();
        h.findViewById(R.id.ButtonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return server.received("SAVE_HOUSE_MAID_STATUS");
    }

    /**
     * Reads the spinner's items in adapter order, so the result can be compared element by element
     * with a string array resource.
     */
    private String[] shown(HouseMaidService h) {
        Spinner spinner = h.findViewById(R.id.hmsnrselect);
        String[] items = new String[spinner.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) spinner.getItemAtPosition(i);
        }
        return items;
    }

    @Test
    public void threeDescriptionSets() {
        assertArrayEquals(app.getResources().getStringArray(R.array.hmsnrsdescs), shown(open(null)));
        assertArrayEquals(app.getResources().getStringArray(R.array.thondescs), shown(open("THON")));
        assertArrayEquals(app.getResources().getStringArray(R.array.hmsnrsdescspiccolo), shown(open("PICCOLO")));
    }

    @Test
    public void savedStatusTurnsTvOffAndFinishes() {
        HouseMaidService h = open("THON");
        Intent sent = save(h, 2);
        // Position 2 arrives as status number 3, so the number sent is the spinner position plus
        // one, while the description is the array entry at the position itself.
        assertEquals(3, sent.getIntExtra("houseMaidStatusNr", 0));
        assertEquals(app.getResources().getStringArray(R.array.thondescs)[2], sent.getStringExtra("houseMaidStatusDesc"));
        assertEquals(app.getString(R.string.hmsSaved), ShadowToast.getTextOfLatestToast());
        // findFirst().get() throws if no TURN_TV_ONOFF broadcast was sent, so the test fails there
        // rather than at the tvOn check.
        Intent tv = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "de.lorvovio.action.TURN_TV_ONOFF".equals(i.getAction())).findFirst().get();
        assertFalse(tv.getBooleanExtra("tvOn", true));
        assertTrue(h.isFinishing());
    }

    @Test
    public void refusedStatusShowsToast() {
        // With only 1, 2 and 3 set on the server, position 5 is sent as number 6. The screen then
        // shows the could-not-be-saved toast and stays open instead of finishing.
        server.setHouseMaidStatusNumbers(1, 2, 3);
        HouseMaidService h = open(null);
        assertEquals(6, save(h, 5).getIntExtra("houseMaidStatusNr", 0));
        assertEquals(app.getString(R.string.hmsCouldNotBeSaved), ShadowToast.getTextOfLatestToast());
        assertFalse(h.isFinishing());
    }
}
