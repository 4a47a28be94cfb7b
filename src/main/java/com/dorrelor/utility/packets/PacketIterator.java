package com.dorrelor.utility.packets;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * An iterator over packets that also holds resources, so callers close it when done.
 */
public interface PacketIterator<E extends Packet<?>> extends Iterator<E>, Closeable {


    /**
     * Returns whether packets are available or not. If no more {@link Packet} objects are
     * available then {@code false} is returned.
     *
     * @return {@code true} if there are more {@code Packet} objects else {@code false}
     */
    @Override
    boolean hasNext();

    /**
     * Returns the cached next {@link Packet}.
     *
     * @return next {@code Packet}
     *
     * @throws java.util.NoSuchElementException when there are no more {@code Packet} objects available
     */
    @Override
    E next();


    /**
     * @return the count of open streams this iterator creates
     *
     * @implNote This value might be {@code null} if the count is not known.
     */
    Long getCount();


    /**
     * {@inheritDoc}
     *
     * @implNote Do NOT throw exception if already closed!
     */
    @Override
    void close() throws IOException;


    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    default void remove() {
        // Removing packets from the source is not part of this contract. Implementations that
        // allow it override this method.
        throw new UnsupportedOperationException();
    }
}
