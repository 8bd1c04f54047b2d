/*
 * Lists every installed package that has a launch intent and starts the chosen one when its row is
 * tapped. getAllInstalledActivities builds a sorted map from display text to launch intent. The
 * keys become the list rows, and a tapped row's text looks its intent back up. onCreate sets the
 * settings foreground flag and onDestroy clears it.
 */
package de.lorvovio.android.mdc.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListInstalledActivitiesActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobileDeviceController.settingsInForeground = true;
		setContentView(R.layout.listlayout);

		// TreeMap keys keep the rows sorted alphabetically by display text.
		final Map<String, Intent> intents = getAllInstalledActivities();

		setListAdapter(new ArrayAdapter<String>(this,
				R.layout.list_item, intents.keySet().toArray(new String[intents.size()])));
		ListView lv = getListView();		  

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// When clicked, show a toast with the TextView text
				String text = ((TextView) view).getText().toString();  
				// The row text is the map key, so it also finds the intent to start.
				Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_SHORT).show();
				
				// Any exception from starting is caught and ignored, so the list stays open.
				try {
					startActivity(intents.get(text));
				} catch (Exception e) {
					
				}
			}		  
		 });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobileDeviceController.settingsInForeground = false;
	}
	
	private Map<String, Intent> getAllInstalledActivities() {
		final PackageManager packageManager = getPackageManager();

		List<PackageInfo> packages = packageManager.getInstalledPackages(0);

		final Map<String, Intent> intents = new TreeMap<String, Intent>();

		for (final PackageInfo packageInfo : packages) {
			final String packageName = packageInfo.packageName;

			// Packages without a launch intent are left out.
			final Intent intent = packageManager.getLaunchIntentForPackage(packageName);

			if (intent != null) {
				String activityName = packageInfo.applicationInfo
						.loadLabel(packageManager).toString();
				// The version is appended unless it contains "onda"; for example, label "Camera"
				// with version "2.1" becomes "Camera 2.1".
				if (packageInfo.versionName != null && !packageInfo.versionName.contains("onda"))
					activityName += " " + packageInfo.versionName;
				// A second entry with the same text gets its package name appended, so it does not
				// overwrite the first.
				if (intents.containsKey(activityName))
					activityName += " " + packageName;
				intents.put(activityName, intent);
			}
		}
		return intents;
	}
}
