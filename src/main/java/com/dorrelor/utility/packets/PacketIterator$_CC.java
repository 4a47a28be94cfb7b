/*
 * Static forms of PacketIterator's default behaviour, each taking the iterator as an explicit
 * argument: next delegates to the iterator, remove always throws UnsupportedOperationException,
 * and getCount returns null for an unknown count.
 */
package com.dorrelor.utility.packets;

/**
 * Default method implementations of {@link com.dorrelor.utility.packets.PacketIterator}.
 */
public final class PacketIterator$_CC {

    @java.lang.SuppressWarnings("all")
    public static Object $default$next(final com.dorrelor.utility.packets.PacketIterator $this) {
      return $this.next();
    }

    @java.lang.SuppressWarnings("all")
    public static void $default$remove(final com.dorrelor.utility.packets.PacketIterator $this) {
      throw new UnsupportedOperationException();
    }

    @java.lang.SuppressWarnings("all")
    public static Long $default$getCount(final com.dorrelor.utility.packets.PacketIterator $this) {
      return null;
    }
}
