/*
 * Sends media events through one shared event handler under the "media" category, using the string
 * constants in Events, Callbacks and Callbacks.State as subcategories. run builds the handler path
 * and reports whether the handler accepted it. getByMediaState converts a controller state into
 * the matching state subcategory.
 */
package com.dorrelor.utility.services.music;

import android.os.Bundle;

import com.zenvitec.builder.PathBuilder;
import com.zenvitec.events.EventHandler;

public class MediaEvents {

    public static final String CATEGORY = "media";
    /**
     * Looked up once when the class loads; if it is null every run call returns false.
     */
    public static final EventHandler HANDLER = EventHandler.get(CATEGORY);

    public static boolean run(String subCategory) {
        return run(subCategory, null);
    }
    /**
     * The target path is built from CATEGORY and the subcategory; returns the handler's result, or
     * false when there is no handler or the invocation throws.
     */
    public static boolean run(String subCategory, Bundle bundle) {
        try {
            if(HANDLER != null) {
                return HANDLER.invoke(PathBuilder.build(CATEGORY, subCategory), bundle);
            }
        } catch (Exception e) {//ignored
            e.printStackTrace();
        }

        return false;
    }

    public static class Events {
        public static final String PLAY = "event__play";
        public static final String PAUSE = "event__pause";
        public static final String SEEK_TO = "event__seek_to";
        public static final String STOP = "event__stop";
        public static final String LOAD = "event__load";
        public static final String UNLOAD = "event__unload";
        public static final String EXIT = "event__exit";
    }

    public static class Callbacks {
        public static final String OnBufferingUpdate = "callback__on_buffering_update";
        public static final String OnComplete = "callback__on_complete";
        public static final String OnError = "callback__on_error";
        public static final String OnInfo = "callback__on_info";
        public static final String OnPrepared = "callback__on_prepared";
        public static final String OnSeekComplete = "callback__on_seek_complete";

        public static class State {
            public static final String UNLOADED = "callback_state__unloaded";
            public static final String STOPPED = "callback_state__stopped";
            public static final String PAUSED = "callback_state__paused";
            public static final String PLAYING = "callback_state__playing";

            /**
             * Maps each controller state to its state callback name, for example PAUSED gives
             * "callback_state__paused"; null input, or a state not listed, gives null.
             */
            public static String getByMediaState(MusicController.MediaState state) {
                if(state == null) {
                    return null;
                }

                switch (state) {
                    case PLAYING: return PLAYING;
                    case PAUSED: return PAUSED;
                    case STOPPED: return STOPPED;
                    case UNLOADED: return UNLOADED;
                }

                return null;
            }
        }
    }

}
