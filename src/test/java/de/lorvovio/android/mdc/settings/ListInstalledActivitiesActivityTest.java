/*
 * Checks that ListInstalledActivitiesActivity lists only packages that have a MAIN/LAUNCHER
 * activity, labels them by application label, and starts a package when its row is tapped. install
 * registers a package with the shadow package manager and, when launchable, adds a Main activity
 * with that intent filter. The test reads every adapter item as a string and then clicks one row.
 */
package de.lorvovio.android.mdc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.lorvovio.android.mdc.MobileDeviceController;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListInstalledActivitiesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // settingsInForeground is a static field, so it keeps its value across tests in the same
        // run. Resetting it here gives later tests false.
        MobileDeviceController.settingsInForeground = false;
    }

    private void install(String packageName, String label, String version, boolean launchable) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the package a label without a string resource, and the listing
        // shows it as given.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A package installed with launchable false has no launcher activity, so the listing must
        // leave it out, as the Dienst check confirms.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void listsLaunchableAppsByLabelAndTapLaunches() throws Exception {
        install("org.example.tv", "TV", "2.1", true);
        install("org.example.tv2", "TV", "2.1", true);
        install("org.example.radio", "Radio", "Honda 1", true);
        install("org.example.service", "Dienst", "1.0", false);

        ListInstalledActivitiesActivity a = Robolectric.buildActivity(ListInstalledActivitiesActivity.class).setup().get();
        ListView lv = a.getListView();
        ListAdapter adapter = lv.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add((String) adapter.getItem(i));
        }
        // The unique label Radio appears bare. The two TV packages share label and version, so one
        // shows as "TV 2.1" and the other gets its package name added. The test accepts either
        // package in the longer form.
        assertTrue(labels.toString(), labels.contains("Radio"));
        assertTrue(labels.contains("TV 2.1"));
        assertTrue(labels.contains("TV 2.1 org.example.tv") || labels.contains("TV 2.1 org.example.tv2"));
        assertTrue(labels.stream().noneMatch(l -> l.startsWith("Dienst")));

        int radio = labels.indexOf("Radio");
        // The row view comes from the adapter and the position doubles as the id, matching what a
        // real tap passes to the click listener.
        lv.performItemClick(adapter.getView(radio, null, lv), radio, radio);
        // getNextStartedActivity removes the intent it returns, so it must be the one started by
        // this tap.
        assertEquals("org.example.radio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
