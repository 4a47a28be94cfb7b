/*
 * Static forwarders for SocketThread.SocketHandler that receive the handler as their first
 * argument.
 */
package com.dorrelor.utility.threads.network;

import com.dorrelor.utility.threads.ValueThread;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

// Static forms of the handler's default methods.
public final class SocketThread$SocketHandler$_CC {
    /**
     * Casts the untyped value to Socket and calls the handler's typed error(). A non-Socket value
     * throws ClassCastException.
     */
    public static void $default$error(SocketThread.SocketHandler handler, Object value, ValueThread valueThread, boolean handling, Throwable e) {
        handler.error((Socket) value, valueThread, handling, e);
    }

    public static void $default$handle(SocketThread.SocketHandler handler, Object value, ValueThread valueThread, AtomicBoolean keepRunning) throws Throwable {
        handler.handle((Socket) value, valueThread, keepRunning);
    }




    /**
     * Mirrors the interface default by only printing the stack trace.
     */
    public static void $default$error(SocketThread.SocketHandler handler, Socket value, ValueThread valueThread, boolean handling, Throwable e) {
        e.printStackTrace();
    }

}
