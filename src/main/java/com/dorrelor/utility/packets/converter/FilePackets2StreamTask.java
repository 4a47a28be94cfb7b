/*
 * Writes FileHeader packets as a sequence of entries. The first entry holds a boolean flag and,
 * when the flag is true, the expected count as a long. Each non-data packet then gets one entry
 * with its header, which stays open until closeEntry. A data packet gets an entry with its header
 * that is ended at once, followed by a second entry for its bytes that stays open until
 * closeEntry. An output stream handed in through setOutputStream, optionally buffered, replaces
 * the default output only once.
 */
package com.dorrelor.utility.packets.converter;

import android.util.Log;

import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.streams.entry.BufferedEntryOutputStream;
import com.dorrelor.utility.task.iterator.FileIterator2OutputTask;
import com.dorrelor.utility.tools.ByteTools;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class FilePackets2StreamTask extends FileIterator2OutputTask<BufferedEntryOutputStream> {


    private static final String TAG = "FilePackets2StreamTask";


    /**
     * createOutput consumes this and clears it, so a later call falls back to the default output.
     */
    private OutputStream out;
    private boolean bufferStream;


    public FilePackets2StreamTask() {
        super();
    }

    public FilePackets2StreamTask(Iterator<? extends Packet<FileHeader>> iterator, Long expectedCount) {
        super(iterator, expectedCount);
    }

    public FilePackets2StreamTask(Iterator<? extends Packet<FileHeader>> iterator, BufferedEntryOutputStream output, Long expectedCount) {
        super(iterator, output, expectedCount);
    }

    public FilePackets2StreamTask(BufferedEntryOutputStream output) {
        super(output);
    }


    public void setOutputStream(OutputStream out, boolean bufferStream) {
        this.out = out;
        this.bufferStream = bufferStream;
    }


    @Override
    protected BufferedEntryOutputStream createOutput() throws Throwable {
        OutputStream out = this.out;
        this.out = null;
        if(out == null) return super.createOutput();
        if(bufferStream)
            try {
                // Uses a 16384-byte buffer; if wrapping fails, the unbuffered stream is kept.
                out = new BufferedOutputStream(out, 16384);
            } catch (Throwable t) {
                Log.e(TAG, "Could not buffer output stream", t);
            }
        return new BufferedEntryOutputStream(out);
    }


    @Override
    protected void onPreHandleOutput(BufferedEntryOutputStream output) throws Exception {
        // Tracks whether beginEntry succeeded, so endEntry only ends an entry that was actually
        // started.
        boolean opened = false;
        try {
            output.beginEntry();
            opened = true;
            try {
                Long expectedCount = getExpectedCount();
                if(expectedCount == null) {
                    ByteTools.writeBoolean(output, false); //Flag for no expected count set
                } else {
                    ByteTools.writeBoolean(output, true); //Flag for expected count set
                    ByteTools.writeLong(output, expectedCount); //Expected count
                }
            } catch (Throwable t) {
                // A failure while writing the count is logged and swallowed, and the entry is
                // still ended so the entries that follow keep their framing.
                Log.e(TAG, "Unable to write expected count to stream", t);
            }
        } finally {
            if(opened) output.endEntry();
        }
    }

    @Override
    protected boolean openHolderEntry(BufferedEntryOutputStream output, FileHeader header, Long indexPosition, Long unCommittedPosition) throws Exception {
        boolean opened = false;
        try {
            output.beginEntry();
            opened = true;
            header.writeTo(output);
            return true;
        } catch (Throwable t) {
            if(opened) {
                try {
                    output.endEntry();
                } catch (Throwable t1) {}
            }
            throw t;
        }
    }

    @Override
    protected boolean openDataEntry(BufferedEntryOutputStream output, FileHeader header, Long indexPosition, Long unCommittedPosition) throws Exception {
        boolean opened = false;
        try {
            output.beginEntry();
            opened = true;
            header.writeTo(output);
        } catch (Throwable t) {
            if(opened) output.endEntry();
            throw t;
        }
        // The header entry is finished before the data entry starts. For example, one data file
        // produces two entries: its header, then its bytes.
        output.endEntry();
        output.beginEntry(); //Data entry stays open until closeEntry
        return true;
    }

    @Override
    protected void closeEntry(BufferedEntryOutputStream output, FileHeader header, boolean isEntryOpen) throws Exception {
        // Ends the entry only when the caller reports that it is still open.
        if(isEntryOpen) output.endEntry();
    }
}
