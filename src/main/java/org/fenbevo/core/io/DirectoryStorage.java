/*
 * Maps each entry name to a file in one folder, so entries outlast this object. Reads open the
 * file directly. Writes create the folder if it is missing, then truncate or create the file.
 */
package org.fenbevo.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps each entry as a file in one folder, which is made on the first write.
 */
public class DirectoryStorage implements IStorage {

    private final File directory;

    public DirectoryStorage(File directory) {
        this.directory = directory;
    }

    public IInputSource getInputSource() {
        return new IInputSource() {
            public boolean hasEntry(String entryName) {
                // A folder that has the entry's name counts as no entry, because isFile is false
                // for it.
                return new File(directory, entryName).isFile();
            }

            public InputStream openEntryStream(String entryName)
                    throws IOException {
                // A missing file surfaces as FileNotFoundException from FileInputStream, as
                // ByteArrayStorage also throws.
                return new FileInputStream(new File(directory, entryName));
            }
        };
    }

    public IOutputTarget getOutputTarget() {
        return new IOutputTarget() {
            public OutputStream openEntryStream(String entryName)
                    throws IOException {
                // The check runs on every open, so a folder deleted between writes is made again.
                // IOException is thrown only when the folder is absent and mkdirs fails.
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Cannot create " + directory); //$NON-NLS-1$
                // Unlike ByteArrayStorage, the file is truncated at once and readers see partial
                // content before close.
                return new FileOutputStream(new File(directory, entryName));
            }
        };
    }

}
