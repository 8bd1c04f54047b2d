/*
 * Shows the device's network identity on the reused box-code layout, with the unrelated widgets
 * hidden. onCreate lists the MAC address of each interface that has a hardware address, skipping
 * names containing rmnet or dummy. It then asks for more data with a MAC-request broadcast inside
 * this package and a GET_WIFI_DATA job for OMConfigServ. The receiver, registered from onCreate to
 * onDestroy, appends each reply to the same text view, and onDestroy also resets the
 * settingsInForeground flag.
 */
package de.lorvovio.android.mdc.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.OMConfigServ;
import de.lorvovio.android.mdc.R;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowMac extends Activity {

	private static final String INTENT_GET_MACADDR = "net.InnoDigital.WEBTUBE_GET_MACADDR";
	protected static final String WEBTUBE_MACADDR = "net.InnoDigital.WEBTUBE_MACADDR";
	TextView textView;

	/**
	 * Each reply is appended rather than replacing the text, so several replies accumulate;
	 * missing Wi-Fi extras print as empty values.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WEBTUBE_MACADDR.equals(action)) {
				String macaddr = intent.getStringExtra("MACADDR");
				textView.setText(textView.getText() + "\n" + getString(R.string.config) + " " + macaddr + "\n");
			} else {
				if ("de.lorvovio.WIFI_DATA".equals(action)) {
					String ip = intent.getStringExtra("GET_WIFI_IP");
					if (ip == null)
						ip = "";
					String mask = intent.getStringExtra("GET_WIFI_MASK");
					if (mask == null)
						mask = "";
					String gw = intent.getStringExtra("GET_WIFI_GW");
					if (gw == null)
						gw = "";
					String dns = intent.getStringExtra("GET_WIFI_DNS");
					if (dns == null)
						dns = "";
					textView.setText(textView.getText() + "\nIP " + ip + "\nNetmask " + mask + "\nGateway " + gw + "\nDNS "
							+ dns + "\n");
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(WEBTUBE_MACADDR);
		filter.addAction("de.lorvovio.WIFI_DATA");
		// Registered before any request is sent, so replies to the requests below can be received.
		registerReceiver(intentReceiver, filter);
		setContentView(R.layout.requestboxcode);
		
		textView = findViewById(R.id.textView5);
		findViewById(R.id.button1).setVisibility(View.INVISIBLE);
		findViewById(R.id.textView6).setVisibility(View.GONE);
		findViewById(R.id.spinner1).setVisibility(View.GONE);
		findViewById(R.id.button2).setVisibility(View.GONE);
		findViewById(R.id.textView7).setVisibility(View.GONE);
		String values = getString(R.string.mac_device) + "\n";
		Map<String,String> macs = getMacAddresses();
		// The map is a HashMap, so the interface lines appear in no fixed order.
		for (String key : macs.keySet()) {
			char[] mac = macs.get(key).toUpperCase().toCharArray();
			// Format as XX-XX-XX-XX-XX-XX
			char[] tmp = new char[17];
			// Inserts a dash after every two of the first twelve hex digits, so 001A2B3C4D5E
			// becomes 00-1A-2B-3C-4D-5E.
			for (int i = 0; i < 2; ++i) tmp[i] = mac[i];
			tmp[2] = '-';
			for (int i = 2; i < 4; ++i) tmp[i+1] = mac[i];
			tmp[5] = '-';
			for (int i = 4; i < 6; ++i) tmp[i+2] = mac[i];
			tmp[8] = '-';
			for (int i = 6; i < 8; ++i) tmp[i+3] = mac[i];
			tmp[11] = '-';
			for (int i = 8; i < 10; ++i) tmp[i+4] = mac[i];
			tmp[14] = '-';
			for (int i = 10; i < 12; ++i) tmp[i+5] = mac[i];
			String formattedMac = new String(tmp);
			values += key.toUpperCase() + ": " + formattedMac + "\n";
		}
		
		textView.setText(values);
		Intent intent = new Intent(INTENT_GET_MACADDR);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		intent = new Intent("de.lorvovio.GET_WIFI_DATA");
		// Wi-Fi details are requested from OMConfigServ; the receiver above handles
		// de.lorvovio.WIFI_DATA replies.
		OMConfigServ.enqueueWork(this, intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(intentReceiver);
		MobileDeviceController.settingsInForeground = false;
		super.onDestroy();
	}
	
	private static Map<String,String> getMacAddresses() {
		Map<String,String> map = new HashMap<String,String>();
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				byte[] macBytes = intf.getHardwareAddress();
				if (macBytes != null) {
					if (!intf.getName().contains("rmnet") && !intf.getName().contains("dummy")) {
						String mac = getMacFromByteArray(macBytes);
						map.put(intf.getName(), mac);
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Writes each byte as two hex digits, padding values below 16 with a zero, then uppercases the
	 * result, so bytes 0x00 and 0x1a give 001A.
	 */
	private static String getMacFromByteArray(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		for (int i=0; i<bytes.length; i++) {
			if ((bytes[i] & 0xFF) < 16) {
				hex.append("0" + Integer.toHexString(bytes[i] & 0xFF));
			} else {
				hex.append(Integer.toHexString(bytes[i] & 0xFF));
			}
		}
		return hex.toString().replace(':', '-').toUpperCase();
	}
}
