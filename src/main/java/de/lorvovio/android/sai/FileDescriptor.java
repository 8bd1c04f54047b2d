/*
 * Describes a readable item by its name, its length and an input stream that can be opened.
 */
package de.lorvovio.android.sai;

import java.io.InputStream;

public interface FileDescriptor {

    String name() throws Exception;

    long length() throws Exception;

    InputStream open() throws Exception;
}
