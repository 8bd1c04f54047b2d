/*
 * Filters APK file names against the device's CPU ABIs and takes file names out of zip entry
 * paths.
 */
package de.lorvovio.android.sai;

import android.os.Build;

import java.util.zip.ZipEntry;

public class Utils {

    private static final String TAG = "SAIUtils";

    /**
     * Accepts any .apk that is not ABI-specific, and accepts an ABI-specific one only when it
     * matches one of the device's ABIs.
     */
    public static boolean isCompatibleApk(String apkName) {
        return apkName.endsWith(".apk") && (!isCpuAbiApk(apkName) || (isCpuAbiApk(apkName) && isMatchingCpuAbiApk(apkName)));
    }

    public static boolean isCpuAbiApk(String apkName) {
        if (apkName.endsWith("armeabi_v7a.apk")
                || apkName.endsWith("arm64_v8a.apk")
                || apkName.endsWith("x86.apk")
                || apkName.endsWith("x86_64.apk")) {

            return true;
        }
        return false;
    }

    public static boolean isMatchingCpuAbiApk(String apkName) {
        String[] availableCpuAbiList = Build.SUPPORTED_ABIS;

        for (String availableCpuAbi : availableCpuAbiList) {
            // Build lists ABIs with hyphens while the split names use underscores, so arm64-v8a is
            // compared as a name ending in arm64_v8a.apk.
            if (apkName.endsWith(availableCpuAbi.replaceAll("-", "_") + ".apk")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the last slash, so a/b/base.apk gives base.apk; a name with no slash
     * is returned whole.
     */
    public static String getFileNameFromZipEntry(ZipEntry zipEntry) {
        String fullZipEntryName = zipEntry.getName();
        int fileNameStartIndex = fullZipEntryName.lastIndexOf("/");
        if (fileNameStartIndex == -1) {
            return fullZipEntryName;
        }
        return fullZipEntryName.substring(fileNameStartIndex + 1);
    }
}
