/*
 * Static forwarders for ServerSocketThread.ServerSocketHandler that take the handler as their
 * first argument.
 */
package com.dorrelor.utility.threads.network;

import com.dorrelor.utility.threads.ValueThread;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

// Static forms of the handler's default methods.
public final class ServerSocketThread$ServerSocketHandler$_CC {
    /**
     * Casts the untyped value to ServerSocket and calls the handler's typed method. Any other type
     * fails with ClassCastException.
     */
    public static void $default$error(ServerSocketThread.ServerSocketHandler handler, Object value, ValueThread valueThread, boolean handling, Throwable e) {
        handler.error((ServerSocket) value, valueThread, handling, e);
    }

    public static void $default$handle(ServerSocketThread.ServerSocketHandler handler, Object value, ValueThread valueThread, AtomicBoolean keepRunning) throws Throwable {
        handler.handle((ServerSocket) value, valueThread, keepRunning);
    }



    /**
     * Matches the interface's default error behaviour by only printing the stack trace.
     */
    public static void $default$error(ServerSocketThread.ServerSocketHandler handler, ServerSocket value, ValueThread valueThread, boolean handling, Throwable e) {
        e.printStackTrace();
    }
}
