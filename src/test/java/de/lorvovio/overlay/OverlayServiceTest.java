/*
 * Robolectric tests that drive OverlayService only through broadcasts and check the windows it
 * adds to the WindowManager, their texts and images, and the broadcasts it sends back. The helper
 * send posts a broadcast, and idle then acts as the system would. It drains the main looper,
 * destroys the service once it has stopped itself, and creates or restarts it for each start the
 * app queued, repeating until nothing is left. The field service carries the running controller
 * between these steps. Assertions read the topmost window through views and top, and collect
 * reported broadcasts with sent, which also clears the record so that each check sees only newer
 * broadcasts.
 */
package de.lorvovio.overlay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorvovio.android.mdc.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    /**
     * Actions of the broadcasts the service sends back: status reports, dialog answers and the
     * overwrite request from the alarm PIN input. The sent helper filters the recorded broadcasts
     * by one of them.
     */
    private static final String TO_SERVER = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
    private static final String ANSWER = "de.lorvovio.action.INTERACTION_DIALOG_RESPONSE";
    private static final String OVERWRITE = "de.lorvovio.OVERWRITE_LOCATION_ALARM";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the live service. idle sets it on the first start and sets it back to null
     * once the service has stopped itself, which is why tests can assert null after an overlay
     * closes.
     */
    private ServiceController<OverlayService> service;

    @Before
    public void grantOverlayPermission() {
        // Every test starts with the overlay permission granted; the permission test revokes it on
        // its own.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Delivers the broadcast to the manifest receiver, then does the system's part. */
    private void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle();
    }

    /** The system's part: runs the service starts the app asked for, destroys it when it stopped itself. */
    private void idle() {
        // The loop is needed because each step can cause more work. Running the looper may make
        // the service stop itself or queue another start, and a start command may post new looper
        // tasks. The method returns only when the looper is idle, no self-stop is pending and no
        // start is queued.
        while (true) {
            shadowOf(getMainLooper()).idle();
            // A self-stopped service is destroyed here, as the system would do it. The loop then
            // idles the looper again before it looks at starts, so a start queued meanwhile gets a
            // freshly created service.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                continue;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return;
            // The first start creates the service with its intent. Later starts reuse the live
            // instance and only hand it the new intent, as repeated startService calls would.
            // startCommand passes flags 0 and start id 1.
            service = service == null ? Robolectric.buildService(OverlayService.class, started).create()
                    : service.withIntent(started);
            service.startCommand(0, 1);
        }
    }

    private Intent overlay(int type) {
        return new Intent(OverlaySynergy.ACTION_OVERLAY).putExtra(OverlaySynergy.NAME_TYPE, type);
    }

    private List<View> views() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps the views added through addView and drops removed ones, so the list
        // holds the windows currently shown, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The overlay on top (the dimmer lies below the first one). */
    private View top() {
        List<View> views = views();
        // Throws on an empty list, so it may only be called while an overlay is on screen.
        return views.get(views.size() - 1);
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same instant, at point (1,1) inside the view, make a tap that
        // touch listeners see. performClick, used by click, reaches only click listeners.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void click(View v) {
        v.performClick();
        idle();
    }

    /** The button of list or grid row {@code i}. */
    private Button row(int list, int i) {
        View row = ((ViewGroup) top().findViewById(list)).getChildAt(i);
        // Rows of the button grid are plain Buttons, while rows of the option list are layouts
        // that hold their button under option_button.
        return row instanceof Button ? (Button) row : row.findViewById(R.id.option_button);
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The broadcasts of that action sent so far; clears the record. */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found.add(i);
        }
        // Because the record is cleared, a later call sees only broadcasts sent after this one,
        // whatever action it asks for. Tests call sent(ANSWER) just to drop answers they do not
        // check.
        shadowOf(app).clearBroadcastIntents();
        return found;
    }

    private Intent answer() {
        List<Intent> answers = sent(ANSWER);
        // Exactly one answer per user action is expected; a missing or duplicate answer fails the
        // test.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void textOverlayFromBroadcastShowsWithDimmerAndTapReportsRead() {
        send(overlay(OverlaySynergy.TYPE_TEXT).putExtra("text", "Visite um 10 Uhr")
                .putExtra("enlargeSubstring", "10 Uhr:::3.0").putExtra("timeout", 30L));

        // Two windows: the dimmer and the text overlay above it.
        assertEquals(2, views().size());
        Spanned text = (Spanned) ((TextView) top().findViewById(R.id.text_message_body)).getText();
        assertEquals("Visite um 10 Uhr", text.toString());
        // spans[0] is expected at factor 1.4. spans[1] carries the factor after ':::' in
        // enlargeSubstring and starts at offset 10, which is the length of "Visite um " before "10
        // Uhr".
        RelativeSizeSpan[] spans = text.getSpans(0, text.length(), RelativeSizeSpan.class);
        assertEquals(1.4f, spans[0].getSizeChange(), 0f);
        assertEquals(3.0f, spans[1].getSizeChange(), 0f);
        assertEquals(10, text.getSpanStart(spans[1]));

        // Tapping a text overlay that has a timeout closes it, and the service stops itself, so
        // idle destroys it and nulls the field. The service also sends one status broadcast with
        // PERSONAL_MESSAGE_STATUS and read set to 1.
        tap(top().findViewById(R.id.inner_layout_text));
        assertTrue(views().isEmpty());
        assertNull(service);
        assertFalse(OverlayService.isActive());
        List<Intent> status = sent(TO_SERVER);
        assertEquals(1, status.size());
        assertTrue(status.get(0).hasExtra("PERSONAL_MESSAGE_STATUS"));
        assertEquals(1, status.get(0).getIntExtra("read", 0));
    }

    @Test
    public void imageTextImageAndWelcomeShowSuppliedImageOrPlaceholder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 PNG sent as bytes must show decoded at its own width of 7, not be replaced by
        // the placeholder.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        send(overlay(OverlaySynergy.TYPE_IMAGE).putExtra("imageData", png.toByteArray()));
        ImageView image = top().findViewById(R.id.inner_image);
        assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // each new overlay replaces the shown one; blank text is hidden, no image data gives the placeholder
        send(overlay(OverlaySynergy.TYPE_TEXT_IMAGE).putExtra("text", " "));
        assertEquals(2, views().size());
        assertEquals(View.GONE, top().findViewById(R.id.text_message_body).getVisibility());
        ImageView placeholder = top().findViewById(R.id.inner_image);
        // getCreatedFromResId names the drawable resource the placeholder was loaded from.
        assertEquals(R.drawable.medix_care_96px, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

        send(overlay(OverlaySynergy.TYPE_MDC_WELCOME).putExtra("text", "Willkommen")
                .putExtra("enlargeCompleteString", 2f));
        assertEquals(2, views().size());
        Spanned text = (Spanned) ((TextView) top().findViewById(R.id.text_message_body)).getText();
        // enlargeCompleteString covers the whole text, so the span over the 10 characters of
        // "Willkommen" carries the factor 2.
        assertEquals(2f, text.getSpans(0, 10, RelativeSizeSpan.class)[0].getSizeChange(), 0f);

        // without a timeout a tap removes it silently
        tap(top().findViewById(R.id.inner_layout_mdc));
        assertTrue(views().isEmpty());
        assertTrue(sent(TO_SERVER).isEmpty());
    }

    @Test
    public void timeoutRemovesOverlayAndRemoveOverlayBroadcastReportsRead2() {
        send(overlay(OverlaySynergy.TYPE_TEXT).putExtra("text", "Bald").putExtra("timeout", 5L));
        // idleFor advances the looper clock by the 5-second timeout so the delayed removal runs;
        // idle then handles the stop. A timeout, unlike a tap, reports no status.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
        assertTrue(views().isEmpty());
        assertTrue(sent(TO_SERVER).isEmpty());

        send(overlay(OverlaySynergy.TYPE_TEXT).putExtra("text", "Bald").putExtra("timeout", 60L));
        assertEquals(2, views().size());
        // REMOVE_OVERLAY closes an overlay from outside and reports read set to 2, unlike the 1
        // that a tap reports.
        send(new Intent(OverlaySynergy.REMOVE_OVERLAY));
        assertTrue(views().isEmpty());
        List<Intent> status = sent(TO_SERVER);
        assertEquals(1, status.size());
        assertEquals(2, status.get(0).getIntExtra("read", 0));
    }

    @Test
    public void userDialogShowsItsPartsAndAnswersButtonWithUserText() throws Exception {
        // The icon is written as a PNG file in the cache directory and handed over as a file URI.
        // BUTTON_ICONS has one entry fewer than BUTTONS, and null entries mean no icon.
        File icon = new File(app.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send(overlay(OverlaySynergy.TYPE_USER_INTERACTION_DIALOG).putExtra("HEADER", "Menü")
                .putExtra("INTRO", "Guten Tag").putExtra("MAIN_TEXT", "Was möchten Sie essen?")
                .putExtra("MULTI_LINE_USER_TEXT", "Wünsche")
                .putExtra("BUTTONS", new String[] {"android.R.string.ok", "R.string.progress", "Später", "R.string.nope"})
                .putExtra("BUTTON_ICONS", new String[] {null, null, icon.toURI().toString()}));

        assertEquals("Menü", text(R.id.header));
        assertEquals("Guten Tag", text(R.id.intro));
        assertEquals("Was möchten Sie essen?", text(R.id.maintext));
        assertEquals("Wünsche", text(R.id.edittextdesc));
        assertEquals(View.GONE, top().findViewById(R.id.singletext).getVisibility());
        assertEquals(View.GONE, top().findViewById(R.id.optionbuttons).getVisibility());
        assertEquals(View.GONE, top().findViewById(R.id.logo).getVisibility());
        // Of the four button names, only three become buttons. The first two are resource names
        // that resolve to "OK" and "Bitte warten …".
        assertEquals(3, ((ViewGroup) top().findViewById(R.id.buttongrid)).getChildCount());
        assertEquals("OK", row(R.id.buttongrid, 0).getText().toString());
        assertEquals("Bitte warten …", row(R.id.buttongrid, 1).getText().toString());
        // the downloaded icon is drawn left of the label, 40 wide
        Button later = row(R.id.buttongrid, 2);
        // The icon is not set at once, so the test polls up to 100 times with 20 ms pauses, idling
        // the looper each round so that work posted back can reach the button.
        for (int i = 0; i < 100 && later.getCompoundDrawables()[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // The 8 by 8 image is bounded at 40 wide and 30 high.
        assertEquals(new Rect(0, 0, 40, 30), later.getCompoundDrawables()[0].getBounds());

        ((TextView) top().findViewById(R.id.multilinetext)).setText("Ohne Zwiebeln");
        click(row(R.id.buttongrid, 2));
        assertTrue(views().isEmpty());
        Intent answer = answer();
        assertEquals("Später", answer.getStringExtra("BUTTON"));
        assertEquals("Ohne Zwiebeln", answer.getStringExtra("USER_TEXT"));
        assertEquals("USER_DIALOG", answer.getStringExtra("DIALOG_TYPE"));
    }

    @Test
    public void userDialogAnswersOptionNameOrNumberTimeoutAndDismissal() {
        // One intent is reused for four rounds. OPTION_NUMBERS covers only the first option, so
        // "Salat" has no number and its answer leaves OPTION_NUMBER out.
        Intent dialog = overlay(OverlaySynergy.TYPE_USER_INTERACTION_DIALOG).putExtra("SINGLE_LINE_USER_TEXT", "")
                .putExtra("OPTION_BUTTONS", new String[] {"Suppe", "Salat"}).putExtra("OPTION_NUMBERS", new String[] {"S1"})
                .putExtra("OPTION_PRICES", new String[] {"3 €", "4 €"}).putExtra("TIMEOUT", 20);

        // new Intent(dialog) copies the intent, so each round starts from the same extras.
        send(new Intent(dialog));
        // a recycled row drops the icon of the option it showed before
        ListAdapter options = ((ListView) top().findViewById(R.id.optionbuttons)).getAdapter();
        // Row 1 is bound into the view that showed row 0, after an icon was set on it by hand.
        View recycled = options.getView(0, null, null);
        ((ImageView) recycled.findViewById(R.id.option_icon)).setImageResource(R.drawable.medix_care_96px);
        assertNull(((ImageView) options.getView(1, recycled, null).findViewById(R.id.option_icon)).getDrawable());
        assertEquals(View.GONE, top().findViewById(R.id.edittextdesc).getVisibility());
        assertEquals(View.GONE, top().findViewById(R.id.multilinetext).getVisibility());
        View salad = ((ViewGroup) top().findViewById(R.id.optionbuttons)).getChildAt(1);
        assertEquals("4 €", ((TextView) salad.findViewById(R.id.option_price)).getText().toString());
        ((TextView) top().findViewById(R.id.singletext)).setText("Bitte warm");
        // Pressing an option answers with the option's name and BUTTON set to the word
        // OPTION_BUTTON. The text from the single-line field goes along as USER_TEXT.
        click(row(R.id.optionbuttons, 1));
        Intent answer = answer();
        assertEquals("Salat", answer.getStringExtra("OPTION_BUTTON"));
        assertFalse(answer.hasExtra("OPTION_NUMBER"));
        assertEquals("OPTION_BUTTON", answer.getStringExtra("BUTTON"));
        assertEquals("Bitte warm", answer.getStringExtra("USER_TEXT"));

        send(new Intent(dialog));
        click(row(R.id.optionbuttons, 0));
        assertEquals("S1", answer().getStringExtra("OPTION_NUMBER"));

        send(new Intent(dialog));
        // Idling 20 seconds lets TIMEOUT 20 expire. The dialog then closes and answers with BUTTON
        // set to TIMEOUT.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        idle();
        assertTrue(views().isEmpty());
        assertEquals("TIMEOUT", answer().getStringExtra("BUTTON"));

        send(new Intent(dialog));
        // Removing a dialog from outside answers DISMISSED, rather than the read status that plain
        // overlays report.
        send(new Intent(OverlaySynergy.REMOVE_OVERLAY));
        assertEquals("DISMISSED", answer().getStringExtra("BUTTON"));
    }

    @Test
    public void confirmationDialogNamesConfirmedOptionAndBackReturnsToDialog() {
        send(overlay(OverlaySynergy.TYPE_USER_INTERACTION_DIALOG).putExtra("HEADER", "Filme")
                .putExtra("OPTION_BUTTONS", new String[] {"Film", "Serie"})
                .putExtra("OPTION_CONFIRM_DESC", new String[] {"Film kaufen?", "Serie kaufen?"})
                .putExtra("OPTION_CONFIRM_BUTTONS", new String[] {"Zurück", "Kaufen"})
                .putExtra("OPTION_CONFIRM_BUTTON_BACK_INDEX", 0));
        // Choosing an option that has a confirm description keeps the window count at two. The
        // same window switches to the confirmation, with that option's description as main text
        // and the given confirm buttons. The choice is still answered as a USER_DIALOG.
        click(row(R.id.optionbuttons, 1));
        assertEquals(2, views().size());
        assertEquals("Serie kaufen?", text(R.id.maintext));
        assertEquals("Kaufen", row(R.id.buttongrid, 1).getText().toString());
        assertEquals("USER_DIALOG", answer().getStringExtra("DIALOG_TYPE"));

        // With OPTION_CONFIRM_BUTTON_BACK_INDEX at 0, "Zurück" leads back to the first dialog,
        // whose header shows again. The answer names both the confirmed option and the pressed
        // button.
        click(row(R.id.buttongrid, 0));
        assertEquals("Filme", text(R.id.header));
        Intent answer = answer();
        assertEquals("USER_CONFIRMATION_DIALOG", answer.getStringExtra("DIALOG_TYPE"));
        assertEquals("Serie", answer.getStringExtra("OPTION_BUTTON"));
        assertEquals("Zurück", answer.getStringExtra("BUTTON"));

        // without own buttons the confirmation offers Cancel and Buy; the number goes back when there is one
        send(overlay(OverlaySynergy.TYPE_USER_INTERACTION_DIALOG)
                .putExtra("OPTION_BUTTONS", new String[] {"Film"}).putExtra("OPTION_NUMBERS", new String[] {"F1"})
                .putExtra("OPTION_CONFIRM_DESC", new String[] {"Film kaufen?"}));
        click(row(R.id.optionbuttons, 0));
        // Without OPTION_CONFIRM_BUTTONS, the defaults are Cancel at 0 and Buy at 1. sent(ANSWER)
        // drops the option answer so that answer() later sees only the confirmation's answer.
        assertEquals("Cancel", row(R.id.buttongrid, 0).getText().toString());
        sent(ANSWER);
        click(row(R.id.buttongrid, 1));
        assertTrue(views().isEmpty());
        answer = answer();
        assertEquals("F1", answer.getStringExtra("OPTION_NUMBER"));
        assertEquals("USER_CONFIRMATION_DIALOG", answer.getStringExtra("DIALOG_TYPE"));
        assertEquals("Buy", answer.getStringExtra("BUTTON"));

        // a bare confirmation without option names answers with the pressed button alone
        send(overlay(OverlaySynergy.TYPE_USER_CONFIRMATION_DIALOG).putExtra("OPTION_CONFIRM_DESC", new String[] {"Kaufen?"}));
        click(row(R.id.buttongrid, 0));
        answer = answer();
        assertEquals("Cancel", answer.getStringExtra("BUTTON"));
        assertFalse(answer.hasExtra("OPTION_BUTTON"));

        // one without a description opens all the same
        send(overlay(OverlaySynergy.TYPE_USER_CONFIRMATION_DIALOG));
        assertEquals("Cancel", row(R.id.buttongrid, 0).getText().toString());
    }

    @Test
    public void alarmTapOpensPinInputThatOverwritesForStoredPinOrAdminPassword() {
        // The PIN stored under lockscreenPin in MobileDeviceControllerPref is the entry the alarm
        // input accepts; a wrong entry sends nothing.
        app.getSharedPreferences("MobileDeviceControllerPref", Context.MODE_PRIVATE).edit().putInt("lockscreenPin", 4711).commit();
        send(overlay(OverlaySynergy.TYPE_ALARM_IMAGE));
        // Tapping the alarm image swaps it for a PIN input that reuses the text_message_body id;
        // IME_ACTION_DONE submits the entry.
        tap(top().findViewById(R.id.inner_image));
        TextView pin = top().findViewById(R.id.text_message_body);
        pin.setText("1234");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(sent(OVERWRITE).isEmpty());
        pin.setText("4711");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, sent(OVERWRITE).size());

        // With the stored PIN removed, the admin password stored under adminpw becomes the
        // accepted entry.
        app.getSharedPreferences("MobileDeviceControllerPref", Context.MODE_PRIVATE).edit().remove("lockscreenPin")
                .putString("adminpw", "Station7").commit();
        send(overlay(OverlaySynergy.TYPE_ALARM_TEXT).putExtra("text", "Bett verlassen"));
        assertEquals("Bett verlassen", text(R.id.text_message_body));
        tap(top().findViewById(R.id.inner_layout_text));
        pin = top().findViewById(R.id.text_message_body);
        pin.setText("Station8");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(sent(OVERWRITE).isEmpty());
        pin.setText("Station7");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, sent(OVERWRITE).size());
    }

    @Test
    public void nothingShownWithoutOverlayPermissionNorForGenericType() {
        // TYPE_GENERIC adds no window even though the permission is granted.
        send(overlay(OverlaySynergy.TYPE_GENERIC).putExtra("error", "Fehler"));
        assertTrue(views().isEmpty());

        // Without the overlay permission, even a plain text overlay adds no window.
        ShadowSettings.setCanDrawOverlays(false);
        send(overlay(OverlaySynergy.TYPE_TEXT).putExtra("text", "Hallo"));
        assertTrue(views().isEmpty());

        // with the permission, an app targeting API 26 shows it too
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.targetSdkVersion = Build.VERSION_CODES.O;
        send(overlay(OverlaySynergy.TYPE_TEXT).putExtra("text", "Hallo"));
        assertEquals(2, views().size());
    }
}
