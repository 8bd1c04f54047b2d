package de.lorvovio.android.sai;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * APKs of a bundle read from a zip file on disk. nextApk() skips every entry that is not an APK
 * compatible with this device; the getters describe the entry reached.
 */
public class ZipFileApkSource implements ZipBackedApkSource {

    private final ZipFile zipFile;
    private final Enumeration<? extends ZipEntry> entries;
    private ZipEntry currentEntry;

    public ZipFileApkSource(String path) throws IOException {
        zipFile = new ZipFile(path);
        entries = zipFile.entries();
    }

    @Override
    public boolean nextApk() throws Exception {
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (Utils.isCompatibleApk(Utils.getFileNameFromZipEntry(entry))) {
                currentEntry = entry;
                return true;
            }
        }
        currentEntry = null;
        return false;
    }

    @Override
    public String getApkName() throws Exception {
        return Utils.getFileNameFromZipEntry(currentEntry);
    }

    /**
     * The entry's path inside the zip file.
     */
    @Override
    public String getApkLocalPath() throws Exception {
        return currentEntry.getName();
    }

    /**
     * The entry's uncompressed size, -1 when the zip does not record it.
     */
    @Override
    public long getApkLength() throws Exception {
        return currentEntry.getSize();
    }

    @Override
    public InputStream openApkInputStream() throws Exception {
        return zipFile.getInputStream(currentEntry);
    }

    @Override
    public ZipEntry getEntry() {
        return currentEntry;
    }

    @Override
    public void close() throws Exception {
        zipFile.close();
    }
}
