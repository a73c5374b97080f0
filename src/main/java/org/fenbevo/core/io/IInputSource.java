/*
 * Reads named entries; hasEntry lets callers check before opening.
 */
package org.fenbevo.core.io;

import java.io.IOException;
import java.io.InputStream;

public interface IInputSource {

    boolean hasEntry(String entryName);

    InputStream openEntryStream(String entryName) throws IOException;

}
