/*
 * A two-field form whose save button broadcasts the trimmed inputs and shows a progress text while
 * it waits. The answer arrives asynchronously through saveReceiver, which is registered in
 * onCreate and unregistered in onDestroy, so a response reaches the activity while it exists. A
 * failure leaves the form open for another try.
 */
package de.lorvovio.android.mdc.installationwizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.lorvovio.android.mdc.R;

/**
 * Box set-up screen: boxcode and room are sent to the server with SAVE_ROOM_DETAILS. A saveResult
 * of 1 broadcasts InstallWizardComplete and finishes; any other result shows that saving failed.
 * Back works only when the starter passed ALLOWBACK.
 */
public class Overview extends Activity {

    private static final String INTENT_SAVE_ROOM_DETAILS_RESPONSE = "de.lorvovio.action.SAVE_ROOM_DETAILS_RESPONSE";
    private static final String INTENT_SAVE_ROOM_DETAILS = "de.lorvovio.action.SAVE_ROOM_DETAILS";
    private static final String INTENT_INSTALL_WIZARD_COMPLETE = "de.lorvovio.action.InstallWizardComplete";
    private static final String SAVE_RESULT = "saveResult";

    EditText boxcodeEdit;
    EditText roomEdit;
    Button saveButton;
    TextView resultView;
    ColorStateList resultDefaultColors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overview);
        boxcodeEdit = findViewById(R.id.overview_boxcode);
        roomEdit = findViewById(R.id.overview_room);
        saveButton = findViewById(R.id.overview_save);
        resultView = findViewById(R.id.overview_result);
        // The default colours are kept so that a retry can undo the red failure colour.
        resultDefaultColors = resultView.getTextColors();
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resultView.setTextColor(resultDefaultColors);
                resultView.setText(R.string.progress);
                Intent intent = new Intent(INTENT_SAVE_ROOM_DETAILS);
                // Both values are trimmed, and an empty field is still sent as an empty string.
                intent.putExtra("room", roomEdit.getText().toString().trim());
                intent.putExtra("boxcode", boxcodeEdit.getText().toString().trim());
                Log.d("Overview", "SAVE ROOM DETAILS broadcast sent");
                sendBroadcast(intent);
            }
        });
        // From here until onDestroy, every SAVE_ROOM_DETAILS_RESPONSE broadcast reaches
        // saveReceiver.
        registerReceiver(saveReceiver, new IntentFilter(INTENT_SAVE_ROOM_DETAILS_RESPONSE));
    }

    BroadcastReceiver saveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaulting to 2 means a response without saveResult counts as a failure.
            int saveResult = intent.getIntExtra(SAVE_RESULT, 2);
            if (saveResult == 1) {
                // The completion broadcast is sent before finish, so it goes out even though the
                // screen closes.
                sendBroadcast(new Intent(INTENT_INSTALL_WIZARD_COMPLETE));
                finish();
            } else {
                resultView.setTextColor(Color.RED);
                resultView.setText(R.string.savenotsuccessful);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The extra defaults to false, so without ALLOWBACK the back key does nothing.
        if (getIntent().getBooleanExtra("ALLOWBACK", false)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate. Skipping it would leak the receiver.
        unregisterReceiver(saveReceiver);
        super.onDestroy();
    }
}
