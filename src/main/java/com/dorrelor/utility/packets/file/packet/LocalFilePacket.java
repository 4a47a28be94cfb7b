/*
 * A packet backed by a local file whose constructor opens the input stream at once, but only for a
 * DATA header. Subclasses supply how the stream is opened and whether the packet may close it. Any
 * failure while opening leaves the packet with a null stream instead of throwing.
 */
package com.dorrelor.utility.packets.file.packet;

import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacket;

import java.io.File;
import java.io.InputStream;

public abstract class LocalFilePacket extends Packet<FileHeader> implements FilePacket {

    public final File localFile;

    public LocalFilePacket(FileHeader header, File localFile) {
        super(header);

        this.localFile = localFile;

        try {
            if(((FileHeader) getHeader()).type == FileHeader.Type.DATA) {
                setStream(openInputStream(), isStreamClosable());
            }
        } catch (Throwable e) {//ignored
            setStream(null);
        }
    }

    @Override
    public File getLocalFile() {
        return localFile;
    }

    protected abstract boolean isStreamClosable();

    protected abstract InputStream openInputStream() throws Exception;
}
