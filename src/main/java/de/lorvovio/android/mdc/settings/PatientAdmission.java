/*
 * Shows the patients of the current room so that one who is not yet on the room can be admitted.
 * On create it registers patientsReceiver, starts a 90-second inactivity timer and broadcasts a
 * GET_ROOM_PATIENTS request to the app's own package, and shows two placeholder rows until the
 * answer arrives. The answer replaces the list with the last six patients after sorting. A login
 * response sends the same request again. Every received broadcast and every send from
 * PatientsAdapter calls resetTimeout, and the activity finishes when the timer runs out or cancel
 * is pressed.
 */
package de.lorvovio.android.mdc.settings;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.lorvovio.android.mdc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PatientAdmission extends ListActivity implements TimeoutActivity {
    private static final String TAG = PatientAdmission.class.getSimpleName();

    /**
     * The Handler is created by a field initializer on the UI thread, so finish runs there.
     * Message code 1 is the only code this class posts or removes.
     */
    private final Timeout timeout = new Timeout();

    private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
    private static final String PATIENT_LOGIN_REQUEST_RESPONSE = "de.lorvovio.action.PATIENT_LOGIN_REQUEST_RESPONSE";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listlayout);
        ((TextView) findViewById(R.id.headertext)).setText(R.string.admission);

        // The receiver is registered before the request is sent, so the response cannot arrive
        // while nothing is listening.
        createIntentFilter();
        resetTimeout();

        // setPackage limits delivery to receivers in the app's own package. The empty
        // GET_ROOM_PATIENTS extra serves as the request marker.
        Intent i=new Intent(UNI_BOXTOSERVER_MSG);
        i.putExtra("GET_ROOM_PATIENTS", "");
        i.putExtra("local", true);
        i.setPackage("de.lorvovio.android.mdc");
        sendBroadcast(i);

        Button cancel = findViewById(R.id.cancelbtn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Drops the pending timeout before leaving, so the handler does not call finish a
                // second time.
                timeout.removeMessages(1);
                finish();
            }
        });
        cancel.setVisibility(View.VISIBLE);

        // placeholder entries shown until the server answers; both count as on the room, so
        // neither can be admitted
        List<Patient> l = new ArrayList<Patient>(2);
        Patient p = new Patient("1234", "Max", "Mustermann", System.currentTimeMillis()
                - TimeUnit.DAYS.toMillis(365 * 36), System.currentTimeMillis(), true);
        l.add(p);
        p = new Patient("7845", "Deine", "Mutter", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(26289),
                System.currentTimeMillis(), true);
        l.add(p);

        setListAdapter(new PatientsAdapter(this, l));
    }

    @Override
    public void resetTimeout() {
        // Removing the message before posting again keeps at most one pending. Each call therefore
        // moves the deadline to 90 s from now instead of leaving an earlier finish queued.
        timeout.removeMessages(1);
        timeout.sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(90));
    }

    private class Timeout extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            finish();
        }
    }

    private BroadcastReceiver patientsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any received broadcast counts as activity and restarts the 90-second timer.
            resetTimeout();
            String action = intent.getAction();

            if (action.equals("de.lorvovio.GET_ROOM_PATIENTS_RESPONSE")) {
                // -1 is the default when the extra is missing and is treated as a server error. A
                // count of 0 gives an empty list and still shows the success toast.
                int patientCount = intent.getIntExtra("patients", -1);
                if (patientCount != -1) {
                    List<Patient> patients = new ArrayList<Patient>(patientCount);
                    for (int i = 0; i < patientCount; i++) {
                        // Each Patient reads its own fields from the intent by index i.
                        patients.add(new Patient(intent, i));
                    }

                    Collections.sort(patients);
                    List<Patient> l;
                    // Keeps the tail of the sorted list. With 10 patients, subList(4, 10) returns
                    // indices 4 to 9.
                    if (patients.size() > 6) {
                        // only the last 6 entries
                        l = patients.subList(patients.size() - 6, patients.size());
                    } else
                        l = patients;

                    PatientsAdapter adapter = new PatientsAdapter(PatientAdmission.this, l);
                    setListAdapter(adapter);
                    
                    Toast.makeText(PatientAdmission.this, R.string.gotdata, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(PatientAdmission.this, R.string.servererror, Toast.LENGTH_LONG).show();
                
            } else if (action.equals(PATIENT_LOGIN_REQUEST_RESPONSE)) {
                // After a login answer the room list is requested again, so the newly admitted
                // patient is shown as on the room.
                Intent i=new Intent(UNI_BOXTOSERVER_MSG);
                i.putExtra("GET_ROOM_PATIENTS", "");
                i.putExtra("local", true);
                i.setPackage("de.lorvovio.android.mdc");
                sendBroadcast(i);
            } else
                Log.d(TAG, "Received unhandled intent with action: "+action);
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in createIntentFilter. Removing message 1 stops the timer
        // from firing after destruction.
        unregisterReceiver(patientsReceiver);
        timeout.removeMessages(1);
    }

    private void createIntentFilter() {
        IntentFilter filter = new IntentFilter("de.lorvovio.GET_ROOM_PATIENTS_RESPONSE");
        filter.addAction(PATIENT_LOGIN_REQUEST_RESPONSE);
        registerReceiver(patientsReceiver, filter);
    }


    @Override
    public TimeoutActivityType getType() {
        // PatientsAdapter reads this to enable only rows not on the room and to send login
        // requests.
        return TimeoutActivityType.ADMISSION;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
