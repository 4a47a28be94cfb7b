package com.zenvitec.events;

import android.os.Bundle;

/**
 * A node of an event tree: a group or a single event, addressed by a path of names.
 */
public interface IEvent {

    String getName();

    /**
     * Returns true if a listener at the given path handled the event.
     */
    boolean invoke(String path, Bundle bundle);
}
