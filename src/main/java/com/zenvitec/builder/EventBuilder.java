/*
 * Fluent builder for one event tree. The inner builders are non-static inner classes, so
 * EventItemBuilder.done() adds an Event to the enclosing group's list. GroupBuilder.done() stores
 * the finished EventGroup in the outer builder, and build() returns it.
 */
package com.zenvitec.builder;

import com.zenvitec.events.Event;
import com.zenvitec.events.EventGroup;
import com.zenvitec.events.IEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an event group: builder().buildEventGroup(name).addEvent(name).withEventListener(l)
 * .done() ... .done().build().
 */
public class EventBuilder {

    private IEvent event;

    public static EventBuilder builder() {
        return new EventBuilder();
    }

    public GroupBuilder buildEventGroup(String name) {
        return new GroupBuilder(name);
    }

    /**
     * Null until a group's done() has run; a later group's done() replaces the earlier group.
     */
    public IEvent build() {
        return event;
    }

    public class GroupBuilder {

        private final String name;
        private final List<IEvent> events = new ArrayList<>();

        private GroupBuilder(String name) {
            this.name = name;
        }

        public EventItemBuilder addEvent(String name) {
            return new EventItemBuilder(name);
        }

        public EventBuilder done() {
            event = new EventGroup(name, events);
            return EventBuilder.this;
        }

        public class EventItemBuilder {

            private final String name;
            private Event.OnEventListener listener;

            private EventItemBuilder(String name) {
                this.name = name;
            }

            public EventItemBuilder withEventListener(Event.OnEventListener listener) {
                this.listener = listener;
                return this;
            }

            public GroupBuilder done() {
                // A null listener is allowed, but such an Event never reports the event as
                // handled.
                events.add(new Event(name, listener));
                return GroupBuilder.this;
            }
        }
    }
}
