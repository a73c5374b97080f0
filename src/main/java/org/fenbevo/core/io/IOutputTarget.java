package org.fenbevo.core.io;

import java.io.IOException;
import java.io.OutputStream;

public interface IOutputTarget {

    /**
     * The entry holds what was written once the returned stream is closed.
     */
    OutputStream openEntryStream(String entryName) throws IOException;

}
