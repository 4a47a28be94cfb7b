/*
 * Copies an input stream into an output stream through one buffer in a single call to transfer,
 * reporting closing and size limits as result codes rather than exceptions. The public fields
 * length, maxLength and closeSignal are optional settings read by transfer. When a listener or
 * limit is used, the input is wrapped in a SizeInputStream so the bytes read can be counted. A
 * helper transfers once, since started is never reset, and close drops the buffer, which isClosed
 * then reports as closed.
 */
package com.dorrelor.utility.helper;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.interfaces.ProgressListener;
import com.dorrelor.utility.streams.SizeInputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TransferHelper implements Closeable {

    // Result codes of transfer()
    private static final int SUCCESS = Result.SUCCESS;
    private static final int STATE_CLOSED = ErrorResult.CLOSED;
    private static final int SIZE_TOO_LARGE = ErrorResult.OUT_OF_SPACE_ERROR;

    private InputStream in;
    private OutputStream out;
    private byte[] buffer;
    private boolean started;

    /**
     * Expected total bytes; only a value above zero enables progress fractions and the up-front
     * size check.
     */
    public Long length = null;
    /**
     * Byte limit; any value of zero or more enables it.
     */
    public Long maxLength = null;

    /**
     * External stop flag checked before each read; close drops it.
     */
    public AtomicBoolean closeSignal = null;


    public static TransferHelper create(InputStream in, OutputStream out, int bufferSize){

        return new TransferHelper(in, out, bufferSize);

    }


    public TransferHelper(InputStream in, OutputStream out, int bufferSize){

        if (in == null || out == null)
            throw new IllegalArgumentException();

        if (bufferSize <= 0)
            throw new IndexOutOfBoundsException();

        this.in = in;
        this.out = out;

        try {
            this.buffer = new byte[bufferSize];
        } catch (OutOfMemoryError e) {
            // The streams are closed before the error is rethrown, as no helper is returned to
            // close them.
            close();
            throw e;
        }

        started = false;

        length = null;
        maxLength = null;

    }


    public final synchronized boolean isStarted(){

        return started;

    }

    @Override
    public final void close() {

        if (in != null)
            SessionHelper.closeWithoutFail(in);

        if (out != null)
            SessionHelper.closeWithoutFail(out);

        in = null;
        out = null;
        buffer = null;

        closeSignal = null;

    }

    public final int transfer() throws IOException {

        return transfer(true, null);

    }

    public final int transfer(ProgressListener listener) throws IOException {

        return transfer(true, listener);

    }

    public final int transfer(boolean alwaysClose) throws IOException {

        return transfer(alwaysClose, null);

    }

    public final int transfer(boolean alwaysClose, ProgressListener listener) throws IOException {

        // Checking and setting started under one lock lets only one caller proceed.
        synchronized (this) {
            if (isStarted())
                throw new IllegalStateException("Already started");

            started = true;
        }

        Long maxLength = this.maxLength;
        Long length = this.length;

        boolean useMaxLength = maxLength != null && maxLength >= 0;
        boolean useLength = length != null && length > 0;
        boolean useSizeInputStream = useMaxLength || listener != null;
        boolean readProgress = useSizeInputStream && useLength && listener != null;

        InputStream videoInputStream = null;
        OutputStream videoOutputStream = null;

        try {

            if (isClosed())
                return STATE_CLOSED;

            videoInputStream = useSizeInputStream ? new SizeInputStream(in) : in;

            videoOutputStream = out;


            // With length 500 and maxLength 100 this returns before any byte is read.
            if (useMaxLength && useLength && length > maxLength)
                return SIZE_TOO_LARGE;


            int len;
            // A set listener always means the input is wrapped, so with a listener this branch
            // means the length is unknown, and progress jumps straight to 1.
            if (!useSizeInputStream || !useLength) {

                if (listener != null) listener.setProgress(1);

            }
            len = buffer.length;

            long current;
            while (true) {

                // A closed helper ends the transfer like the end of the stream
                boolean closed = isClosed();

                int count = closed ? -1 : videoInputStream.read(buffer, 0, len);

                if (count < 0) {
                    videoOutputStream.flush();

                    if (closed)
                        return STATE_CLOSED;
                    else
                        return SUCCESS;
                }

                current = useSizeInputStream ? ((SizeInputStream) videoInputStream).getBytesRead() : 0;

                // Bytes read are counted before writing, so the chunk crossing the limit is
                // dropped: maxLength 100 with a 64-byte buffer writes 64 bytes, then returns at
                // 128.
                if (useSizeInputStream && useMaxLength && current > maxLength)
                    return SIZE_TOO_LARGE;

                videoOutputStream.write(buffer, 0, count);

                // With 256 of 1024 bytes read this reports 0.25.
                if (readProgress)
                    listener.setProgress((float) (current / (double) length));

            }

        } finally {

            if (alwaysClose) {

                // The wrapper is closed here because close only knows the raw streams.
                if (useSizeInputStream) {
                    SessionHelper.closeWithoutFail(videoInputStream);
                    SessionHelper.closeWithoutFail(videoOutputStream);
                }

                close();

            }

        }

    }

    public boolean isClosed(){

        if (buffer == null)
            return true;

        // A failure while reading closeSignal is printed and treated as still open.
        try {

            if (closeSignal != null)
                return closeSignal.get();

        } catch (Throwable e) {

            e.printStackTrace();

        }

        return false;

    }


}
