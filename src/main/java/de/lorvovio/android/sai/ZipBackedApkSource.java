/*
 * An ApkSource whose current APK can also be given as a ZipEntry.
 */
package de.lorvovio.android.sai;

import java.util.zip.ZipEntry;

public interface ZipBackedApkSource extends ApkSource {
    ZipEntry getEntry();
}
