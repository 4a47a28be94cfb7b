/*
 * Leaf of an event tree. invoke needs a listener and a name equal to the path after
 * PathBuilder.format. The listener's own return value then decides whether the event counts as
 * handled, so on false callers try the next event.
 */
package com.zenvitec.events;

import android.os.Bundle;

import com.zenvitec.builder.PathBuilder;

/**
 * A named leaf event; its listener runs when the remaining path equals the name.
 */
public class Event implements IEvent {

    public interface OnEventListener {
        boolean onEvent(String name, Bundle bundle);
    }

    private final String name;
    private final OnEventListener listener;

    public Event(String name, OnEventListener listener) {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean invoke(String path, Bundle bundle) {
        return listener != null && name.equals(PathBuilder.format(path)) && listener.onEvent(name, bundle);
    }
}
