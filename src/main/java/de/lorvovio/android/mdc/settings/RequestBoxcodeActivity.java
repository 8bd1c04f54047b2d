/*
 * Requests a boxcode by broadcast, waits for replies from an internal source and from the server,
 * compares the two and shows them, and lets the user send a room change. onCreate registers
 * codeReceiver, starts a BoxcodeWaiter and broadcasts the request. The receiver stores each reply
 * in the static resultMap and flags through setBoxcodeResult. The waiter polls those flags once a
 * second for up to ten seconds, then builds the info text in postExecute. A room change runs the
 * same way, but the waiter polls roomDetailsResponse, and every flag is reset before each request.
 */
package de.lorvovio.android.mdc.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;
import de.lorvovio.android.mdc.installationwizard.Overview;

import java.util.HashMap;
import java.util.Map;

public class RequestBoxcodeActivity extends Activity {
	
	private static final String INTERNAL = "internal";
	private static final String SERVER = "server";
	private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
	private static final String RESPONSE_BOXCODE = "de.lorvovio.action.RESPONSE_BOXCODE";
	private static final String INTENT_SAVE_ROOM_DETAILS_RESPONSE = "de.lorvovio.action.SAVE_ROOM_DETAILS_RESPONSE";
	private static final String INTENT_SAVE_ROOM_DETAILS = "de.lorvovio.action.SAVE_ROOM_DETAILS";
	private static final String SAVE_RESULT = "saveResult";
	private static final int CONNECTION_TIMEOUT = 10;
	
	TextView infoText;
	Button button;
	Button btnRoomChange;
	Spinner roomSpinner;
	TextView roomChangeResultView;
	/**
	 * Replies keyed by SERVER or INTERNAL, each in the form "boxcode_room"; postExecute swaps in a
	 * fresh map after every display.
	 */
	static Map<String, String> resultMap = new HashMap<String, String>(2);
	/**
	 * Set by postExecute; while true, the main button opens the installation wizard instead of
	 * asking again.
	 */
	static boolean runWizard = false;
	static boolean receivedInternal = false;
	static boolean receivedServer = false;
	/**
	 * -1 means no save reply has arrived yet; the waiter and checkResultCode both rely on this
	 * value.
	 */
	static int roomDetailsResponse = -1;
	/**
	 * Room list taken only from the server's reply and used to fill the spinner.
	 */
	static String[] rooms;
	/**
	 * Boxcode chosen by postExecute and sent along with a room change.
	 */
	String boxcode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.requestboxcode);
		infoText = findViewById(R.id.textView5);
		button = findViewById(R.id.button1);
		roomSpinner = findViewById(R.id.spinner1);
		btnRoomChange = findViewById(R.id.button2);
		roomChangeResultView = findViewById(R.id.textView7);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flags are cleared before the waiter starts, so that replies to an earlier
				// request cannot end the new wait at once.
				if(!runWizard){
					runWizard = false;
					receivedInternal = false;
					receivedServer = false;
					roomDetailsResponse = -1;
					// Starting the waiter before the broadcast is harmless because it checks the
					// flags only after each one-second sleep.
					new BoxcodeWaiter(true).execute();
					Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
					intent.putExtra("REQUEST_BOXCODE", true);
					intent.putExtra("roomNrs", true);
					sendBroadcast(intent);
				}
				else{
					Intent overView = new Intent(RequestBoxcodeActivity.this, Overview.class);
					overView.putExtra("ALLOWBACK", true);
					startActivity(overView);
					finish();
				}				
			}
		});
		btnRoomChange.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runWizard = false;
				receivedInternal = false;
				receivedServer = false;
				roomDetailsResponse = -1;
				// false makes the waiter wait for roomDetailsResponse instead of the two boxcode
				// replies.
				new BoxcodeWaiter(false).execute();
				Intent intent = new Intent(INTENT_SAVE_ROOM_DETAILS);
		        intent.putExtra("room", roomSpinner.getSelectedItem().toString().trim());
		        intent.putExtra("boxcode", boxcode);
		        Log.d("ALEX","SUTSETTINGS SAVE ROOM DETAILS broadcast sent");
		        sendBroadcast(intent);
			}
		});
		IntentFilter intentFilter = new IntentFilter(RESPONSE_BOXCODE);
		intentFilter.addAction(INTENT_SAVE_ROOM_DETAILS_RESPONSE);
		// Registered before the first request is broadcast so that no reply is missed; onDestroy
		// unregisters it.
		registerReceiver(codeReceiver, intentFilter);
		new BoxcodeWaiter(true).execute();
		Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
		intent.putExtra("REQUEST_BOXCODE", true);
		intent.putExtra("roomNrs", true);
		sendBroadcast(intent);
	}
	
	BroadcastReceiver codeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(RESPONSE_BOXCODE)){
				String boxCode = intent.getStringExtra("boxcode");
            	String roomNumber = intent.getStringExtra("roomNumber");
            	// A null room is turned into "" so that the isEmpty check below can decide whether
            	// to append it.
            	if(roomNumber == null || roomNumber.isEmpty()){
            		roomNumber = "";
            	}
                boolean fromServer = intent.getBooleanExtra("fromServer", false);
                // A server reply without a boxcode becomes "", which postExecute shows as unset;
                // an internal reply without a boxcode or room stays null and is shown as an
                // internal error.
                if (fromServer && boxCode == null) {
                	boxCode = "";
                }
                if(!roomNumber.isEmpty()){
                	// Example: boxcode "A1" with room "12" is stored as "A1_12", and a null
                	// boxcode with room "12" becomes "_12".
                	boxCode = (boxCode == null ? "" : boxCode) + "_" + roomNumber;
                }
                setBoxcodeResult(boxCode, fromServer);
                if (fromServer) {
                	// save room nrs
                	rooms = intent.getStringArrayExtra("roomNrs");
                }
			}
			else if (intent.getAction().equals(INTENT_SAVE_ROOM_DETAILS_RESPONSE)){
				// Without the extra, the code falls back to 2, which checkResultCode shows as a
				// failed save.
				roomDetailsResponse = intent.getIntExtra(SAVE_RESULT, 2);
			}
		}
	};
	
	/**
	 * Shared waiting logic: it disables both buttons, polls in the background, then re-enables
	 * them and hands the outcome to the right display.
	 */
	private abstract class ResultWaitingTask extends AsyncTask<Void, Integer, Void>{
		
		private boolean boxcodeRequest = true;
		
		public ResultWaitingTask(boolean boxcodeRequest) {
			this.boxcodeRequest=boxcodeRequest;
		}
		
		public boolean isBoxcodeRequest(){
			return boxcodeRequest;
		}
		
		@Override
		protected void onPreExecute() {
			button.setEnabled(false);
			btnRoomChange.setEnabled(false);
			btnRoomChange.setText(getString(R.string.progress));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Up to CONNECTION_TIMEOUT polls one second apart, about ten seconds in all; an
			// interrupt is only logged and the loop goes on.
			for (int i = 0; i < CONNECTION_TIMEOUT; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A boxcode request ends early only after both the internal and the server reply
				// have arrived.
				if ((boxcodeRequest && receivedInternal && receivedServer) || (!boxcodeRequest && roomDetailsResponse != -1)) {
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			button.setEnabled(true);
			btnRoomChange.setEnabled(true);
			btnRoomChange.setText(getString(R.string.roomnumberchange));
			if(boxcodeRequest){
				postExecute();
			}
			else{
				// 1 is success; every other code, including -1 for a timeout, goes through
				// checkResultCode to pick an error message.
				if (roomDetailsResponse == 1) {
					roomChangeResultView.setTextColor(Color.GREEN);
					roomChangeResultView.setText(R.string.setupcomplete);
				}
				else {
				String roomChangeResult = checkResultCode(roomDetailsResponse);
				roomChangeResultView.setTextColor(Color.RED);
				roomChangeResultView.setText(roomChangeResult);
				} 
			}
		}
		
		protected abstract void postExecute();
		
	}

	class BoxcodeWaiter extends ResultWaitingTask {

		public BoxcodeWaiter(boolean boxcodeRequest) {
			super(boxcodeRequest);
		}
		
		@Override
		protected void postExecute() {			
			runWizard = RequestBoxcodeActivity.checkWizardCondition();
			if(runWizard){
				button.setText(R.string.runinstall);
			}
			String infoTextToShow;
			String roomToSet = "";
			int size = resultMap.size();
			
			// An empty map means neither reply arrived within the timeout.
			if (size != 0) {
				String serverResult = resultMap.get(SERVER);
				String internalResult = resultMap.get(INTERNAL);
				String boxcodeServer = getStringFromResult(serverResult);
				String roomServer = getStringFromResult(1, serverResult);
				String boxcodeInternal = getStringFromResult(internalResult);
				String roomInternal = getStringFromResult(1, internalResult);
				// No server reply: only the internal values are shown, and a room change is
				// disabled.
				if(serverResult == null){
					infoTextToShow = getString(R.string.connectiontimeout);
					infoTextToShow+="\n";
					infoTextToShow+=getString(R.string.internalcode) + " " + boxcodeInternal;
					infoTextToShow+="\n";
					infoTextToShow+=getString(R.string.internalroom) + " " + roomInternal;
					btnRoomChange.setEnabled(false);
					boxcode = boxcodeInternal;
					roomToSet=roomInternal;
				}
				else if(serverResult.isEmpty()){
					infoTextToShow = getString(R.string.unset);
					infoTextToShow+="\n";
					infoTextToShow+=getString(R.string.internalcode) + " " + boxcodeInternal;
					infoTextToShow+="\n";
					infoTextToShow+=getString(R.string.internalroom) + " " + roomInternal;		
					btnRoomChange.setEnabled(true);
					boxcode = boxcodeInternal;
					roomToSet=roomInternal;
				}
				else{
					if(internalResult == null){
						infoTextToShow = getString(R.string.validcode) + " " + boxcodeServer;
						infoTextToShow+="\n";
						infoTextToShow+=getString(R.string.validroom) + " " + roomServer;
						infoTextToShow+="\n";
						infoTextToShow+= getString(R.string.internalerror);
						btnRoomChange.setEnabled(true);
						boxcode = boxcodeServer;
						roomToSet=roomServer;
					}
					else{
						// Compares the whole strings, so the boxcode and the room must both match.
						if(serverResult.equals(internalResult)){
							infoTextToShow = getString(R.string.validcode) + " " + boxcodeServer;
							infoTextToShow+="\n";
							infoTextToShow+=getString(R.string.internalroom) +" "+ roomInternal;
							btnRoomChange.setEnabled(true);
							boxcode = boxcodeServer;
							roomToSet=roomInternal;
						}
						else{
							infoTextToShow = getString(R.string.nomatch);
							infoTextToShow+="\n";
							infoTextToShow+=getString(R.string.validcode)+" " + boxcodeServer;
							infoTextToShow+="\n";
							infoTextToShow+=getString(R.string.validroom) + " " + roomServer;
							infoTextToShow+="\n";
							infoTextToShow+=getString(R.string.internalcode) + " " + boxcodeInternal;
							infoTextToShow+="\n";
							infoTextToShow+=getString(R.string.internalroom) + " " + roomInternal;
							btnRoomChange.setEnabled(true);
							boxcode = boxcodeServer;
							roomToSet=roomServer;
						}
					}
				}
			}
			else{
				infoTextToShow = getString(R.string.connectiontimeout);
				infoTextToShow+="\n";
				infoTextToShow+=getString(R.string.internalerror);
				btnRoomChange.setEnabled(false);
			}
			
			// Whenever the wizard is pending, a room change is blocked whatever branch was taken
			// above.
			if(runWizard){
				btnRoomChange.setEnabled(false);
			}
			
			if (rooms != null && rooms.length > 0) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(RequestBoxcodeActivity.this,
						android.R.layout.simple_spinner_item, rooms);
				roomSpinner.setAdapter(adapter);
				roomSpinner.setVisibility(View.VISIBLE);
				// If roomToSet is not in the list, the first room stays selected.
				int pos = 0;
				for (int i = 0; i < rooms.length; i++) {
					if (rooms[i].equals(roomToSet)) {
						pos = i;
						break;
					}
				}
				roomSpinner.setSelection(pos);
			} else {
				roomSpinner.setVisibility(View.GONE);
				// without a room list there is no room to change to
				btnRoomChange.setEnabled(false);
			}
	
			infoText.setText(infoTextToShow);
			// A fresh map so that the next request starts with no stale replies.
			resultMap = new HashMap<String, String>(2);
		}

	}
	
	/**
	 * Maps a save result code to the error text shown in red; unknown codes fall to the generic
	 * failure message.
	 */
	String checkResultCode(int resultCode) {
		String result;
		switch (resultCode) {
		case -1:
			result = getString(R.string.connectiontimeout);
			break;
		case 3:
			result = getString(R.string.alreadyexist);
			break;
		case 5:
			result = getString(R.string.illegalboxcode);
			break;
		case 6:
			result = getString(R.string.differentboxcode);
			break;
		default:
			result = getString(R.string.savenotsuccessful);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// The flags are static and outlive this activity, so they are cleared on leaving.
		super.onBackPressed();
		runWizard = false;
		receivedInternal = false;
		receivedServer = false;
		roomDetailsResponse = -1;
	}
	

	@Override
	protected void onDestroy() {
		unregisterReceiver(codeReceiver);
		// Clears the controller's static settingsInForeground flag when the screen is destroyed.
		MobileDeviceController.settingsInForeground = false;
		super.onDestroy();
	}
	
	static String getStringFromResult(String result){
		return getStringFromResult(0, result);
	}
	
	// results have the form "boxcode_room"; index 0 is the boxcode, index 1 the room
	static String getStringFromResult(int index, String result){
		// Examples: "A1_12" with index 1 gives "12"; "A1" with index 1 gives ""; "_12" with index
		// 0 gives ""; "A1_" splits to ["A1"], so index 1 is clamped to 0 and gives "A1".
		if(result==null){
			return "";
		}
		if(result.contains("_")){
			String[] res = result.split("_");
			if(index>res.length-1){
				index = res.length-1;
			}
			result = res[index];
		}
		else{
			result = index>0 ? "" : result;
		}
		return result;
	}
	
	static boolean checkWizardCondition(){
		// The wizard is needed when the server replied and its value is empty or differs from the
		// internal one; for example, server "A1_12" against internal "A1_14" gives true.
		String serverResult = resultMap.get(SERVER);
		return serverResult!=null && (serverResult.isEmpty() || !serverResult.equals(resultMap.get(INTERNAL)));
	}
	
	public static void setBoxcodeResult(String boxcode, boolean fromServer){
		// A second reply from the same source overwrites the first; the matching flag tells the
		// waiter that this source has answered.
		resultMap.put((fromServer ? SERVER : INTERNAL), boxcode);
		if(fromServer){
			RequestBoxcodeActivity.receivedServer = true;
		}
		else{
			RequestBoxcodeActivity.receivedInternal = true;
		}
	}

}
