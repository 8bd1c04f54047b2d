/*
 * Installs single APK files or APK bundles through PackageInstaller sessions and uninstalls
 * packages. installPackage picks the path by file extension: a .apk file is copied into one
 * session entry, while any other file is opened as a zip and every APK in it becomes a numbered
 * entry. Results arrive asynchronously through mutable PendingIntents whose broadcasts to this app
 * already carry CODE and PACKAGE, with the installer's status added. The source file is deleted as
 * soon as that sender is built. A bundle that fails before commit is reported directly with CODE
 * 4.
 */
package de.lorvovio.android.mdc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import de.lorvovio.android.sai.ZipBackedApkSource;
import de.lorvovio.android.sai.ZipFileApkSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Installs or uninstalls a package.
 * Signals installation results using a status broadcast.
 */
public class PackageInstallationUtils {

    private static final String TAG = "INSTALLTEST";
    /**
     * Values of the CODE extra: 2 installed, 4 unsupported bundle; uninstall sends 0. The installer
     * adds its EXTRA_STATUS, which tells whether the install or uninstall succeeded.
     */
    static final int INSTALL_STATUS_COMPLETE = 2;
    private static final int INSTALL_STATUS_UNSUPPORTED_APK_BUNDLE = 4;

    /**
     * Returns true once the session is committed; the install result itself arrives later in the
     * broadcast. IOExceptions from opening, writing or committing propagate to the caller, and
     * bundles return installBundle's result.
     */
    public static boolean installPackage(
        final Context context, String apkPath, final String packageName) throws IOException {

        // The check is case sensitive, so "app.APK" takes the bundle path.
        if(!apkPath.endsWith(".apk")) {
            Util.log(TAG, "Installing bundle: " + apkPath);
            return installBundle(context, apkPath, packageName);
        }

        InputStream in = null;

        // N_MR1 is API 25, so the java.nio.file branch runs only on API 26 and newer, where that
        // package exists.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            in = Files.newInputStream(Paths.get(apkPath));
        } else {
            in = new FileInputStream(apkPath);
        }

        OutputStream out = null;
        PackageInstaller.Session session = null;

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = packageInstaller.createSession(params);
        session = packageInstaller.openSession(sessionId);

        // Length -1 declares the size as unknown; the entry takes whatever bytes the loop writes.
        out = session.openWrite("MedixDPC", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
        // Flushes the written bytes to storage before the session is committed.
        session.fsync(out);
        in.close();
        out.close();


        // Building the sender deletes the APK file; all of its bytes are already in the session at
        // this point.
        final IntentSender statusReceiver =
            createInstallIntentSender(context, sessionId, apkPath, packageName);
        // commit returns at once; the outcome is delivered only through statusReceiver.
        session.commit(statusReceiver);
        return true;
    }

    /**
     * The outcome is reported only through the broadcast with CODE 0; the installer's status extra
     * tells whether it succeeded.
     */
    public static void uninstallPackage(final Context context, final String packageName) {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        installer.uninstall(packageName, createUninstallIntentSender(context, packageName));
    }

    /**
     * Using the session id as request code gives each install its own PendingIntent, so two
     * installs running at once do not overwrite each other's extras.
     */
    private static IntentSender createInstallIntentSender(
        final Context context, final int sessionId, final String apkPath, final String packageName) {

        // delete installation package after installation
        File file = new File(apkPath);
        // delete returns false, for example when the file is already gone; the result is only
        // logged.
        boolean success = file.delete();
        Util.log(TAG, "Delete apk after installation. Result: " + success);

        final Intent broadcast = new Intent("net.InnoDigital.WEBTUBE_APP_STATUS");
        broadcast.putExtra("CODE", INSTALL_STATUS_COMPLETE);
        broadcast.putExtra("PACKAGE", packageName);
        // explicit intent targeting this app
        broadcast.setPackage(context.getPackageName());

        // Mutable, so the installer can fill in its EXTRA_STATUS.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, sessionId, broadcast, PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    /**
     * CODE 0; the package name's hash as request code keeps each uninstall's pending intent apart.
     */
    private static IntentSender createUninstallIntentSender(
        final Context context, final String packageName) {
        final Intent broadcast = new Intent("net.InnoDigital.WEBTUBE_APP_STATUS");
        broadcast.putExtra("CODE", 0);
        broadcast.putExtra("PACKAGE", packageName);
        broadcast.setPackage(context.getPackageName());
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, packageName.hashCode(), broadcast, PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    /**
     * On any failure the archive is deleted, CODE 4 broadcast and false returned; the session is
     * abandoned only if it was set. session is set only when handleInstall returns, and it is
     * closed in finally either way.
     */
    private static boolean installBundle(final Context context, final String apkBundlePath, final String packageName) {

        PackageInstaller.Session session = null;
        try {
            // try-with-resources closes the zip source before the catch block runs, on success and
            // on failure alike.
            try (ZipBackedApkSource apkSource = new ZipFileApkSource(apkBundlePath)) {
                session = handleInstall(context, apkSource, apkBundlePath, packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));

            if (session != null) {
                session.abandon();
            }

            // delete installation package after the failed installation
            File file = new File(apkBundlePath);
            boolean success = file.delete();
            Util.log(TAG, "Delete apk after installation FAILURE. Result: " + success);

            final Intent broadcast = new Intent("net.InnoDigital.WEBTUBE_APP_STATUS");
            broadcast.putExtra("CODE", INSTALL_STATUS_UNSUPPORTED_APK_BUNDLE);
            broadcast.putExtra("PACKAGE", packageName);
            broadcast.setPackage(context.getPackageName());
            context.sendBroadcast(broadcast);
            return false;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // True means committed; the result follows later as a broadcast with CODE 2.
        return true;
    }

    /**
     * Opens one session, writes each APK that nextApk yields as a numbered entry, commits, and
     * returns the session so the caller can close it. On Android O and newer the install reason is
     * marked as policy.
     */
    private static PackageInstaller.Session handleInstall(final Context context, ZipBackedApkSource inputSource, final String apkBundlePath, final String packageName) throws Exception {
        final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_POLICY);
        }

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        // iterate over all entries
        int counter = 0;
        while(inputSource.nextApk()) {

            // Names follow the order the zip yields them: a base and two splits become 0.apk,
            // 1.apk and 2.apk, and they only need to be unique within the session.
            String fileName = String.format("%d.apk", counter++);
            Log.d(TAG, "Writing tmpFile " + fileName + " from source " + inputSource.getEntry().getName());

            // access an entry
            try (InputStream entryIn = inputSource.openApkInputStream();
                 OutputStream entryOut = session.openWrite(
                     fileName, 0, inputSource.getApkLength())) {

                byte[] buffer = new byte[65536];
                int n;
                while ((n = entryIn.read(buffer)) != -1) {
                    entryOut.write(buffer, 0, n);
                }
                // Each entry is flushed before its stream closes and the next entry starts.
                session.fsync(entryOut);
            }
        }
        // A zip without APK entries reaches this line too and commits an empty session.
        session.commit(createInstallIntentSender(context, sessionId, apkBundlePath, packageName));
        return session;
    }
}
