/*
 * Builds packet iterators over local files. Each packet reads its bytes through StreamHelper with
 * the iterator's current context. FilePointer entries get their custom name instead of the default
 * one. The static factories add files in collection order. Two of them first count the files
 * within a timeout to set an expected count, which stays null when the collection is null or empty
 * or counting fails.
 */
package com.dorrelor.explorer.packets;

import android.content.Context;

import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.helper.StreamHelper;
import com.dorrelor.utility.helper.counter.FileCounter;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.iterator.FilePacketIterator;
import com.dorrelor.utility.packets.file.packet.LocalFilePacket;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

public class FileImplPacketIterator extends FilePacketIterator {

    /**
     * Can be replaced through setContext. Streams opened after that use the new value.
     */
    private Context context;

    public FileImplPacketIterator(Context context) {
        this.context = context;
    }

    public FileImplPacketIterator(Context context, int timeout) {
        super(timeout);
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected String name(File file) {
        if (file instanceof FilePointer) {
            FilePointer pointer = (FilePointer) file;
            // A FilePointer's custom name is used as the packet name in place of the inherited
            // naming.
            return pointer.getCustomName();
        }
        return super.name(file);
    }

    @Override
    protected Packet<FileHeader> openPacket(FileHeader header, File file) {
        // The packet opens its input lazily. The anonymous class reads the outer iterator's
        // context only when openInputStream runs.
        return new LocalFilePacket(header, file) {
            @Override
            protected InputStream openInputStream() throws Exception {
                return StreamHelper.openInputStream(FileImplPacketIterator.this.context, file);
            }

            @Override
            protected boolean isStreamClosable() {
                // Marks the opened stream as closable.
                return true;
            }
        };
    }

    public static FilePacketIterator createIteratorNatively(Context context, Collection<? extends File> files, long timeout) {
        // Null means no count is known, and setExpectedCount then receives null.
        Long expectedSize = null;
        if (files!=null) {
            try {
                if (files.size()>0)
                    expectedSize = FileCounter.countFilesNatively(files, timeout);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        FileImplPacketIterator iterator = new FileImplPacketIterator(context);
        iterator.setExpectedCount(expectedSize);
        // Files are added in the collection's iteration order, and null entries are passed on as
        // they are.
        if (files!=null) {
            Iterator<? extends File> fileIterator = files.iterator();
            File file;
            while (fileIterator.hasNext()) {
                file = fileIterator.next();
                iterator.addFile(file);
            }
        }
        return iterator;
    }

    /**
     * Same as the native variant, but counts with FileCounter.countFiles.
     */
    public static FilePacketIterator createIterator(Context context, Collection<? extends File> files, long timeout) {
        Long expectedSize = null;
        if (files!=null) {
            try {
                if (files.size()>0)
                    expectedSize = FileCounter.countFiles(files, timeout);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        FileImplPacketIterator iterator = new FileImplPacketIterator(context);
        iterator.setExpectedCount(expectedSize);
        if (files!=null) {
            Iterator<? extends File> fileIterator = files.iterator();
            File file;
            while (fileIterator.hasNext()) {
                file = fileIterator.next();
                iterator.addFile(file);
            }
        }
        return iterator;
    }

    /**
     * No counting happens and there is no timeout, so the expected count is never set.
     */
    public static FilePacketIterator createIterator(Context context, Collection<? extends File> files) {
        FileImplPacketIterator iterator = new FileImplPacketIterator(context);
        if (files!=null) {
            Iterator<? extends File> fileIterator = files.iterator();
            File file;
            while (fileIterator.hasNext()) {
                file = fileIterator.next();
                iterator.addFile(file);
            }
        }
        return iterator;
    }
}
