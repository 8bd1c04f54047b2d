/*
 * Contract for screens with a resettable timeout, exposing their context, strings, system
 * services, broadcasts and TimeoutActivityType.
 */
package de.lorvovio.android.mdc.settings;

import android.content.Context;
import android.content.Intent;

public interface TimeoutActivity {
	Context getContext();
	String getString(int resId);
	Object getSystemService(String name);
	void sendBroadcast(Intent intent);
	TimeoutActivityType getType();
	void resetTimeout();
}
