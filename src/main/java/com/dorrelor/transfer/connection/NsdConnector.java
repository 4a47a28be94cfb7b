/*
 * Discovers network services of one DNS-SD type through Android's NsdManager and keeps a live map
 * from service name to service info. startDiscovery installs an inner listener that clears the map
 * when discovery starts, stops or fails. The listener also adds or removes services as they are
 * found or lost, after type and optional filter checks, and reports stored changes to the public
 * Listener. An optional system DiscoveryListener receives the callbacks before the connector
 * handles them. resolve looks up a service by name in the map, or takes an info directly, and
 * passes it to NsdManager. The manager is looked up from a Context only while none is stored, and
 * is kept for later calls.
 */
package com.dorrelor.transfer.connection;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NsdConnector implements Closeable {
    /**
     * Server registers this same type, so by default the two find each other.
     */
    private static final String DEFAULT_TYPE = "_nsdchat._tcp.";

    private NsdManager nsdManager;
    /**
     * Keyed by service name and guarded by synchronizing on the map itself; the same map is passed
     * to the listener, so a listener that iterates it needs that lock to avoid concurrent changes.
     */
    public final Map<String,NsdServiceInfo> services;
    /**
     * Non-null while a discovery is active or pending; it marks which inner listener's callbacks
     * may still change state.
     */
    private NsdListener nsdListener;
    /**
     * Type of the current discovery; found or lost events for other types are not stored.
     */
    private String nsdType;

    public Filter filter;
    public Listener listener;

    public NsdConnector() {
        services = new HashMap<>(1);
    }

    @Override
    public void close() throws IOException {
        // Stops discovery only if one is running, and logs any failure instead of throwing, so
        // closing while idle or closing twice does not throw.
        try {
            if(nsdListener != null)
                stopDiscovery();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void resolve(Context context, String name, NsdManager.ResolveListener resolver) {
        if(context == null)
            throw new NullPointerException("No context attached");

        // A new manager is looked up only when none is stored; otherwise null is passed on and the
        // stored manager is used.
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

        resolve(manager, name, resolver);
    }

    public void resolve(Context context, NsdServiceInfo info, NsdManager.ResolveListener resolver) {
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

        resolve(manager, info, resolver);
    }

    /**
     * Looks the name up in the discovered map, so this works only for services seen by the current
     * discovery; an unknown or null name throws.
     */
    public void resolve(NsdManager manager, String name, NsdManager.ResolveListener resolver) {
        NsdServiceInfo info;
        synchronized (services) {
            info = services.get(name);
        }
        if(info != null)
            resolve(manager, info, resolver);
        else
            throw new IllegalArgumentException("No service found for: " + (null == name ? "null" : name));
    }

    public void resolve(NsdManager manager, NsdServiceInfo info, NsdManager.ResolveListener resolver) {
        if(manager == null && nsdManager == null)
            throw new NullPointerException("No manager attached");

        if (info == null)
            throw new NullPointerException("No service to resolve");

        // A passed manager replaces the stored one and is kept for later calls.
        if(manager != null)
            nsdManager = manager;

        nsdManager.resolveService(info, resolver);
    }

    public boolean isDiscovering() {
        return nsdListener != null;
    }

    public void startDiscovery(Context context) {
        startDiscovery(context, DEFAULT_TYPE, null);
    }

    public void startDiscovery(Context context, NsdManager.DiscoveryListener discoveryListener) {
        startDiscovery(context, DEFAULT_TYPE, discoveryListener);
    }

    public void startDiscovery(Context context, String type) {
        startDiscovery(context, type, null);
    }

    public void startDiscovery(Context context, String type, NsdManager.DiscoveryListener discoveryListener) {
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

        startDiscovery(manager, type, discoveryListener);
    }

    public void startDiscovery(NsdManager manager) {
        startDiscovery(manager, DEFAULT_TYPE, null);
    }

    public void startDiscovery(NsdManager manager, NsdManager.DiscoveryListener discoveryListener) {
        startDiscovery(manager, DEFAULT_TYPE, discoveryListener);
    }

    public void startDiscovery(NsdManager manager, String type) {
        startDiscovery(manager, type, null);
    }

    public void startDiscovery(NsdManager manager, String type, NsdManager.DiscoveryListener discoveryListener) {
        if(manager == null && nsdManager == null)
            throw new NullPointerException("No manager attached");

        if(type == null)
            throw new NullPointerException("No type attached");

        // Only one discovery runs at a time; the stop callback must clear the listener before
        // another discovery can start.
        if(nsdListener != null)
            throw new IllegalStateException("Already discovering");

        // The listener and type are set before the call so that callbacks arriving at once find
        // them in place; if the call throws, both are reset so a new attempt is allowed.
        nsdListener = new NsdListener(discoveryListener);
        nsdType = type;
        if(manager != null)
            nsdManager = manager;

        try {
            nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, nsdListener);
        } catch (RuntimeException e) {
            nsdListener = null;
            nsdType = null;
            throw e;
        }
    }

    /**
     * Stopping is asynchronous: state is cleared only in onDiscoveryStopped, so isDiscovering
     * stays true until that callback arrives.
     */
    public void stopDiscovery() {
        if(nsdManager != null && nsdListener != null)
            nsdManager.stopServiceDiscovery(nsdListener);
        else
            throw new IllegalStateException("Not discovering");
    }

    /**
     * Forwards system callbacks to the optional wrapped listener, then changes the connector's
     * state only while this listener is the current one. Each forward is wrapped in catch-all
     * logging, so a failing listener cannot skip the state updates that follow.
     */
    private class NsdListener implements NsdManager.DiscoveryListener {
        private NsdManager.DiscoveryListener listener;

        public NsdListener(NsdManager.DiscoveryListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDiscoveryStarted(String regType) {
            try {
                // If another listener has become current in the meantime, its discovery is stopped
                // and this one takes over.
                if (nsdListener != null && nsdListener != this)
                    stopDiscovery();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The start is reported to the public listener only when this listener was already
            // current, as set by startDiscovery; the map is cleared in either case.
            boolean wasCurrent = nsdListener == this;
            nsdListener = this;

            synchronized (services) {
                services.clear();
            }

            try {
                if(listener != null)
                    listener.onDiscoveryStarted(regType);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if(wasCurrent)
                try {
                    if (NsdConnector.this.listener != null)
                        NsdConnector.this.listener.onChanged(services, null, null, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            try {
                if (listener != null)
                    listener.onDiscoveryStopped(serviceType);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if(nsdListener != this)
                return;

            nsdListener = null;
            nsdType = null;

            try {
                if (NsdConnector.this.listener != null)
                    NsdConnector.this.listener.onChanged(services, null, null, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            synchronized (services) {
                services.clear();
            }
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            try {
                if (listener != null)
                    listener.onStartDiscoveryFailed(serviceType, errorCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Asks the manager to stop this listener even after a failed start, and ignores any
            // error from that call.
            try {
                if (nsdManager != null)
                    nsdManager.stopServiceDiscovery(this);
            } catch (Throwable ignore) {}

            if(nsdListener != this)
                return;

            nsdListener = null;
            nsdType = null;

            synchronized (services) {
                services.clear();
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            try {
                if (listener != null)
                    listener.onStopDiscoveryFailed(serviceType, errorCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            if(serviceInfo == null)
                return;

            try {
                if (listener != null)
                    listener.onServiceFound(serviceInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Events for a type other than the one being discovered still reach the wrapped
            // listener but are not stored.
            if(nsdType != null && !nsdType.equals(serviceInfo.getServiceType()))
                return;

            String name = serviceInfo.getServiceName();
            if(name == null)
                return;

            // The filter decides which names are kept; if the filter throws, the service is kept.
            try {
                if(filter != null && !filter.filter(name, serviceInfo))
                    return;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            synchronized (services) {
                // A service found again under the same name replaces the earlier info.
                services.put(name, serviceInfo);
            }

            try {
                if (NsdConnector.this.listener != null)
                    NsdConnector.this.listener.onChanged(services, name, serviceInfo, true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            if(serviceInfo == null)
                return;

            try {
                if (listener != null)
                    listener.onServiceLost(serviceInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if(nsdType != null && !nsdType.equals(serviceInfo.getServiceType()))
                return;

            String name = serviceInfo.getServiceName();
            if(name == null)
                return;

            // Removal goes by name only, so a lost service removes whatever info is stored under
            // that name.
            synchronized (services) {
                services.remove(name);
            }

            try {
                if (NsdConnector.this.listener != null)
                    NsdConnector.this.listener.onChanged(services, name, serviceInfo, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the whole map plus the changed entry; serviceName and serviceInfo are null when
     * discovery starts (isAdded true) and when it stops (isAdded false).
     */
    public interface Listener {
        void onChanged(Map<String,NsdServiceInfo> services, String serviceName, NsdServiceInfo serviceInfo,
                       boolean isAdded);
    }

    /**
     * Returns true to keep a found service.
     */
    public interface Filter {
        boolean filter(String name, NsdServiceInfo serviceInfo);
    }
}
