/*
 * Registry of event trees per category: get creates a handler on first use and keeps it in a
 * static map guarded by the class lock. invoke tries the trees in registration order and stops at
 * the first that handles the path.
 */
package com.zenvitec.events;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared handler per category; invoke passes a path to every registered event tree until one
 * handles it.
 */
public class EventHandler {

    private static final Map<String, EventHandler> HANDLERS = new HashMap<>();

    /**
     * Copy-on-write, so invoke iterates a snapshot and events may be added or removed meanwhile,
     * even from inside a listener.
     */
    private final List<IEvent> events = new CopyOnWriteArrayList<>();

    public static synchronized EventHandler get(String category) {
        EventHandler handler = HANDLERS.get(category);
        if (handler == null)
            HANDLERS.put(category, handler = new EventHandler());
        return handler;
    }

    public void addEvent(IEvent event) {
        if (event != null && !events.contains(event))
            events.add(event);
    }

    public void removeEvent(IEvent event) {
        events.remove(event);
    }

    public boolean invoke(String path, Bundle bundle) {
        for (IEvent event : events)
            if (event.invoke(path, bundle))
                return true;
        return false;
    }
}
