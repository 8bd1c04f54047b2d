/*
 * Checks PackageInstallationUtils against Robolectric's package installer. A plain APK or an .apks
 * bundle is written into an installer session, and the file is deleted. The result goes out as a
 * WEBTUBE_APP_STATUS broadcast to this app: CODE 2 on success, 4 for a bundle that can't be read,
 * and 0 once an uninstall's status receiver is fired. A bundle contributes only its base and the
 * splits that fit the device's ABIs, all in one session.
 */
package de.lorvovio.android.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallationUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();

    /**
     * Writes the bytes into the app's cache directory and returns the path. The install is
     * expected to delete this file.
     */
    private String file(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /** The last status broadcast, checked for its action, CODE and PACKAGE. */
    private Intent lastStatus(int code) {
        return lastStatus(code, "com.example.app");
    }

    /**
     * Idles first so that a status sent through the main looper is recorded. The status must be
     * the newest broadcast.
     */
    private Intent lastStatus(int code, String packageName) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent status = sent.get(sent.size() - 1);
        assertEquals("net.InnoDigital.WEBTUBE_APP_STATUS", status.getAction());
        assertEquals(code, status.getIntExtra("CODE", -1));
        assertEquals(packageName, status.getStringExtra("PACKAGE"));
        return status;
    }

    @Test
    public void apkInstallsThroughSessionDeletesFileAndReportsComplete() throws Exception {
        // The .apk name, not the content, decides the path: these three bytes install here, while
        // the same bytes named .apks fail in the last test.
        String apk = file("app.apk", new byte[] {1, 2, 3});

        assertTrue(PackageInstallationUtils.installPackage(app, apk, "com.example.app"));

        assertFalse(new File(apk).exists());
        assertEquals("com.example.app", installer.getAllSessions().get(0).getAppPackageName());
        // The status goes to this app's own package, with CODE 2 and the installed package name.
        assertEquals(app.getPackageName(), lastStatus(2).getPackage());

        // a session the installer rejects reports the installer's status
        PendingIntent sender = PendingIntent.getBroadcast(app, installer.getAllSessions().get(0).getSessionId(),
                new Intent("net.InnoDigital.WEBTUBE_APP_STATUS").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Firing it with a failure status still reports CODE 2, now carrying the installer's
        // status. The controller turns such a report into CODE -1.
        sender.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals(PackageInstaller.STATUS_FAILURE, lastStatus(2).getIntExtra(PackageInstaller.EXTRA_STATUS, 0));
    }

    @Test
    public void bundleWritesOnlyCompatibleSplitsIntoOneSession() throws Exception {
        // The device supports only arm64-v8a, so the x86_64 split is left out.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries are zipped in this order. The language split carries no ABI and is kept,
            // while toc.pb is never written into the session.
            for (String name : new String[] {"base.apk", "splits/config.arm64_v8a.apk",
                    "splits/config.x86_64.apk", "splits/config.de.apk", "toc.pb"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        String bundle = file("app.apks", bytes.toByteArray());

        assertTrue(PackageInstallationUtils.installPackage(app, bundle, "com.example.app"));

        assertFalse(new File(bundle).exists());
        assertEquals(1, installer.getAllSessions().size());
        List<String> written = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INSTALLTEST")) {
            if (item.msg.startsWith("Writing")) {
                written.add(item.msg);
            }
        }
        // Kept entries are numbered in zip order into 0.apk, 1.apk and 2.apk, all within the one
        // session.
        assertEquals(Arrays.asList("Writing tmpFile 0.apk from source base.apk",
                "Writing tmpFile 1.apk from source splits/config.arm64_v8a.apk",
                "Writing tmpFile 2.apk from source splits/config.de.apk"), written);
        assertEquals(app.getPackageName(), lastStatus(2).getPackage());
    }

    @Test
    public void brokenBundleReportsCode4AndUninstallReportsCode0() throws Exception {
        // Three bytes under a .apks name can't be read as a zip. The install returns false and
        // creates no session, but it still deletes the file and reports CODE 4.
        String broken = file("broken.apks", new byte[] {1, 2, 3});

        assertFalse(PackageInstallationUtils.installPackage(app, broken, "com.example.app"));
        assertFalse(new File(broken).exists());
        assertTrue(installer.getAllSessions().isEmpty());
        assertEquals(app.getPackageName(), lastStatus(4).getPackage());

        // The uninstall reports nothing by itself. The status arrives only when the installer
        // fires the receiver it was given, here with no extras, and that gives CODE 0.
        PackageInstallationUtils.uninstallPackage(app, "com.example.app");
        // The installer answers through the status receiver it was given.
        shadowOf(installer).getLastUninstalledStatusReceiver("com.example.app")
                .sendIntent(app, 0, null, null, null);
        assertEquals(app.getPackageName(), lastStatus(0).getPackage());

        // a second uninstall reports its own package
        PackageInstallationUtils.uninstallPackage(app, "de.lorvovio.sipclient");
        // Each uninstall gets its own receiver, and its status names that uninstall's own package.
        shadowOf(installer).getLastUninstalledStatusReceiver("de.lorvovio.sipclient")
                .sendIntent(app, 0, null, null, null);
        lastStatus(0, "de.lorvovio.sipclient");
    }
}
