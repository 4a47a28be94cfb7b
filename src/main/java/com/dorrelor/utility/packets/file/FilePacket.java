/*
 * Marks a packet that may offer an existing local file; none by default.
 */
package com.dorrelor.utility.packets.file;

import java.io.File;

public interface FilePacket {
    public default File getLocalFile() {
        return null;
    }
}
