/*
 * Two static maps hold the registrations and the running discoveries. All NsdManager instances in
 * the process share them. Every call only posts its work to the single executor, so map changes
 * and callbacks happen in call order on that thread, after the call has returned. Registering or
 * unregistering notifies each discovery of the same type. Starting a discovery replays the
 * services already registered, and resolving looks a service up by name and type.
 */
package com.dorrelor;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for Android's network service discovery (NsdManager), which nothing answers under
 * Robolectric: services registered in this process are found by discoveries of their type and
 * resolve to this machine's loopback address. Callbacks come on one thread of its own, as NSD's do.
 * Registered for every run in robolectric.properties.
 */
@Implements(NsdManager.class)
public class LoopbackNsd {
    /**
     * Insertion order makes a new discovery report services in the order they were registered. The
     * map is read and written only on the executor thread.
     */
    private static final Map<NsdManager.RegistrationListener, NsdServiceInfo> services = new LinkedHashMap<>();
    /**
     * Starting discovery again with the same listener replaces its type.
     */
    private static final Map<NsdManager.DiscoveryListener, String> discoveries = new LinkedHashMap<>();
    /**
     * A daemon thread does not keep the JVM alive after the tests end.
     */
    private static final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nsd");
        t.setDaemon(true);
        return t;
    });

    @Implementation
    protected void registerService(NsdServiceInfo info, int protocol, NsdManager.RegistrationListener listener) {
        // A fresh info holds only the name, type and port, so the caller's object is not stored.
        NsdServiceInfo service = info(info.getServiceName(), info.getServiceType());
        service.setPort(info.getPort());
        thread.execute(() -> {
            services.put(listener, service);
            // The registration callback and each discovery get a new info with name and type but
            // no port.
            listener.onServiceRegistered(info(service.getServiceName(), service.getServiceType()));
            // Iterating over a copy lets a callback start or stop discoveries without a
            // ConcurrentModificationException.
            for (Map.Entry<NsdManager.DiscoveryListener, String> d : new ArrayList<>(discoveries.entrySet()))
                if (d.getValue().equals(service.getServiceType()))
                    d.getKey().onServiceFound(info(service.getServiceName(), service.getServiceType()));
        });
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        thread.execute(() -> {
            NsdServiceInfo service = services.remove(listener);
            // Unregistering a listener that is not registered, or unregistering it twice, reports
            // a failure with a null info.
            if (service == null) {
                listener.onUnregistrationFailed(null, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            // This listener gets the stored info, port included.
            listener.onServiceUnregistered(service);
            for (Map.Entry<NsdManager.DiscoveryListener, String> d : new ArrayList<>(discoveries.entrySet()))
                if (d.getValue().equals(service.getServiceType()))
                    d.getKey().onServiceLost(info(service.getServiceName(), service.getServiceType()));
        });
    }

    @Implementation
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        thread.execute(() -> {
            discoveries.put(listener, type);
            listener.onDiscoveryStarted(type);
            // Services registered before this discovery are reported right after
            // onDiscoveryStarted.
            for (NsdServiceInfo service : new ArrayList<>(services.values()))
                if (type.equals(service.getServiceType()))
                    listener.onServiceFound(info(service.getServiceName(), type));
        });
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        thread.execute(() -> {
            // Stopping an unknown or already stopped listener reports a failure instead.
            String type = discoveries.remove(listener);
            if (type != null)
                listener.onDiscoveryStopped(type);
            else
                listener.onStopDiscoveryFailed(null, NsdManager.FAILURE_INTERNAL_ERROR);
        });
    }

    @Implementation
    protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
        thread.execute(() -> {
            // The first match in registration order wins. Its host is the loopback address and its
            // port is the registered one.
            for (NsdServiceInfo service : services.values())
                if (service.getServiceName().equals(info.getServiceName()) && service.getServiceType().equals(info.getServiceType())) {
                    NsdServiceInfo resolved = info(service.getServiceName(), service.getServiceType());
                    resolved.setHost(InetAddress.getLoopbackAddress());
                    resolved.setPort(service.getPort());
                    listener.onServiceResolved(resolved);
                    return;
                }
            // When no match is found, the caller's own info is handed back.
            listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
        });
    }

    /**
     * Only name and type are set; host and port stay unset.
     */
    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
