/*
 * Wraps a required header and an optional InputStream as a read-only InputStream, and every read
 * first checks that the packet is readable. The readable flag has three states: null means no
 * stream has been decided yet, which only the header-only constructor leaves; true means reads go
 * to the inner stream; false means there is no stream or the packet is closed. Closing marks the
 * packet unreadable, closes the inner stream only when it was marked closable, and drops the
 * reference.
 */
package com.dorrelor.utility.packets;

import java.io.IOException;
import java.io.InputStream;

public class Packet<H> extends InputStream {


    protected final H header;

    private InputStream in;
    private Boolean readable;
    /**
     * Kept true only while a stream is present, so a packet without a stream never closes
     * anything.
     */
    private boolean closable;


    public Packet(H header, InputStream in) {
        this(header, in, true);
    }

    public Packet(H header, InputStream in, boolean closable) {
        if(header == null) throw new NullPointerException("No header attached");
        this.header = header;
        this.in = in;
        this.readable = (in != null);
        this.closable = readable && closable;
    }

    /**
     * Leaves readable null, so reads throw IOException and close throws until setStream is called.
     */
    protected Packet(H header) {
        if(header == null) throw new NullPointerException("No header attached");
        this.header = header;
        this.in = null;
        this.readable = null;
        this.closable = false;
    }


    protected final synchronized void setStream(InputStream in) {
        setStream(in, true);
    }

    protected final synchronized void setStream(InputStream in, boolean closable) {
        // Works only while readable is still null; after close it is false, so this throws as
        // well. Passing null makes the packet permanently unreadable.
        if(readable != null) throw new IllegalStateException("Stream already set");
        this.in = in;
        this.readable = (in != null);
        this.closable = readable && closable;
    }


    public final H getHeader() {
        return header;
    }

    public final synchronized boolean isReadable() {
        return readable != null && readable;
    }

    protected final synchronized void throwIfNotReadable() throws IOException {
        if(readable == null || !readable || in == null) throw new IOException("Not readable");
    }

    protected final synchronized boolean isClosable() {
        return readable != null && readable && closable;
    }


    @Override
    public final boolean markSupported() {
        return false;
    }

    /**
     * No-op because marking is not supported; reset always throws.
     */
    @Override
    public final synchronized void mark(int readlimit) {}

    @Override
    public final void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public final int available() throws IOException {
        return readableStream().available();
    }

    /**
     * The check holds the packet lock, while the call each reading method delegates runs after the
     * lock is released.
     */
    private synchronized InputStream readableStream() throws IOException {
        throwIfNotReadable();
        return in;
    }

    @Override
    public final int read() throws IOException {
        return readableStream().read();
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return readableStream().read(b);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        return readableStream().read(b, off, len);
    }

    @Override
    public final long skip(long n) throws IOException {
        return readableStream().skip(n);
    }

    @Override
    public synchronized void close() throws IOException {
        // A second close does not throw: readable is already false and in is null, so it returns
        // early.
        if(readable == null) throw new IOException("Nothing to close");
        readable = false;
        InputStream in = this.in;
        if(in == null) return;
        try {
            if(closable) in.close();
        } finally {
            // Cleared in finally, so the packet stays closed even if the inner close fails.
            this.in = null;
        }
    }
}
