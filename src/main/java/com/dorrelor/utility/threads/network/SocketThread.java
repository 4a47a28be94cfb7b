/*
 * Specializes ValueThread for a single Socket. The socket is given directly or produced by a
 * SocketFetcher, and a SocketHandler receives it on the worker thread. Each setter forwards to
 * ValueThread and returns this for chaining, and setSocket and setSocketFetcher throw IOException
 * after close().
 */
package com.dorrelor.utility.threads.network;

import com.dorrelor.utility.threads.ValueThread;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SocketThread
        extends ValueThread<Socket>
{
    public SocketThread(SocketFetcher fetcher, SocketHandler handler) {
        super(fetcher, handler);
    }

    public SocketThread(Socket socket, SocketHandler handler) {
        super(socket, handler);
    }

    public SocketThread(SocketFetcher fetcher) {
        super(fetcher);
    }

    public SocketThread(Socket socket) {
        super(socket);
    }

    public SocketThread setSocketFetcher(SocketFetcher fetcher) throws IOException {
        super.setFetcher(fetcher);
        return this;
    }

    public SocketThread setSocket(Socket socket) throws IOException {
        super.setValue(socket);
        return this;
    }

    public SocketThread setSocketHandler(SocketHandler handler) {
        super.setHandler(handler);
        return this;
    }

    /**
     * True by default, so the socket is closed once the handler returns. Pass false to keep it
     * open after the run.
     */
    public SocketThread setWillCloseSocket(boolean willClose) {
        super.setWillCloseValue(willClose);
        return this;
    }





    public interface SocketFetcher extends ValueThread.Fetcher<Socket> {
        Socket fetch() throws IOException;
    }

    public interface SocketHandler extends ValueThread.Handler<Socket> {
        void handle(Socket socket, ValueThread<Socket> valueThread, AtomicBoolean keepRunning) throws Throwable;
        default void error(Socket socket, ValueThread<Socket> valueThread, boolean handling, Throwable e) {
            e.printStackTrace();
        }
    }
}
