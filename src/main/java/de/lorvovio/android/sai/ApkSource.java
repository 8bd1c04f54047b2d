/*
 * Declares a closable source of APKs that gives a name, local path, length and input stream, with
 * nextApk to step on; by default close does nothing and getAppName returns null.
 */
package de.lorvovio.android.sai;

import java.io.InputStream;

public interface ApkSource extends AutoCloseable {

    String getApkName() throws Exception;

    String getApkLocalPath() throws Exception;

    long getApkLength() throws Exception;

    InputStream openApkInputStream() throws Exception;

    boolean nextApk() throws Exception;

    @Override
    default void close() throws Exception {
    }

    default String getAppName() {
        return null;
    }
}
