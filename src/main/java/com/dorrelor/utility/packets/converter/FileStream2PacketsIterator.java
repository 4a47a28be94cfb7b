/*
 * Reads entries in the layout the writer produces. The constructor consumes the first entry to get
 * the optional expected count. hasNext then scans entries until one parses as a FileHeader,
 * skipping entries that fail with an IOException other than EOFException. A non-data header yields
 * a packet without a stream. A data header opens the following entry, and the packet reads from
 * the shared EntryInputStream but cannot close it. hasNext caches the prepared packet and sets
 * mHasNext; next returns it and clears the flag, so the following hasNext closes that packet and
 * its entry before advancing.
 */
package com.dorrelor.utility.packets.converter;

import android.util.Log;

import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketIterator;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.streams.entry.EntryInputStream;
import com.dorrelor.utility.tools.ByteTools;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

public class FileStream2PacketsIterator implements PacketIterator<Packet<FileHeader>> {


    public static FileStream2PacketsIterator withStream(EntryInputStream in) throws IOException {
        return new FileStream2PacketsIterator(in);
    }

    public static FileStream2PacketsIterator withStream(InputStream in, boolean buffer) throws IOException {
        if(buffer)
            try {
                in = new BufferedInputStream(in, 16384);
            } catch (Throwable t) {
                Log.e(TAG, "Could not buffer input stream", t);
            }
        return new FileStream2PacketsIterator(new EntryInputStream(in));
    }


    private static final String TAG = "FileStream2PacketsIter";

    private EntryInputStream mInput;
    private Long mExpectedCount;

    /**
     * opened is true while the entry of the current packet is open, and both hasNext and close end
     * it.
     */
    private boolean mHasNext, opened;
    private Packet<FileHeader> mPacket;

    public FileStream2PacketsIterator(EntryInputStream input) throws IOException {
        if(input == null) throw new NullPointerException("No input stream attached");
        this.mInput = input;
        this.mExpectedCount = null;
        preReadStream();
    }

    public FileStream2PacketsIterator(EntryInputStream input, Long expectedCount) throws IOException {
        this(input);
        // Only a non-null value overrides the count read from the stream; passing null keeps the
        // value that was read.
        if(expectedCount != null) this.mExpectedCount = expectedCount;
    }


    protected EntryInputStream getStreamOrThrow() {
        EntryInputStream in = mInput;
        if(in == null) throw new IllegalStateException("Iterator closed");
        return in;
    }


    private void preReadStream() throws IOException {
        EntryInputStream input = getStreamOrThrow();
        boolean opened = false;
        try {
            if(!input.nextEntry()) {
                mExpectedCount = null;
                return;
            }
            opened = true;
            try {
                if(!ByteTools.readBoolean(input)) {
                    mExpectedCount = null;
                } else {
                    mExpectedCount = ByteTools.readLong(input);
                }
            } catch (Throwable t) {
                // The count stays null when it cannot be read.
                Log.e(TAG, "Unable to read expected count from stream", t);
            }
        } finally {
            if(opened) input.closeEntry();
        }
    }

    public Long getExpectedCount() {
        return mExpectedCount;
    }

    public void setExpectedCount(Long expectedCount) {
        this.mExpectedCount = expectedCount;
    }


    private void closePacket() {
        SessionHelper.closeWithoutFail(mPacket);
        mPacket = null;
    }


    @Override
    public synchronized boolean hasNext() {
        EntryInputStream input = getStreamOrThrow();
        // Calling hasNext again without next returns the same cached packet.
        if(mHasNext) return true;

        closePacket();
        mPacket = null;

        try {
            // Ends the data entry left open for the previous packet, whether or not the caller
            // read all of it.
            if(opened) input.closeEntry();
            opened = false;
        } catch (IOException e) {
            Log.e(TAG, "Unable to close entry", e);
        }

        FileHeader header = null;
        try {
            // Each entry is opened, parsed and closed in turn. Only an IOException other than
            // EOFException moves on to the next entry. An EOFException escapes hasNext as an
            // IllegalStateException.
            do {
                opened = false;
                try {
                    if(!input.nextEntry()) return false;
                    opened = true;
                    try {
                        header = new FileHeader(input);
                    } catch (EOFException e) {
                        Log.wtf(TAG, "No end of stream expected", e);
                        throw new IllegalStateException("Unable to read file header", e);
                    } catch (IOException e) {
                        Log.e(TAG, "Entry is no file header", e);
                        header = null;
                    }
                } finally {
                    if(opened) input.closeEntry();
                    opened = false;
                }
            } while (header == null);
        } catch (IOException e) {
            // An IOException from nextEntry or closeEntry ends the iteration with false.
            Log.e(TAG, "Unable to read file header", e);
            header = null;
        }
        if(header == null) return false;

        if(header.type != FileHeader.Type.DATA) {
            mPacket = new Packet<>(header, null, false);
            mHasNext = true;
            return true;
        }

        try {
            opened = false;
            // A data header with no following entry throws. If opening that entry fails with an
            // IOException, a packet without a stream is still returned.
            if(!input.nextEntry()) throw new IllegalStateException("Unable to open data entry");
            opened = true;
        } catch (IOException e) {
            Log.e(TAG, "Unable to open entry", e);
            mPacket = new Packet<>(header, null, false);
            mHasNext = true;
            return true;
        }
        // The packet is not closable, so closing it never closes the shared input; the entry is
        // ended by the next hasNext or by close.
        mPacket = new Packet<>(header, input, false);
        mHasNext = true;
        return true;
    }

    @Override
    public synchronized Packet<FileHeader> next() {
        // Advances through hasNext when no packet is cached.
        if(!hasNext()) throw new NoSuchElementException();
        mHasNext = false;
        return mPacket;
    }

    @Override
    public Long getCount() {
        return mExpectedCount;
    }



    @Override
    public synchronized void close() throws IOException {
        try {
            // Errors from closing the packet are ignored so the stream still gets closed.
            closePacket();
        } catch (Throwable t) {}
        EntryInputStream input = mInput;
        // Cleared first, so a second close does nothing and later calls to hasNext throw
        // IllegalStateException.
        mInput = null;
        if(input != null) {
            try {
                if(opened) input.closeEntry();
            } finally {
                // Runs even when ending the open entry fails.
                input.close();
            }
        }
    }

    @Override
    public void remove() {
        PacketIterator.super.remove();
    }
}
