/*
 * Lets the user pick a status from a spinner and sends its number and description to the server as
 * a queued broadcast. The PICCOLO and THON extras choose which description list is shown, while
 * the numbers always come from one array matched by index. Save sends the broadcast, starts a
 * 10-second timer thread and shows a progress dialog. The receiver is registered from onResume
 * until onPause and waits for the save response. A result of 1 shows success, broadcasts TV off
 * and finishes; any other result shows a failure toast.
 */
package de.lorvovio.android.mdc.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import de.lorvovio.android.mdc.R;

public class HouseMaidService extends Activity {

	ProgressDialog dialog;
	/**
	 * Replaced in onCreate; the index of a description here is the index of its number in hmsnrs.
	 */
	String[] hmsnrsdescs = new String[] {};
	int[] hmsnrs = new int[] {};
	/**
	 * Stay at 0 and empty until the spinner reports a selection.
	 */
	int houseMaidStatusNr = 0;
	String houseMaidStatusDesc = "";
	
	private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
	public static final String UNI_SERVERTOBOX_MSG = "de.lorvovio.action.UNI_SERVERTOBOX_MSG";
	private static final String SAVE_HOUSE_MAID_STATUS = "SAVE_HOUSE_MAID_STATUS";
	private static final String SAVE_HOUSE_MAID_STATUS_RESPONSE = "SAVE_HOUSE_MAID_STATUS_RESPONSE";
	
	private static final String TURN_TV_ONOFF = "de.lorvovio.action.TURN_TV_ONOFF";	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean piccolo = getIntent().getBooleanExtra("PICCOLO", false);
		// PICCOLO takes precedence when both extras are set.
		boolean thon = !piccolo && getIntent().getBooleanExtra("THON", false);

		setContentView(R.layout.housemaid);
		
		if (piccolo) {
			hmsnrsdescs = this.getResources().getStringArray(R.array.hmsnrsdescspiccolo);
		} else if (thon) {
			hmsnrsdescs = this.getResources().getStringArray(R.array.thondescs);
		} else {
			hmsnrsdescs = this.getResources().getStringArray(R.array.hmsnrsdescs);
		}
		
		// Every description array must have no more entries than hmsnrs, because selection indexes
		// hmsnrs with the description's index.
		hmsnrs = this.getResources().getIntArray(R.array.hmsnrs);
		Spinner spinner = findViewById(R.id.hmsnrselect);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hmsnrsdescs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListenerStatus());

		 findViewById (R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
			        @Override
					public void onClick(View v) {
			        	// The response and the 10-second timer both cancel the dialog, and
			        	// whichever comes first closes it.
			        	saveHouseMaidStatus(houseMaidStatusNr, houseMaidStatusDesc);
						(new Thread(null, waitHouseMaidSaveResult, "SaveHouseMaidTimer")).start();
						showDialog(1);
			         }
			 });
				
	}

	/**
	 * Called from onResume and paired with the unregister in onPause, so responses are heard only
	 * while the screen is in the foreground.
	 */
	private void createIntentFilter() {
		IntentFilter filter = new IntentFilter(UNI_SERVERTOBOX_MSG);
		registerReceiver(HouseMaidStatusSaveReceiver, filter);
	}
	@Override
	public void onResume() {
		super.onResume();
		// registered here so it is active again after every onPause
		createIntentFilter();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (HouseMaidStatusSaveReceiver != null) {
			unregisterReceiver(HouseMaidStatusSaveReceiver);
		}

	}
	/**
	 * showDialog creates dialog 1 here once and reuses it on later calls. The field copy lets the
	 * receiver and the timer cancel it, and any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			this.dialog = new ProgressDialog(this);
			this.dialog.setTitle(getResources().getString(R.string.progressHouseMaidSaved));
			this.dialog.setMessage(getResources().getString(R.string.progressHouseMaidSavedMsg));
			this.dialog.setIndeterminate(true);
			this.dialog.setCancelable(true);
			dialog = this.dialog;
			break;
		}
		return dialog;
	}
	public class OnItemSelectedListenerStatus implements AdapterView.OnItemSelectedListener {		
 		@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			 houseMaidStatusDesc = parent.getItemAtPosition(pos).toString();
			 // Matches by text, so with duplicate descriptions the last index wins: with
			 // descriptions "A","B","A" and numbers 1,2,3, choosing "A" gives 3.
			 for (int i = 0; i < hmsnrsdescs.length;i++) {
				 if (hmsnrsdescs[i].equals(houseMaidStatusDesc))
					 houseMaidStatusNr = hmsnrs[i]; 
			 }
		 }

		@Override
	public void onNothingSelected(AdapterView arg0) {
			
		}	
}
	BroadcastReceiver HouseMaidStatusSaveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UNI_SERVERTOBOX_MSG.equals(intent.getAction())) {
				if (intent.hasExtra(SAVE_HOUSE_MAID_STATUS_RESPONSE)) {
					// A missing saveResult reads as 0, which falls to the final else and shows the
					// same failure toast as 2.
					int saveResult = intent.getIntExtra("saveResult", 0);
					Log.i("HouseMaidSaveReceiver", "Result of HouseMaid Save: " + saveResult);
					if (dialog != null) {
						dialog.cancel();
					}
					if (saveResult == 2)
						Toast.makeText(context, getResources().getString(R.string.hmsCouldNotBeSaved), Toast.LENGTH_LONG).show();
					else if (saveResult == 1) {
						// On success the TV is told to switch off and the screen closes.
						Toast.makeText(context, getResources().getString(R.string.hmsSaved), Toast.LENGTH_LONG).show();
						Intent tvIntent = new Intent(TURN_TV_ONOFF);
						tvIntent.putExtra("tvOn", false);
						sendBroadcast(tvIntent);
						HouseMaidService.this.finish();
					} else 
						Toast.makeText(context, getResources().getString(R.string.hmsCouldNotBeSaved), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	Runnable waitHouseMaidSaveResult = new Runnable() {

		@Override
		public void run() {
			try {
				// Upper bound of 10000 ms on the wait; an interruption ends the sleep early and
				// the dialog is cancelled at once.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (dialog != null) {
				dialog.cancel();
			}
		}
		
	};
	
	/**
	 * The SAVE_HOUSE_MAID_STATUS extra carries an empty value, and its presence marks the message
	 * type; queueMsg is set to true alongside the status.
	 */
	void saveHouseMaidStatus(int houseMaidStatusNr, String houseMaidStatusDesc) {
		Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
		intent.putExtra(SAVE_HOUSE_MAID_STATUS, "");
		intent.putExtra("queueMsg", true);
		intent.putExtra("houseMaidStatusNr", houseMaidStatusNr);
		intent.putExtra("houseMaidStatusDesc", houseMaidStatusDesc);
		sendBroadcast(intent);
	}	
}
