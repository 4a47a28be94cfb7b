/*
 * Accepts TCP connections on a ServerSocket and can advertise its port on the local network
 * through NsdManager under a chosen name. Registration is asynchronous: registerOnNetwork installs
 * an inner listener whose callbacks record the info the system actually registered. The same
 * callbacks notify the public Listener and clear the state once the service is unregistered or
 * registration fails. close withdraws any registration and then closes the socket; after that, the
 * socket methods throw IllegalStateException.
 */
package com.dorrelor.transfer.connection;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Server implements Closeable {
    /**
     * Matches NsdConnector's default type, so that class's discovery finds this server.
     */
    private static final String TYPE = "_nsdchat._tcp.";

    private NsdManager nsdManager;
    private NsdServiceInfo nsdInfo;
    private ServerSocket server;
    private int port;
    /**
     * Current registration listener; set by registerOnNetwork and cleared when an unregistered or
     * failure callback arrives for it.
     */
    private NsdListener nsdListener;

    public Listener listener;

    public Server() throws IOException {
        // Port 0 lets the system pick a free port, and the next constructor reads the real number
        // back from the socket.
        this(0);
    }

    public Server(int port) throws IOException {
        server = new ServerSocket(port);
        this.port = server.getLocalPort();
    }

    public boolean isClosed() {
        return server == null;
    }

    @Override
    public void close() throws IOException {
        try {
            if(nsdListener != null)
                unregisterOnNetwork();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // server is set to null in finally, so isClosed turns true even if closing the socket
        // throws.
        try {
            if (server != null)
                server.close();
        } finally {
            server = null;
        }
    }

    public final ServerSocket getOrThrowIfClosed() {
        // Reads the field once, so a concurrent close cannot turn it null between the check and
        // the return.
        ServerSocket server = this.server;
        if (server == null)
            throw new IllegalStateException("Already closed");

        return server;
    }

    public int getPort() {
        return port;
    }

    public void setTimeout(int timeout) throws SocketException {
        getOrThrowIfClosed().setSoTimeout(timeout);
    }

    public Socket accept() throws IOException {
        return getOrThrowIfClosed().accept();
    }

    public String getRegisteredNameOnNetwork() {
        // Once registration succeeds, nsdInfo is replaced by the system's info, so the name can
        // differ from the requested one if the system renamed the service to avoid a conflict.
        NsdServiceInfo info = nsdInfo;
        if(info == null)
            throw new IllegalStateException("Not registered");

        return info.getServiceName();
    }

    public boolean isRegisteredOnNetwork() {
        return nsdListener != null;
    }

    public void registerOnNetwork(Context context, String name) {
        registerOnNetwork(context, name, null);
    }

    public void registerOnNetwork(Context context, String name, NsdManager.RegistrationListener registrationListener) {
        if(context == null)
            throw new NullPointerException("No context attached");

        NsdManager manager = null;
        if(nsdManager == null) {
            try {
                manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            if(manager == null)
                throw new IllegalStateException("Nsd manager not available");
        }

        registerOnNetwork(manager, name, registrationListener);
    }

    public void registerOnNetwork(NsdManager manager, String name) {
        registerOnNetwork(manager, name, null);
    }

    public void registerOnNetwork(NsdManager manager, String name, NsdManager.RegistrationListener registrationListener) {
        if(manager == null && nsdManager == null)
            throw new NullPointerException("No manager attached");

        if(name == null)
            throw new NullPointerException("No name attached");

        if(manager != null)
            nsdManager = manager;

        // A registration still in place is withdrawn first; its later callbacks find they are no
        // longer current and change no state.
        if(nsdListener != null) {
            try {
                unregisterOnNetwork(nsdListener);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        nsdInfo = new NsdServiceInfo();
        nsdInfo.setServiceName(name);
        nsdInfo.setServiceType(TYPE);
        // Advertises the port read from the socket at construction.
        nsdInfo.setPort(port);

        nsdListener = new NsdListener(registrationListener);
        try {
            nsdManager.registerService(nsdInfo, NsdManager.PROTOCOL_DNS_SD, nsdListener);
        } catch (RuntimeException e) {
            nsdListener = null;
            throw e;
        }
    }

    public void unregisterOnNetwork() {
        unregisterOnNetwork(nsdListener);
    }

    /**
     * Takes the listener explicitly so callbacks can withdraw a registration that is no longer
     * current.
     */
    private void unregisterOnNetwork(NsdListener listener) {
        if(nsdManager == null || listener == null)
            throw new IllegalStateException("Not registered");

        nsdManager.unregisterService(listener);
    }

    private class NsdListener implements NsdManager.RegistrationListener {
        /**
         * Counts failed unregistration attempts; retries stop after three.
         */
        private int unRetries = 0;
        private NsdManager.RegistrationListener listener;

        public NsdListener(NsdManager.RegistrationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            if(serviceInfo == null)
                return;

            // A registration that completes after being replaced, or after close, is withdrawn at
            // once instead of being recorded.
            if(nsdListener != this || isClosed()) {
                try {
                    unregisterOnNetwork(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return;
            }

            nsdInfo = serviceInfo;
            nsdListener = this;

            try {
                if (listener != null)
                    listener.onServiceRegistered(serviceInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                String name = serviceInfo.getServiceName();
                Listener listener = Server.this.listener;
                if(name == null || listener != null)
                    listener.onRegistered(name, serviceInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            if(serviceInfo == null)
                return;

            try {
                if (listener != null)
                    listener.onServiceUnregistered(serviceInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            unregisterSelf(serviceInfo);
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            if(serviceInfo == null)
                return;

            try {
                if (listener != null)
                    listener.onRegistrationFailed(serviceInfo, errorCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Also sends an unregister for the failed registration, ignoring errors, before
            // clearing state.
            try {
                unregisterOnNetwork(this);
            } catch (Throwable ignore) { }

            unregisterSelf(serviceInfo);
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            if(serviceInfo == null)
                return;

            try {
                if (listener != null)
                    listener.onUnregistrationFailed(serviceInfo, errorCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Retries the unregistration on the first three failures, while the counter is 0, 1
            // and 2, then gives up; the state is cleared after every failure either way.
            if(unRetries++ < 3) {
                try {
                    unregisterOnNetwork(this);
                } catch (Throwable ignore) { }
            }

            unregisterSelf(serviceInfo);
        }

        /**
         * Clears the registration state and notifies the public listener only when this listener
         * is still current, so callbacks from a stale listener change nothing.
         */
        private void unregisterSelf(NsdServiceInfo info) {
            if(info == null)
                return;

            if(nsdListener != this)
                return;

            nsdInfo = null;
            nsdListener = null;

            try {
                String name = info.getServiceName();
                Listener listener = Server.this.listener;
                if(name == null || listener != null)
                    listener.onUnregistered(name, info);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Told the registered name and info once the system confirms the registration, and again when
     * the registration ends.
     */
    public interface Listener {
        void onRegistered(String name, NsdServiceInfo info);
        void onUnregistered(String name, NsdServiceInfo info);
    }
}
