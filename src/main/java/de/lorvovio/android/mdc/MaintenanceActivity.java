/*
 * Screen for testing the connection and opening the settings. A test starts a background task that
 * checks a static flag once per second for up to 15 seconds, while a broadcast asks for the box
 * status. A receiver registered in onCreate sets that flag from STATUS_BOX_ONLINE replies and
 * closes the screen when an install wizard or an app install completes.
 * MobileDeviceController.maintenanceActivityInForeground is set in onCreate and cleared in
 * onDestroy, and each pause hands over to an installed homescreen.
 */
package de.lorvovio.android.mdc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.lorvovio.android.mdc.settings.CodeActivity;

/**
 * Allows user to test connectivity and to open the settings.
 */
public class MaintenanceActivity extends Activity {

    /**
     * Action of the request broadcast; the request itself is the REQUEST_BOX_ONLINE extra.
     */
    private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
    /**
     * Action of the status reply; its isBoxOnline extra becomes connected.
     */
    private static final String STATUS_BOX_ONLINE = "de.lorvovio.action.STATUS_BOX_ONLINE";

    /**
     * Number of one-second checks, so a test gives up after about 15 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 15;

    private Button settings;
    private Button conTest;
    /**
     * Package-private because the inner task writes to both text views.
     */
    TextView genericInfo;
    TextView infoView;

    private MaintenanceReceiver receiver;
    /**
     * Static and volatile: the receiver writes it on the main thread and the background poll reads
     * it. Reset to false when a test starts.
     */
    private static volatile boolean connected = false;

    /**
     * Binds the views of the layout and sets the button listeners.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.settings = findViewById(R.id.button1);
        conTest = findViewById(R.id.button2);
        genericInfo = findViewById(R.id.textView3);
        infoView = findViewById(R.id.textView2);
        // Must run after the findViewById calls, since the listeners use settings and conTest.
        setButtonListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy, so the flag is true for the whole life of this activity.
        MobileDeviceController.maintenanceActivityInForeground = true;
        setContentView(R.layout.omstartscreen);
        if(this.receiver == null) {
            this.receiver = new MaintenanceReceiver();
        }
        IntentFilter statusBoxOnline = new IntentFilter(STATUS_BOX_ONLINE);
        statusBoxOnline.addAction("de.lorvovio.action.InstallWizardComplete");
        statusBoxOnline.addAction("de.lorvovio.action.APP_INSTALL_COMPLETE");
        // Unregistered only in onDestroy, so status replies that arrive while the screen is paused
        // still update connected.
        registerReceiver(receiver, statusBoxOnline);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // also ensure to disappear when a homescreen is active
        String homescreen = MobileDeviceController.getInstalledHomescreenPackage(this.getPackageManager());
        if (homescreen != null) {
            try {
                Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(homescreen);
                startActivity(launchIntentForPackage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileDeviceController.maintenanceActivityInForeground = false;
        // The null check together with the reset to null makes unregisterReceiver run at most
        // once.
        if(this.receiver != null) {
            unregisterReceiver(receiver);
            this.receiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

    private void setButtonListener() {

        this.settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSettings();
            }
        });

        conTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // execute() runs onPreExecute at once on this thread, so connected is reset
                // before the request broadcast goes out.
                new ConnectionTestTask().execute();
                Intent msgBoxToServer = new Intent(UNI_BOXTOSERVER_MSG);
                msgBoxToServer.putExtra("REQUEST_BOX_ONLINE", "");
                sendBroadcast(msgBoxToServer);
            }
        });
    }

    /**
     * Launches a screen to change the mdc server prefs.
     */
    void startSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this, CodeActivity.class);
        startActivity(intent);
    }


    /**
     * run starts true and turns false once connected is seen, so onPostExecute reads run == false
     * as success.
     */
    private class ConnectionTestTask extends AsyncTask<Void, Void, Void> {

        private boolean run = true;

        @Override
        protected void onPreExecute() {
            // The receiver registered in onCreate hears the status; each test starts from
            // "not connected".
            connected = false;

            infoView.setTextColor(Color.BLACK);
            infoView.setText(R.string.pending);
            genericInfo.setText("");
        }

        @Override
        protected Void doInBackground(Void... params) {

            // After success, the remaining passes skip the sleep, so the task ends at once.
            // Example: a reply at 3.2 s is seen by the check after the fourth sleep, the other 11
            // passes do nothing, and success shows after about 4 s.
            for (int i = 0; i < CONNECTION_TIMEOUT; i++) {
                if (run) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts one sleep short; the loop goes on counting.
                        e.printStackTrace();
                    }
                    if (connected) {
                        run = false;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void msg) {
            if (!run) {
                infoView.setTextColor(Color.GREEN);
                infoView.setText(R.string.success);
                genericInfo.setText(R.string.waitinfo);
                // On success with an installed homescreen, the MobileDeviceController service is
                // also started with an otherwise empty intent.
                String homescreen = MobileDeviceController.getInstalledHomescreenPackage(MaintenanceActivity.this.getPackageManager());
                if(homescreen != null) {
                    Intent msg2 = new Intent();
                    msg2.setComponent(new ComponentName(MaintenanceActivity.this, MobileDeviceController.class));
                    startService(msg2);
                }
            } else {
                // The text colour stays black as set in onPreExecute.
                infoView.setText(R.string.failure);
            }
        }

    }

    private class MaintenanceReceiver extends BroadcastReceiver {

        private static final String IS_BOX_CONNECTED = "isBoxOnline";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(STATUS_BOX_ONLINE)) {
                // Each reply overwrites the flag, so a false reply arriving before the next
                // one-second check clears an earlier true.
                connected = intent.getBooleanExtra(IS_BOX_CONNECTED, false);

            } else if (intent.getAction().equals("de.lorvovio.action.InstallWizardComplete")) {
                MaintenanceActivity.this.finish();
            } else if (intent.getAction().equals("de.lorvovio.action.APP_INSTALL_COMPLETE")) {
                MaintenanceActivity.this.finish();
            }
        }
    }

}
