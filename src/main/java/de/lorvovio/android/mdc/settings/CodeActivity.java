/*
 * A code-entry screen that opens other screens depending on the code typed in. Unless
 * SKIP_TO_SETTINGS is set, onCreate marks the settings as in foreground. It then registers a
 * permission-restricted receiver for the box status and broadcasts a status request that asks for
 * the passwords. Each status reply stores the admin, admission and discharge passwords and shows
 * online or offline. Pressing Enter or Save runs validateInput, which compares the code with those
 * passwords, or with fixed encoded codes after SharedPrefUtil.enc2, starts the matching activity
 * and finishes. onDestroy clears the foreground flag and unregisters the receiver.
 */
package de.lorvovio.android.mdc.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.knox.EnterpriseDeviceManager;

import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;
import de.lorvovio.android.mdc.SharedPrefUtil;
import de.lorvovio.samsung.SAConstants;
import de.lorvovio.samsung.SAUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CodeActivity extends Activity {
	
	
	/**
	 * Obtained only when the OS-settings code is entered, then kept for later entries.
	 */
	private EnterpriseDeviceManager edm;
	EditText mEditCode;
	TextView connectedView;
	/**
	 * Overwritten by every status reply; a reply without one of these extras leaves that field
	 * null, which validateInput treats as empty.
	 */
	String adminpw, admissionpw, dischargepw;
	
	private static final String STATUS_BOX_ONLINE = "de.lorvovio.action.STATUS_BOX_ONLINE";
	private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
	// the status carries the passwords, so only a sender holding this signature permission is heard
	private static final String PRIVATE_DATA_PERMISSION = "de.lorvovio.permission.PRIVATE_DATA";
	Button refresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With SKIP_TO_SETTINGS the settings screen opens and finish is requested, but onCreate
		// still runs to the end, so the receiver below is registered and onDestroy's unregister
		// has a match.
		if (getIntent().hasExtra("SKIP_TO_SETTINGS")) {
			startActivity(new Intent(this, SUTSettings.class));
			finish();
		} else {
			MobileDeviceController.settingsInForeground = true;				
		}
		
		// Registered before the request goes out so the reply can be received; the permission
		// argument restricts which senders are delivered here.
		registerReceiver(intentReceiver, new IntentFilter(STATUS_BOX_ONLINE), PRIVATE_DATA_PERMISSION, null);
		
		setContentView(R.layout.code_act);
		
		connectedView = findViewById (R.id.connected);
		
		// WITHADMINPW asks for the passwords the receiver then stores; setPackage limits delivery
		// to that package.
		Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
		intent.putExtra("REQUEST_BOX_ONLINE", "");
		intent.putExtra("WITHADMINPW", true);
		intent.setPackage("de.lorvovio.android.mdc");
		sendBroadcast(intent);
		
		mEditCode = this.findViewById(R.id.editText1);	
		mEditCode.setOnKeyListener(new MyConvenientInputListener());
		mEditCode.setTransformationMethod(new PasswordTransformationMethod());;
		
		// Kept only if looking up this app's own package fails.
		String buildInfo = "Liebe Grüße von Alex"; 
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			buildInfo = "SW " + info.versionName;
			// Build.TIME is in milliseconds; the line reads like "SW <versionName>, FW <yyyyMMdd>,
			// BN <build display id>".
			buildInfo += ", FW " + (new SimpleDateFormat("yyyyMMdd")).format(new Date(Build.TIME));
			buildInfo += ", BN " + Build.DISPLAY;
		} catch (PackageManager.NameNotFoundException e) {
		}	
		((TextView) findViewById (R.id.builddate)).setText(buildInfo);
		
		findViewById (R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		         validateInput();
		         }
		 });
		
		refresh = findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stays disabled until the next status arrives and the receiver re-enables it, so
				// repeated clicks do not send requests while one is pending.
				refresh.setEnabled(false);
				Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
				intent.putExtra("REQUEST_BOX_ONLINE", "");
				intent.putExtra("WITHADMINPW", true);
				sendBroadcast(intent);
			}
		});
		
	}
	
	
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isOnline = intent.getBooleanExtra("isBoxOnline", false);
			adminpw = intent.getStringExtra("ADMINPW");
			admissionpw = intent.getStringExtra("ADMISSIONPW");
			dischargepw = intent.getStringExtra("DISCHARGEPW");
			// validateInput reads this color back to set the OFFLINE extra, so red must remain the
			// offline color.
			if (isOnline) {
				connectedView.setText(R.string.success);
				connectedView.setTextColor(Color.GREEN);
			} else {
				connectedView.setText(R.string.failure);
				connectedView.setTextColor(Color.RED);
			}
			if (refresh.getVisibility() != View.VISIBLE) {
				refresh.setVisibility(View.VISIBLE);
			}
			if (!refresh.isEnabled()) {
				refresh.setEnabled(true);
			}
			// A server value replaces the local build line with one that starts with the server
			// name and adds the mdc package version; if that package is not found, only the FW
			// part follows.
			if (intent.hasExtra("server")) {
				String buildInfo = "Server " + intent.getStringExtra("server");
				try {
					PackageManager manager =  getPackageManager();
					PackageInfo info = manager.getPackageInfo(
		                "de.lorvovio.android.mdc", 0);
					buildInfo += ", SW " + info.versionName;
					buildInfo += ", FW " + (new SimpleDateFormat("yyyyMMdd")).format(new Date(Build.TIME));
				} catch (PackageManager.NameNotFoundException e) {
					buildInfo += ", FW " + (new SimpleDateFormat("yyyyMMdd")).format(new Date(Build.TIME));
				}
				((TextView) findViewById (R.id.builddate)).setText(buildInfo);
			}
			
		}
	};	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobileDeviceController.settingsInForeground = false;
		// Pairs with the registerReceiver in onCreate, which runs on both paths.
		unregisterReceiver(intentReceiver);
	}

	/**
	 * Checks the typed code twice: in plain form and after SharedPrefUtil.enc2. The settings check
	 * and the chain below run independently, and the activity finishes after every attempt.
	 */
	void validateInput() {
		// When the status reply gave no value, fixed fallback codes are used for admission and
		// discharge.
		if (TextUtils.isEmpty(admissionpw)) {
			admissionpw = "129834";
		}
		if (TextUtils.isEmpty(dischargepw)) {
			dischargepw = "326598";
		}
		SharedPrefUtil util = new SharedPrefUtil(this);
		String editText = "";
		// If encoding throws, editText stays empty and matches none of the encoded codes below.
		try {
			editText = util.enc2(mEditCode.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean settingsStarted = false;
		// When an admin password is known, only that password opens the settings. The fixed
		// encoded code is checked only while adminpw is empty.
		if (!TextUtils.isEmpty(adminpw)) {
			if (mEditCode.getText().toString().equals(adminpw)) {
				mEditCode.setText("");
				Intent intent = new Intent(CodeActivity.this, SUTSettings.class);
				// True when the last status was shown in red as offline; before any status
				// arrives, the layout's initial color decides.
				intent.putExtra("OFFLINE", connectedView.getCurrentTextColor() == Color.RED);
				startActivity(intent);	
				settingsStarted = true;
			}
		} else if (editText.equals("DXeiu+oVIJxHlFO3g4Llww")) {
			mEditCode.setText("");
			Intent intent = new Intent(CodeActivity.this, SUTSettings.class);
			intent.putExtra("OFFLINE", connectedView.getCurrentTextColor() == Color.RED);
			startActivity(intent);	
			settingsStarted = true;
		}
		
		// Runs even after settings were started; the invalid-code toast appears only when nothing
		// here matched and settingsStarted is false.
		if (editText.equals("pNhQefGJVIIplU2niPmucw")) {
			if (edm == null) {
				edm = EnterpriseDeviceManager.getInstance(this);
			}
			// Settings changes are allowed only on devices that support MDM API 2.0; the OS
			// settings open either way.
			if (SAUtils.isMDMAPISupported(this, edm, SAConstants.MDMVersion.VER_2_0)) {
				edm.getRestrictionPolicy().allowSettingsChanges(true);
			}
			startOSSettings();
			
		} else if (!TextUtils.isEmpty(admissionpw) && mEditCode.getText().toString().equals(admissionpw)) {
			mEditCode.setText("");
			startActivity(new Intent(this, PatientAdmission.class));
		} else if (!TextUtils.isEmpty(dischargepw) && mEditCode.getText().toString().equals(dischargepw)) {
			mEditCode.setText("");
			startActivity(new Intent(this, PatientDischarge.class));
		} else if (editText.equals("Za1fZSu67FtmgN+JaWG9vQ")) {
			mEditCode.setText("");
			startActivity(new Intent(this, HouseMaidService.class));
		} else if (editText.equals("lTh2VhoTAUjM38CmgLgEmg")) {
			mEditCode.setText("");
			Intent intent = new Intent(this, HouseMaidService.class);
			// THON and PICCOLO pick which description list HouseMaidService shows.
			intent.putExtra("THON", true);
			startActivity(intent);
		} else if (editText.equals("yE/TVUn6PiaCenUIrop2WQ")) {
			mEditCode.setText("");
			Intent intent = new Intent(this, HouseMaidService.class);
			intent.putExtra("PICCOLO", true);
			startActivity(intent);
		} else if (!settingsStarted) {
			Toast.makeText(this, R.string.invalidcode, Toast.LENGTH_LONG).show();			
		}
		
		// Because the activity finishes on every attempt, a wrong code also closes this screen.
		finish();
	}
		
	private class MyConvenientInputListener implements View.OnKeyListener {
       @Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
           // Only the ACTION_DOWN of Enter is consumed, so validateInput runs once per key press;
           // other keys return false and reach the EditText.
           if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
               if(keyCode == KeyEvent.KEYCODE_ENTER) {
            	   validateInput();
                   return true;
               }
           }
           return false;
       }
   }
	
	private void startOSSettings() {
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivity(intent);
	}	
	
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}
