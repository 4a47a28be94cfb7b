/*
 * Routes named "media" events to a MusicController: each of the seven events in one lazily built
 * group calls the matching controller method. The group is built once and cached in event;
 * registerEvents and unregisterEvents add or remove that same object on the current EventHandler.
 * The handler defaults to MediaEvents.HANDLER, and setEventHandler moves the group from the old
 * handler to the new one. Every listener returns true only when it acted, and false when the
 * controller is null or the bundle lacks a usable value.
 */
package com.dorrelor.utility.services.music;

import android.net.Uri;
import android.os.Bundle;

import com.dorrelor.utility.services.music.container.Music;
import com.zenvitec.builder.EventBuilder;
import com.zenvitec.events.Event;
import com.zenvitec.events.EventHandler;
import com.zenvitec.events.IEvent;

public class MusicEvents {
    /**
     * Read by each listener when its event fires, not when the group is built, so a later change
     * of this field is seen by already registered events.
     */
    private MusicController musicController;
    private EventHandler eventHandler;

    /**
     * Only stores the controller and default handler; nothing is registered until registerEvents
     * is called.
     */
    public MusicEvents(MusicController musicController) {
        this.musicController = musicController;

        this.eventHandler = MediaEvents.HANDLER;
    }

    /**
     * Unregisters before swapping so the group is removed from the old handler, then adds it to
     * the new one; skipping the first step would leave the old handler still dispatching to this
     * controller.
     */
    public void setEventHandler(EventHandler eventHandler) {
        unregisterEvents();
        this.eventHandler = eventHandler;
        registerEvents();
    }

    /**
     * Built once by setupEvents and then reused, so the handler is given the same object on add
     * and on remove.
     */
    private IEvent event;
    /**
     * Does nothing when the group already exists, so repeated register and unregister calls never
     * rebuild the listeners.
     */
    private void setupEvents() {
        if (event != null)
            return;

        event = EventBuilder.builder()
                .buildEventGroup("media")
                    .addEvent("event__exit")
                    .withEventListener(new Event.OnEventListener() {
                        @Override
                        public boolean onEvent(String name, Bundle bundle) {
                            // Exit stops the controller's service; true tells the dispatcher the
                            // event was handled.
                            if (musicController != null) {
                                musicController.stopSelf();
                                return true;
                            }

                            return false;
                        }
                    })
                    .done()
                    .addEvent("event__unload")
                    .withEventListener(new Event.OnEventListener() {
                        @Override
                        public boolean onEvent(String name, Bundle bundle) {
                            if (musicController != null) {
                                musicController.setState(MusicController.MediaState.UNLOADED);
                                return true;
                            }

                            return false;
                        }
                    })
                    .done()
                    .addEvent("event__load")
                    .withEventListener(new Event.OnEventListener() {
                        @Override
                        public boolean onEvent(String name, Bundle bundle) {
                            // The "uri" key must be present; if its value is null, getString falls
                            // back to "", which gives a Music whose isValid is false.
                            if (musicController != null && bundle != null && bundle.containsKey("uri")) {
                                Uri uri = Uri.parse(bundle.getString("uri", ""));
                                Music music = new Music(uri);
                                musicController.load(music);
                                return true;
                            }

                            return false;
                        }
                    })
                    .done()
                    .addEvent("event__stop")
                    .withEventListener(new Event.OnEventListener() {
                        @Override
                        public boolean onEvent(String name, Bundle bundle) {
                            if (musicController != null) {
                                musicController.setState(MusicController.MediaState.STOPPED);
                                return true;
                            }

                            return false;
                        }
                    })
                    .done()
                    .addEvent("event__pause")
                    .withEventListener(new Event.OnEventListener() {
                        @Override
                        public boolean onEvent(String name, Bundle bundle) {
                            if (musicController != null) {
                                musicController.setState(MusicController.MediaState.PAUSED);
                                return true;
                            }

                            return false;
                        }
                    })
                    .done()
                    .addEvent("event__play")
                    .withEventListener(new Event.OnEventListener() {
                        @Override
                        public boolean onEvent(String name, Bundle bundle) {
                            if (musicController != null) {
                                musicController.setState(MusicController.MediaState.PLAYING);
                                return true;
                            }

                            return false;
                        }
                    })
                    .done()
                    .addEvent("event__seek_to")
                    .withEventListener(new Event.OnEventListener() {
                        @Override
                        public boolean onEvent(String name, Bundle bundle) {
                            if (musicController != null && bundle != null && bundle.containsKey("msec")) {
                                // Bundle.getInt returns the default -1 when the value is not an
                                // int, so a missing or mistyped position is rejected by the check
                                // below and the event reports false.
                                int msec = bundle.getInt("msec", -1);
                                if (msec >= 0) {
                                    musicController.seekTo(msec);
                                    return true;
                                }
                            }

                            return false;
                        }
                    })
                    .done()
                .done()
                .build();
    }

    /**
     * Builds the group on first use (a failure is only printed), then adds it to the handler; a
     * null handler makes this a no-op.
     */
    public void registerEvents() {
        try {
            if (event == null)
                setupEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (eventHandler != null)
            eventHandler.addEvent(event);
    }

    /**
     * Also builds the group if needed, so the object passed to removeEvent is the one
     * registerEvents adds.
     */
    public void unregisterEvents() {
        try {
            if (event == null)
                setupEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (eventHandler != null)
            eventHandler.removeEvent(event);
    }
}
