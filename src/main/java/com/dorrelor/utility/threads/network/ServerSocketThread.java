/*
 * Specializes ValueThread for a ServerSocket and supplies an accept loop that starts one
 * SocketThread per incoming connection. The setters forward to ValueThread and return this, so
 * configuration can be chained before start(). The nested SocketHandler turns the listening socket
 * into per-connection workers that all share one SocketThread.SocketHandler.
 */
package com.dorrelor.utility.threads.network;

import com.dorrelor.utility.threads.ValueThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServerSocketThread
        extends ValueThread<ServerSocket>
{
    public ServerSocketThread(ServerSocketFetcher fetcher, ServerSocketHandler handler) {
        super(fetcher, handler);
    }

    public ServerSocketThread(ServerSocket socket, ServerSocketHandler handler) {
        super(socket, handler);
    }

    public ServerSocketThread(ServerSocketFetcher fetcher) {
        super(fetcher);
    }

    public ServerSocketThread(ServerSocket socket) {
        super(socket);
    }

    public ServerSocketThread setServerSocketFetcher(ServerSocketFetcher fetcher) throws IOException {
        super.setFetcher(fetcher);
        return this;
    }

    public ServerSocketThread setServerSocket(ServerSocket socket) throws IOException {
        super.setValue(socket);
        return this;
    }

    public ServerSocketThread setServerSocketHandler(ServerSocketHandler handler) {
        super.setHandler(handler);
        return this;
    }

    /**
     * Unless this is set to false, the server socket is closed after the accept loop ends.
     */
    public ServerSocketThread setWillCloseServerSocket(boolean willClose) {
        super.setWillCloseValue(willClose);
        return this;
    }





    public interface ServerSocketHandler extends ValueThread.Handler<ServerSocket> {
        void handle(ServerSocket serverSocket, ValueThread<ServerSocket> valueThread, AtomicBoolean keepRunning) throws Throwable;

        default void error(ServerSocket serverSocket, ValueThread<ServerSocket> valueThread, boolean handling, Throwable e){
            e.printStackTrace();
        }
    }

    public interface ServerSocketFetcher extends ValueThread.Fetcher<ServerSocket>{
        ServerSocket fetch() throws IOException;
    }

    /**
     * Adapts one per-connection SocketThread.SocketHandler into a server-side handler. The
     * connection handler is read once per handle() call, so replacing it affects only the next
     * run.
     */
    public static class SocketHandler
            implements ServerSocketHandler
    {
        private SocketThread.SocketHandler mHandler;
        public SocketHandler(SocketThread.SocketHandler handler) {
            mHandler = handler;
        }

        public void setHandler(SocketThread.SocketHandler handler) {
            mHandler = handler;
        }

        @Override
        public void handle(ServerSocket serverSocket, ValueThread<ServerSocket> valueThread, AtomicBoolean keepRunning) throws Throwable {
            SocketThread.SocketHandler handler = mHandler;
            if(handler == null) return;
            // Loops until stop() or close() clears keepRunning. A SocketTimeoutException only
            // re-checks the flag, so a timeout on the server socket limits how long stopping
            // takes. Other accept failures leave handle() and reach error() through ValueThread.
            while(keepRunning.get()){
                Socket socket;
                try {
                    socket = serverSocket.accept();
                    if(socket == null) continue;
                }catch(SocketTimeoutException ignore){
                    continue;
                }
                try {
                    // Each connection gets its own SocketThread built from the socket itself. Its
                    // default close flag closes the socket when its handler returns.
                    new SocketThread(socket).setSocketHandler(handler).start();
                }catch(Throwable t){
                    // If the worker cannot be set up, the socket is closed, the failure goes to
                    // this adapter's error(), and accepting stops.
                    try {
                        socket.close();
                    }catch(Throwable tt){}
                    try {
                        error(serverSocket, valueThread, true, t);
                    }catch(Throwable tt){}
                    break;
                }
            }
        }

        @Override
        public void error(ServerSocket serverSocket, ValueThread<ServerSocket> valueThread, boolean handling, Throwable e) {
            e.printStackTrace();
        }
    }
}
