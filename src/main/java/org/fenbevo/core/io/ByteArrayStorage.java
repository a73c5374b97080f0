/*
 * Keeps each entry as a byte array in a map that lives only as long as this object. A written
 * entry becomes readable only once its output stream is closed. Writing a name again replaces the
 * earlier bytes. The map is concurrent, so readers and writers on different threads see whole
 * arrays, never half-written ones.
 */
package org.fenbevo.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps its entries in memory: nothing lasts beyond this object.
 */
public class ByteArrayStorage implements IStorage {

    /**
     * A ConcurrentHashMap rejects null keys, so a null entry name makes hasEntry, openEntryStream
     * and close throw NullPointerException.
     */
    private final Map<String, byte[]> entries = new ConcurrentHashMap<String, byte[]>();

    public IInputSource getInputSource() {
        return new IInputSource() {
            public boolean hasEntry(String entryName) {
                return entries.containsKey(entryName);
            }

            public InputStream openEntryStream(String entryName)
                    throws IOException {
                byte[] bytes = entries.get(entryName);
                if (bytes == null)
                    throw new FileNotFoundException(entryName);
                // Each call gives a fresh stream positioned at the start of the stored bytes.
                return new ByteArrayInputStream(bytes);
            }
        };
    }

    public IOutputTarget getOutputTarget() {
        return new IOutputTarget() {
            public OutputStream openEntryStream(final String entryName) {
                return new ByteArrayOutputStream() {
                    @Override
                    public void close() {
                        // Until close, the bytes stay in the stream's own buffer and readers see
                        // no entry or the earlier one. toByteArray hands over a copy, so later
                        // writes to this stream do not change what was stored.
                        entries.put(entryName, toByteArray());
                    }
                };
            }
        };
    }

}
