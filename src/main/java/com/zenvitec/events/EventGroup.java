package com.zenvitec.events;

import android.os.Bundle;

import com.zenvitec.builder.PathBuilder;

import java.util.List;

/**
 * A named group: takes the first part of the path and passes the rest to its events.
 */
public class EventGroup implements IEvent {

    private final String name;
    private final List<IEvent> events;

    public EventGroup(String name, List<IEvent> events) {
        this.name = name;
        this.events = events;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean invoke(String path, Bundle bundle) {
        if (!name.equals(PathBuilder.get(path)))
            return false;
        String rest = PathBuilder.nextPath(path);
        for (IEvent event : events)
            if (event.invoke(rest, bundle))
                return true;
        return false;
    }
}
