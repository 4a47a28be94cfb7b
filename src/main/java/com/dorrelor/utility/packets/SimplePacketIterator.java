package com.dorrelor.utility.packets;

import com.dorrelor.utility.helper.SessionHelper;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Maps each value of a source iterator to a packet through createHeader and openPacket. Only the
 * most recent packet is kept open.
 */
public abstract class SimplePacketIterator<V, H> implements PacketIterator<Packet<H>> {

    private Iterator<V> mIterator;
    private Long mExpectedCount;
    private boolean mOpen;

    /**
     * The packet returned by the last next. It is closed on the following next or on close.
     */
    private Packet<H> mPacket;


    public SimplePacketIterator() {
        this.mIterator = null;
        this.mExpectedCount = null;
        this.mOpen = false;
    }

    public SimplePacketIterator(Iterator<V> iterator) {
        this.mIterator = iterator;
        this.mExpectedCount = null;
        this.mOpen = false;
    }

    public SimplePacketIterator(Iterator<V> iterator, Long expectedCount) {
        this.mIterator = iterator;
        this.mExpectedCount = expectedCount;
        this.mOpen = false;
    }


    /**
     * Attach iterator to iterate
     *
     * @param iterator the iterator used to iterate
     */
    public synchronized void setIterator(Iterator<V> iterator) {
        this.mIterator = iterator;
    }


    public synchronized void setExpectedCount(Long expectedCount) {
        this.mExpectedCount = expectedCount;
    }


    /** Close currently opened packet */
    private void closePacket() {
        SessionHelper.closeWithoutFail(mPacket);
        mPacket = null;
    }

    @Override
    public synchronized boolean hasNext() {
        return mIterator != null && mIterator.hasNext();
    }


    /**
     * Implementor note: If you throw an exception within this method
     * no packet will be created and {@link #next()} returns {@code null}.
     *
     * @param headerValue the header value of created packet header.
     *
     * @return the packet header or {@code null} to fail, no packet will be created.
     */
    public abstract H createHeader(V headerValue);

    /**
     * Implementer note: If you don't have a special {@link Packet} implementation to create just use
     * the default {@link Packet}.
     *
     * @param headerValue the header value from iterator
     * @param header the header returned from {@link #createHeader(Object)}
     *
     * @return the created packet of this iteration
     */
    public abstract Packet<H> openPacket(V headerValue, H header);


    @Override
    public synchronized Packet<H> next() {
        // The previous packet is closed before advancing, even when next then throws
        // NoSuchElementException. A caller must finish reading it first.
        closePacket();
        if(!hasNext()) throw new NoSuchElementException();
        V headerValue = mIterator.next();
        // Set as soon as a source value is consumed, even if no packet results, so that remove can
        // still drop that value.
        mOpen = true;
        H header = null;
        try {
            header = createHeader(headerValue);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // A header failure still consumes the source value. next then returns null instead of
        // throwing, and hasNext may still be true.
        if(header == null) return null;

        try {
            mPacket = openPacket(headerValue, header);
        } catch (Throwable t) {
            t.printStackTrace();
            // A failed openPacket also yields null, which leaves closePacket nothing to close.
            mPacket = null;
        }
        return mPacket;
    }

    @Override
    public Long getCount() {
        return mExpectedCount;
    }

    @Override
    public synchronized void close() {
        closePacket();
    }


    @Override
    public synchronized void remove() {
        // remove is allowed once per consumed value. A second call without an intervening next
        // throws.
        if(!mOpen) throw new IllegalStateException();
        mOpen = false;
        if(mIterator != null) mIterator.remove();
    }
}
