/*
 * Shows a full-screen activity with a random background for a short time. It turns the screen on,
 * shows over and dismisses the keyguard, then finishes itself after a delay taken from the
 * starting intent. The window flags set in onCreate are cleared again in onDestroy.
 */
package de.lorvovio.display;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import de.lorvovio.android.mdc.R;

import java.util.Random;

public class UnlockActivity extends Activity {

	int displayTime;
    Window win;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 


        Intent intent = getIntent();
        // The key matches EXTRA_SCREENON_DISMISS_DISPLAY_TIME; without it, the activity stays for
        // 100 ms.
        displayTime = intent.getIntExtra("de.lorvovio.screenon.RemovalActivityDisplayTime", 100);


        setContentView(R.layout.activity_unlock);

        // Display a random background color
        Random rand = new Random();
        // Each channel is drawn from 0 to 255, the full range Color.rgb accepts.
        findViewById(android.R.id.content).setBackgroundColor(Color.rgb(rand.nextInt(256), rand.nextInt(256), rand.nextInt(256)));

        // Prepare screen-on stuff at runtime (create) - window is ready
        win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Handler() binds to the looper of the main thread that runs onStart. Each onStart posts
        // another finish after displayTime milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, displayTime);
    }


    @Override
    public void onDestroy() {
        // Remove screen-on stuff at runtime (destroy) - window is about to be destroyed
        win = getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onDestroy();
    }
}
