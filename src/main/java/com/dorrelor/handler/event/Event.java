/*
 * Keeps a registry of events, each shown as an Android notification and tied to a slot in a shared
 * ID pool. A caller gets an Event from create() or createAndEdit() and sets its title, text, icon,
 * content target and actions through an Editor. It then calls run() to post or refresh the
 * notification. Taps, swipe-dismissals and action buttons come back as EVENT_ACTION intents whose
 * extras carry the event id and an action id; handleActionIntent finds the event and runAction
 * passes the call to its listeners. Closing an event frees its pool slot, cancels the
 * notification, runs close listeners and wakes threads blocked in waitUntilClosed.
 */
package com.dorrelor.handler.event;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenvitec.holder.TextHolder;
import com.zenvitec.ids.ID;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

public final class Event implements Closeable {

    /**
     * Callback for close notifications, given the event's pool id and the event itself.
     */
    public interface EventListener{
        void run(int id, Event event);
    }

    /**
     * Lets a caller pass a no-argument lambda where an EventListener is expected; the default
     * method drops the id and event.
     */
    public interface SimpleEventListener extends EventListener{
        @Override
        default void run(int id, Event event) { run(); }

        void run();
    }

    /**
     * Callback for content taps, deletes and action buttons; actionId is EVENT_CONTENT_ACTION_ID,
     * EVENT_DELETE_ACTION_ID or the id of an Action.
     */
    public interface EventActionListener{
        void run(Context context, int id, Event event, String actionId);
    }

    /**
     * Narrows EventActionListener to the context and action id, dropping the event id and
     * instance.
     */
    public interface SimpleEventActionListener extends EventActionListener{
        @Override
        default void run(Context context, int id, Event event, String actionId) { run(context, actionId); }

        void run(Context context, String actionId);
    }

    /**
     * Hook run by updateNotification after the standard fields and actions are set; returning
     * false stops the notification from being posted.
     */
    public interface NotifyBuilder{
        boolean build(Context context, int id, Event event, NotificationCompat.Builder builder);
    }

    /**
     * One notification button; id is the value sent back in EVENT_ACTION_ID_KEY when the button is
     * pressed, so it is mandatory.
     */
    public static final class Action{
        public final String id;
        public final TextHolder title;
        /**
         * When true the action is added as an invisible action, which attachTo only does on API 21
         * and above.
         */
        public boolean hide;
        /**
         * Drawable resource for the button; null is passed to the builder as 0.
         */
        public Integer icon;

        /**
         * Starts with an empty title holder, so attachTo skips this action until a title is set.
         */
        public Action(String id){
            if(id == null) throw new NullPointerException("No action id attached");
            this.id = id;
            icon = null;
            title = new TextHolder();
        }

        public Action(String id, CharSequence title){
            if(id == null) throw new NullPointerException("No action id attached");
            this.id = id;
            icon = null;
            this.title = new TextHolder(title);
        }

        public Action(String id, Integer title){
            if(id == null) throw new NullPointerException("No action id attached");
            this.id = id;
            icon = null;
            this.title = new TextHolder(title);
        }

        public Action(String id, TextHolder title){
            if(id == null) throw new NullPointerException("No action id attached");
            this.id = id;
            icon = null;
            this.title = new TextHolder(title);
        }

        public Action setHidden(boolean value){
            hide = value;
            return this;
        }

        public Action setIconRes(Integer value){
            icon = value;
            return this;
        }

        /**
         * clearText runs first so an earlier resource id or span on the holder cannot take
         * precedence over the new text.
         */
        public Action setTitle(CharSequence title){
            this.title.clearText();
            this.title.text = title;
            return this;
        }

        public Action setTitle(CharSequence title, Object span){
            this.title.clearText();
            this.title.text = title;
            this.title.span = span;
            return this;
        }

        public Action setTitleRes(Integer title){
            this.title.clearText();
            this.title.textRes = title;
            return this;
        }

        public Action setTitleRes(Integer title, Object span){
            this.title.clearText();
            this.title.textRes = title;
            this.title.span = span;
            return this;
        }

        /**
         * Adds this action to the builder with the given pending intent and reports whether it was
         * added. updateNotification uses the result to decide whether to use up the next request
         * code. A false return means either an empty title, a hidden action below API 21, or an
         * exception from the builder.
         */
        boolean attachTo(Context context, NotificationCompat.Builder builder, PendingIntent intent){
            if(context == null) throw new NullPointerException("No context attached");
            if(builder == null) throw new NullPointerException("No notification builder attached");
            if(intent == null) throw new NullPointerException("No pending intent attached");

            // The title is resolved now, with null as the fallback, so a holder that yields
            // nothing is detected on the next line.
            CharSequence title = this.title.getText(context, null);
            if(title == null || title.length() <= 0) return false;

            if(hide){
                try{
                    // Below API 21 a hidden action falls through to return false instead of being
                    // shown as a visible button.
                    if(Build.VERSION.SDK_INT >= 21){
                        builder.addInvisibleAction(icon != null ? icon : 0, title, intent);
                        return true;
                    }
                } catch (Throwable e) { e.printStackTrace(); }
                return false;
            } else{
                try {
                    builder.addAction(icon != null ? icon : 0, title, intent);
                    return true;
                } catch (Throwable e) { e.printStackTrace(); }
                return false;
            }
        }
    }

    /**
     * Fluent configurator bound to one event. Every setter locks the event monitor so edits do not
     * interleave with updateNotification or runAction, which are synchronized on the same object.
     * Changes take effect only on the next run().
     */
    public static final class Editor{

        public final Event event;
        public final int id;

        /**
         * Looks the event up in the pool and fails with IllegalArgumentException if the id is free
         * or maps to another event.
         */
        public Editor(int id){
            Event event = getEvent(id);
            if(event == null) throw new IllegalArgumentException("No event found for id: "+id);
            this.id = event.id;
            this.event = event;
        }

        public Editor(Event event){
            if(event == null) throw new NullPointerException("No event attached");
            this.id = event.id;
            this.event = event;
        }

        public Event get(){ return event; }

        /**
         * Always checks that the notification channel is enabled before posting.
         */
        public boolean run(Context context){
            return event.run(context, true);
        }

        /**
         * Blocks only when the notification was actually posted; if run returns false there may be
         * no notification to dismiss, so waiting could never end.
         */
        public boolean runAndWaitUntilClose(Context context) throws InterruptedException{
            boolean value = run(context);
            if(value) event.waitUntilClosed();
            return value;
        }

        /**
         * timeout is in milliseconds and NO_TIMEOUT waits without limit; see
         * Event.waitUntilClosed.
         */
        public boolean runAndWaitUntilClose(Context context, long timeout) throws TimeoutException, InterruptedException{
            boolean value = run(context);
            if(value) event.waitUntilClosed(timeout);
            return value;
        }

        public String getNotifyChannelId(){
            synchronized (event) {
                return event.channelId;
            }
        }

        public Editor setNotifyChannelId(String channelId){
            if(channelId == null) throw new NullPointerException("No channel id attached");
            synchronized (event) {
                // Setting the same channel id again keeps the cached manager.
                if(channelId.equals(event.channelId)) return this;
                event.channelId = channelId;
                // Dropping the cached manager makes the next run() resolve it again through
                // createNotificationManager, which is also where the default channel is created if
                // it is missing.
                event.notificationManager = null;
                return this;
            }
        }

        public Editor setDeletable(boolean value){
            synchronized (event) {
                event.deletable = value;
                return this;
            }
        }

        public Editor setAutoCancel(boolean value){
            synchronized (event) {
                event.autoCancel = value;
                return this;
            }
        }

        public Editor setWhen(Long value){
            synchronized (event) {
                event.when = value;
                return this;
            }
        }

        /**
         * The builder hook may override anything set here, since it runs last in
         * updateNotification.
         */
        public Editor setNotifyBuilder(NotifyBuilder notifyBuilder){
            synchronized (event) {
                event.notifyBuilder = notifyBuilder;
                return this;
            }
        }

        /**
         * Returns the live holder, so changes made to it directly also show on the next run().
         */
        public TextHolder getTitle(){
            synchronized (event) {
                return event.titleHolder;
            }
        }

        public TextHolder getText(){
            synchronized (event) {
                return event.textHolder;
            }
        }

        /**
         * clearText runs first so a previously set resource id or span cannot override the new
         * text.
         */
        public Editor setTitle(CharSequence title){
            synchronized (event) {
                event.titleHolder.clearText();
                event.titleHolder.text = title;
                return this;
            }
        }

        public Editor setTitle(CharSequence title, Object span){
            synchronized (event) {
                event.titleHolder.clearText();
                event.titleHolder.text = title;
                event.titleHolder.span = span;
                return this;
            }
        }

        public Editor setText(CharSequence text){
            synchronized (event) {
                event.textHolder.clearText();
                event.textHolder.text = text;
                return this;
            }
        }

        public Editor setText(CharSequence text, Object span){
            synchronized (event) {
                event.textHolder.clearText();
                event.textHolder.text = text;
                event.textHolder.span = span;
                return this;
            }
        }

        public Editor setTitleRes(Integer title){
            synchronized (event) {
                event.titleHolder.clearText();
                event.titleHolder.textRes = title;
                return this;
            }
        }

        public Editor setTitleRes(Integer title, Object span){
            synchronized (event) {
                event.titleHolder.clearText();
                event.titleHolder.textRes = title;
                event.titleHolder.span = span;
                return this;
            }
        }

        public Editor setTextRes(Integer text){
            synchronized (event) {
                event.textHolder.clearText();
                event.textHolder.textRes = text;
                return this;
            }
        }

        public Editor setTextRes(Integer text, Object span){
            synchronized (event) {
                event.textHolder.clearText();
                event.textHolder.textRes = text;
                event.textHolder.span = span;
                return this;
            }
        }

        public Editor setSmallIcon(int icon){
            synchronized (event) {
                event.smallIcon = icon;
                return this;
            }
        }

        public Editor setContentPendingIntent(PendingIntent intent){
            synchronized (event) {
                event.contentPendingIntent = intent;
                return this;
            }
        }

        public Editor setContentCls(Class<?> cls){
            synchronized (event) {
                event.contentCls = cls;
                return this;
            }
        }

        public Editor setContentCls(Class<?> cls, int flags){
            synchronized (event) {
                event.contentCls = cls;
                event.contentFlags = flags;
                return this;
            }
        }

        public Editor setContentFlags(int contentFlags){
            synchronized (event) {
                event.contentFlags = contentFlags;
                return this;
            }
        }

        /**
         * Pairs the activity with FLAG_ACTIVITY_SINGLE_TOP so that tapping again reuses an
         * activity already on top instead of stacking another.
         */
        public Editor setContentActivity(Class<? extends Activity> cls){
            synchronized (event) {
                event.contentCls = cls;
                event.contentFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                return this;
            }
        }

        /**
         * Removes every action with this id, not just the first, and also drops any null entries
         * found during the pass.
         */
        public Editor removeAction(String id){
            if(id == null) throw new IllegalArgumentException("No action id attached");
            synchronized (event) {
                Action action;
                for (Iterator<Action> i = event.actions.iterator(); i.hasNext(); ) {
                    action = i.next();
                    if (action == null || id.equals(action.id)) i.remove();
                }
            }
            return this;
        }

        /**
         * Duplicate ids are not rejected; each copy becomes a separate button and each sends the
         * same action id back.
         */
        public Editor addAction(Action action){
            if(action == null) throw new NullPointerException("No action attached");
            synchronized (event) {
                event.actions.add(action);
                return this;
            }
        }

        /**
         * Actions past the twentieth added are kept in the list but never attached, because
         * updateNotification caps them at ID_DISTANCE.
         */
        public Editor addAction(String id, CharSequence title){
            if(id == null) throw new NullPointerException("No action id attached");
            if(title == null) throw new NullPointerException("No title attached");
            synchronized (event) {
                Action action = new Action(id, title);
                event.actions.add(action);
                return this;
            }
        }

        public Editor addAction(String id, int title){
            if(id == null) throw new NullPointerException("No action id attached");
            synchronized (event) {
                Action action = new Action(id, title);
                event.actions.add(action);
                return this;
            }
        }

        public Editor addAction(String id, Integer icon, CharSequence title){
            if(id == null) throw new NullPointerException("No action id attached");
            if(title == null) throw new NullPointerException("No text attached");
            synchronized (event) {
                Action action = new Action(id, title).setIconRes(icon);
                event.actions.add(action);
                return this;
            }
        }

        public Editor addAction(String id, Integer icon, int title){
            if(id == null) throw new NullPointerException("No action id attached");
            synchronized (event) {
                Action action = new Action(id, title).setIconRes(icon);
                event.actions.add(action);
                return this;
            }
        }

        public Editor setContentActionListener(EventActionListener actionListener){
            synchronized (event) {
                event.contentActionListener = actionListener;
                return this;
            }
        }

        /**
         * Replacing this listener also replaces the default one set in the constructor, which
         * closes the event when its notification is dismissed.
         */
        public Editor setDeleteActionListener(EventActionListener actionListener){
            synchronized (event) {
                event.deleteActionListener = actionListener;
                return this;
            }
        }

        /**
         * Single slot listener called for every action id, including content and delete, after the
         * specific content or delete listener.
         */
        public Editor setActionListener(EventActionListener actionListener){
            synchronized (event) {
                event.actionListener = actionListener;
                return this;
            }
        }

        /**
         * Single slot close listener that runs before the ones added with addCloseListener; it is
         * separate from the pool-entry listener set by the static setCloseListener.
         */
        public Editor setCloseListener(EventListener listener){
            synchronized (event) {
                event.closeListener = listener;
                return this;
            }
        }
    }

    /**
     * Intent action that marks intents built by this class; handleActionIntent ignores all other
     * actions.
     */
    public static final String EVENT_ACTION = "event_action";
    public static final String EVENT_ID_KEY = "event_id";
    public static final String EVENT_ACTION_ID_KEY = "event_action_id";
    /**
     * Reserved action ids that runAction routes to the content and delete listeners; user Action
     * ids should differ from these or they will trigger those listeners too.
     */
    public static final String EVENT_CONTENT_ACTION_ID = "event_content_action";
    public static final String EVENT_DELETE_ACTION_ID = "event_delete_action";

    /**
     * Sentinel meaning no time limit for waitUntilClosed, and also the value getTime returns when
     * the clock cannot be read.
     */
    public static final long NO_TIMEOUT = -1L;

    private static final String NOTIFY_TAG = "event_task";
    private static final String DEFAULT_NOTIFY_CHANNEL_ID = "event_channel";
    public static final TextHolder DEFAULT_NOTIFY_TITLE = new TextHolder("Event");
    public static final TextHolder DEFAULT_NOTIFY_TEXT = new TextHolder();
    private static final boolean USE_EXPLICIT_INTENT = true;
    /**
     * Longest single wait in waitUntilClosed in milliseconds, so the closed flag and the deadline
     * are rechecked at least this often.
     */
    private static final long MAX_DELAY = 50L;

    /**
     * FLAG_UPDATE_CURRENT makes reposting replace the extras of an existing pending intent with
     * the same request code; FLAG_IMMUTABLE is added on API 23 and above.
     */
    private static final int INTENT_FLAGS = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    private static final int NOTIFY_ID_MIN = 15900;
    /**
     * Number of action request codes per event; each event's block spans ID_DISTANCE plus 2 codes,
     * counting content and delete.
     */
    private static final int ID_DISTANCE = 20;

    /**
     * Shared pool mapping ids to live events; every access in this class locks this object.
     */
    private static final ID.Pool<Event> EVENTS = new ID.Pool<>();
    /**
     * Returns null when the slot is free or holds an event whose id differs, so a recycled slot
     * never yields the wrong event.
     */
    public static Event getEvent(int id){
        synchronized (EVENTS){
            ID.Pool.Entry<Event> entry = EVENTS.getEntry(id);
            if(entry == null || entry.isEmpty()) return null;
            Event event = entry.getArg();
            if(event == null || event.id != id) return null;
            return event;
        }
    }

    /**
     * Locks the event before the pool, the same order close and isClosed use. If the event is
     * already closed the listener runs at once and false is returned, so callers get the callback
     * either way.
     */
    public static boolean setCloseListener(Event event, EventListener listener){
        synchronized (event){
            if(event.isClosed()){
                if(listener != null)
                    try{ listener.run(event.id, event); } catch (Throwable e){ e.printStackTrace(); }
                return false;
            } else return setCloseListener(event.id, listener);
        }
    }

    /**
     * Installs a callback on the pool entry for this id and returns whether it was installed. Any
     * earlier entry listener is cleared first, even when false is then returned. Passing null just
     * clears it and returns true when the entry still holds the event.
     */
    public static boolean setCloseListener(int id, EventListener listener){
        synchronized (EVENTS){
            ID.Pool.Entry<Event> entry = EVENTS.getEntry(id);
            if(entry == null) return false;
            entry.setListener(null);
            if(entry.isEmpty()) return false;
            Event event = entry.getArg();
            if(event == null || event.id != id) return false;
            if(listener == null) return true;
            // The wrapper ignores calls for another id and calls for an event not yet closed, so
            // the listener only sees a real close of this event.
            entry.setListener((i, e) -> {
                if(id != i) return;
                try {
                    if (!event.isClosed()) return;
                }catch (Throwable t){ t.printStackTrace(); }
                try{
                    listener.run(id, event);
                } catch (Throwable t){ t.printStackTrace(); }
            });
            return true;
        }
    }

    /**
     * Finds the event under the pool lock but closes it after releasing that lock, because close()
     * takes the event monitor and then the pool lock. Doing it the other way round would invert
     * that lock order.
     */
    public static boolean close(int id){
        Event event;
        synchronized (EVENTS){
            ID.Pool.Entry<Event> entry = EVENTS.getEntry(id);
            if(entry == null || entry.isEmpty()) return false;
            event = entry.getArg();
        }
        if(event == null) return false;
        event.close();
        // Returns true only when the event ended up closed after the call.
        return event.isClosed();
    }

    /**
     * Closes every id the pool reports; a failure on one id is printed and the loop carries on
     * with the rest.
     */
    public static void closeAll(){
        try {
            Iterator<Integer> iterator = EVENTS.getIdIterator();
            while (iterator.hasNext()) {
                Integer i = iterator.next();
                if (i == null) continue;
                try {
                    close(i);
                } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }

    public static boolean runAction(int id, String actionId) {
        return Event.runAction(null, id, actionId);
    }

    /**
     * context may be null; it is passed straight through to the listeners. Returns false when no
     * live event has this id.
     */
    public static boolean runAction(Context context, int id, String actionId) {
        if(actionId == null) throw new NullPointerException("No action id attached");
        Event event;
        synchronized (EVENTS) {
            event = getEvent(id);
        }
        if(event == null) return false;
        return event.runAction(context, actionId);
    }

    /**
     * Entry point for EVENT_ACTION intents delivered to a receiver, service or activity. Returns
     * false for other actions, for intents missing either extra, and for any exception. Otherwise
     * it returns runAction's result.
     */
    public static boolean handleActionIntent(Context context, Intent intent){
        if(intent == null) throw new NullPointerException("No intent attached");
        if(!EVENT_ACTION.equals(intent.getAction())) return false;

        try {
            Bundle bundle = intent.getExtras();
            // Both keys are checked first so the default values passed to getInt and getString
            // below are never used as real ids.
            if(bundle == null || !bundle.containsKey(EVENT_ID_KEY) || !bundle.containsKey(EVENT_ACTION_ID_KEY)) return false;
            int id = bundle.getInt(EVENT_ID_KEY, 0);
            String actionId = bundle.getString(EVENT_ACTION_ID_KEY, "");
            return runAction(context, id, actionId);

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Editor createAndEdit(){
        return new Editor(create());
    }

    /**
     * Takes the next id from the pool and builds the event for it under the pool lock, so two
     * callers cannot get the same slot. Throws IllegalStateException when next() returns -1 or the
     * entry for the id is missing or empty.
     */
    public static Event create(){
        synchronized (EVENTS) {
            int id;
            ID.Pool.Entry<Event> entry;
            if (
                    (id = EVENTS.next()) == -1 ||
                            (entry = EVENTS.getEntry(id)) == null ||
                            entry.isEmpty()
            )
                throw new IllegalStateException("Could not create new event");

            // The constructor checks the same entry again and registers itself, so the setEmpty
            // and setArg calls below repeat that step and also clear any listener left from an
            // earlier use of the slot.
            Event value = new Event(id);
            entry.setEmpty(false);
            entry.setArg(value);
            entry.setListener(null);
            return value;
        }
    }

    public final int id;
    /**
     * notifyId and notifyTag together identify this event's notification for notify and cancel.
     */
    public final int notifyId;
    public final int contentId;
    public final int deleteId;
    public final String notifyTag;

    private String channelId;
    /**
     * Cached system service; null means createNotificationManager must resolve it again before
     * anything is posted.
     */
    private NotificationManager notificationManager;
    /**
     * true means the user can swipe the notification away; false makes it ongoing.
     */
    private boolean deletable;
    private boolean autoCancel;
    /**
     * Timestamp shown on the notification; null hides the time.
     */
    private Long when;
    private NotifyBuilder notifyBuilder;
    private final TextHolder titleHolder;
    private final TextHolder textHolder;
    private int smallIcon;
    /**
     * When set, this pending intent is used as the tap target and contentCls and contentFlags are
     * ignored for it.
     */
    private PendingIntent contentPendingIntent;
    /**
     * Target class for taps. Its type decides whether a broadcast, service or activity pending
     * intent is built; null means no tap action.
     */
    private Class<?> contentCls;
    private int contentFlags;
    private final List<Action> actions;
    private EventActionListener contentActionListener;
    private EventActionListener deleteActionListener;
    private EventActionListener actionListener;
    /**
     * Extra action listeners called after actionListener, in insertion order; kept free of
     * duplicates by addActionListener.
     */
    private List<EventActionListener> actionListeners;
    private EventListener closeListener;
    private List<EventListener> closeListeners;

    private Event(int id){
        this.id = id;

        // Each event reserves a block of request codes: content, delete, then one per action
        int i = id >= 0 ? id : -id;
        // For example, id 3 gives notifyId 15900 + 3 * 22 = 15966, delete code 15967 and action
        // codes 15968 to 15987, and id 4 starts at 15988, so the blocks of two events never
        // overlap.
        notifyId = NOTIFY_ID_MIN + ((i * (ID_DISTANCE + 2)));
        notifyTag = NOTIFY_TAG+"_"+notifyId;

        contentId = notifyId;
        deleteId = contentId + 1;

        channelId = DEFAULT_NOTIFY_CHANNEL_ID;
        notificationManager = null;
        deletable = true;
        autoCancel = false;
        when = null;
        notifyBuilder = null;
        // Each event gets its own holder instance built from the shared default, so the Editor
        // setters, which reassign fields on the holder, leave DEFAULT_NOTIFY_TITLE itself
        // unchanged.
        titleHolder = new TextHolder(DEFAULT_NOTIFY_TITLE);
        textHolder = new TextHolder(DEFAULT_NOTIFY_TEXT);
        if(Build.VERSION.SDK_INT >= 29) smallIcon = 0;
        else smallIcon = 0;
        contentPendingIntent = null;
        contentCls = EventReceiver.class;
        contentFlags = 0;
        // Sized for ID_DISTANCE entries, the most updateNotification will attach.
        actions = new ArrayList<>(ID_DISTANCE);
        contentActionListener = null;
        // Default delete behaviour: dismissing the notification closes the event, which frees its
        // id and runs the close listeners.
        deleteActionListener = (context, id1, event, actionId) -> {
            try {
                close();
            } catch (Throwable e) { e.printStackTrace(); }
        };
        actionListener = null;
        actionListeners = new ArrayList<>(4);
        closeListener = null;
        closeListeners = new ArrayList<>(4);

        synchronized (EVENTS) {
            ID.Pool.Entry<Event> entry = EVENTS.getEntry(id);
            // The id must already be reserved in the pool, as create() ensures; constructing for
            // an empty slot throws.
            if(entry == null || entry.isEmpty()) throw new IllegalStateException("Id is not registered");
            entry.setEmpty(false);
            entry.setArg(this);
        }
    }

    /**
     * Besides reading the flag, this closes the event when the pool no longer maps its id to this
     * instance, so a slot that was freed or reused elsewhere ends this event the first time it is
     * checked.
     */
    public synchronized boolean isClosed(){
        if(closed) return true;
        synchronized (EVENTS) {
            ID.Pool.Entry<Event> entry = EVENTS.getEntry(id);
            if (entry != null && !entry.isEmpty() && entry.getArg() == this) return false;
        }
        this.close();
        return true;
    }

    private boolean closed;
    /**
     * Runs at most once: frees the pool slot only if it still belongs to this event, cancels the
     * notification, then runs close listeners. The finally block sets closed and calls notifyAll
     * even if a step throws, so threads waiting in waitUntilClosed are always released.
     */
    @Override
    public synchronized void close(){
        if(closed) return;
        try {
            synchronized (EVENTS) {
                ID.Pool.Entry<Event> entry = EVENTS.getEntry(id);
                if (entry != null && !entry.isEmpty() && entry.getArg() == this) EVENTS.removeAndInvoke(id);
            }
            hideNotification();
            try{
                runClose();
            } catch (Throwable e){ e.printStackTrace(); }
        }finally {
            closed = true;
            notifyAll();
        }
    }

    /**
     * Does not touch the single actionListener slot set through the Editor.
     */
    public synchronized void removeAllActionListeners(){
        actionListeners.clear();
    }

    public synchronized void addActionListener(EventActionListener listener){
        if(listener == null) throw new NullPointerException("No action listener attached");
        if(actionListeners.contains(listener)) return;
        actionListeners.add(listener);
    }

    public synchronized void removeActionListener(EventActionListener listener){
        if(listener == null) throw new NullPointerException("No action listener attached");
        actionListeners.remove(listener);
    }

    public synchronized void removeAllCloseListeners(){
        closeListeners.clear();
    }

    public synchronized void addCloseListener(EventListener listener){
        if(listener == null) throw new NullPointerException("No close listener attached");
        if(closeListeners.contains(listener)) return;
        closeListeners.add(listener);
    }

    public synchronized void removeCloseListener(EventListener listener){
        if(listener == null) throw new NullPointerException("No close listener attached");
        closeListeners.remove(listener);
    }

    public boolean run(Context context){
        return run(context, true);
    }
    /**
     * Resolves the manager, optionally checks the channel, then builds and posts the notification.
     * Every failure is printed and turned into false. On a closed event it cancels any
     * notification still showing.
     */
    public boolean run(Context context, boolean checkForEnabledChannel){
        if(context == null) throw new NullPointerException("No context attached");

        if(isClosed()) {
            hideNotification();
            return false;
        }

        try {
            createNotificationManager(context, false);
        } catch (Throwable e) { e.printStackTrace();
            return false;
        }

        // Passing false skips the check, so a notification may be posted to a channel the user
        // turned off; the system then decides whether it shows.
        if(checkForEnabledChannel) {
            boolean enabled;
            try {
                enabled = notificationChannelEnabled(context);
            } catch (Throwable e) { e.printStackTrace();
                return false;
            }
            if (!enabled) return false;
        }

        try{
            return updateNotification(context);
        } catch (Throwable e){ e.printStackTrace(); }
        return false;
    }

    /**
     * Fires the same pending intent that a tap on the notification would send. Exceptions are
     * swallowed without printing, and false is returned both when nothing could be sent and when
     * contentCls is null.
     */
    protected boolean runContent(Context context){
        if(context == null) throw new NullPointerException("No context attached");
        try {
            PendingIntent intent = buildContentPendingIntent(context);
            if (intent == null) return false;
            intent.send();
            return true;
        } catch (Throwable e) { }
        return false;
    }

    /**
     * On API 26 and above the channel must exist and its importance must not be NONE; below that
     * only the app-wide notification setting is checked. An exception during the check is printed
     * and leaves the result true.
     */
    public synchronized boolean notificationChannelEnabled(Context context){
        if(context == null) throw new NullPointerException("No context attached");
        if(notificationManager == null || channelId == null) createNotificationManager(context, false);
        if(notificationManager == null || channelId == null) return false;

        boolean hasPermission = true;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel == null)
                    hasPermission = false;
                else if (channel.getImportance() == NotificationManagerCompat.IMPORTANCE_NONE)
                    hasPermission = false;

            } else hasPermission = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Throwable e) { e.printStackTrace(); }
        return hasPermission;
    }

    public synchronized void createNotificationManager(Context context){
        createNotificationManager(context, false);
    }

    /**
     * Resolves the manager only when none is cached or forced is true, and throws
     * IllegalStateException if the system returns none. The default channel is created only while
     * channelId is still the default one; a custom channel must be created by the caller.
     */
    public synchronized void createNotificationManager(Context context, boolean forced){
        if(context == null) throw new NullPointerException("No context attached");

        if(channelId == null) channelId = DEFAULT_NOTIFY_CHANNEL_ID;

        if(notificationManager == null || forced){
            try {
                if (Build.VERSION.SDK_INT >= 23)
                    notificationManager = context.getSystemService(NotificationManager.class);
                else
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Throwable e) { e.printStackTrace(); }

            if(notificationManager == null)
                throw new IllegalStateException("Unable to resolve notification manager");

            try {
                if (DEFAULT_NOTIFY_CHANNEL_ID.equals(channelId))
                    createDefaultNotifyChannel(notificationManager);
            } catch (Throwable e) { e.printStackTrace(); }
        }
    }

    /**
     * Does nothing if no manager was ever resolved, since nothing can have been posted without
     * one.
     */
    public synchronized void hideNotification(){
        try {
            if (notificationManager != null)
                notificationManager.cancel(notifyTag, notifyId);
        } catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Builds the tap target from contentCls, or returns contentPendingIntent when one is set. The
     * intent carries EVENT_CONTENT_ACTION_ID so handleActionIntent can route it. Returns null only
     * when contentCls is null.
     */
    private synchronized PendingIntent buildContentPendingIntent(Context context){
        if(contentCls != null){
            Intent intent = new Intent(context, contentCls);
            intent.setAction(EVENT_ACTION);
            intent.setFlags(contentFlags);
            intent.putExtra(EVENT_ID_KEY, id);
            intent.putExtra(EVENT_ACTION_ID_KEY, EVENT_CONTENT_ACTION_ID);

            PendingIntent pendingIntent = contentPendingIntent;
            if(pendingIntent == null) {
                // The pending intent kind must match the component type, since a broadcast intent
                // cannot start an activity or service.
                if (BroadcastReceiver.class.isAssignableFrom(contentCls)) {
                    pendingIntent = USE_EXPLICIT_INTENT ? PendingIntent.getBroadcast(context, contentId, intent, INTENT_FLAGS) : PendingIntent.getBroadcast(context, id, intent, INTENT_FLAGS);

                } else if (Service.class.isAssignableFrom(contentCls)) {
                    pendingIntent = USE_EXPLICIT_INTENT ? PendingIntent.getService(context, contentId, intent, INTENT_FLAGS) : PendingIntent.getService(context, id, intent, INTENT_FLAGS);

                } else {
                    pendingIntent = USE_EXPLICIT_INTENT ? PendingIntent.getActivity(context, contentId, intent, INTENT_FLAGS) : PendingIntent.getActivity(context, id, intent, INTENT_FLAGS);
                }
            }
            if(pendingIntent == null) throw new IllegalStateException("Unable to set content intent");
            return pendingIntent;
        }
        return null;
    }

    /**
     * Builds the full notification from the current fields and posts it under notifyTag and
     * notifyId, replacing any earlier version. Returns false when the manager or channel is
     * missing, the event is closed, the builder hook vetoes, or posting throws.
     */
    protected synchronized boolean updateNotification(Context context){
        if(context == null) throw new NullPointerException("No context attached");
        if(notificationManager == null || channelId == null) return false;
        if(isClosed()){
            hideNotification();
            return false;
        }

        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

            builder.setOngoing(!deletable);
            // Refreshing the same notification through run() therefore does not sound or vibrate
            // again.
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(autoCancel);
            if(when != null) {
                builder.setWhen(when);
                builder.setShowWhen(true);
            } else
                builder.setShowWhen(false);

            builder.setSmallIcon(smallIcon);

            // Empty string fallbacks keep the content lines present even when a holder resolves to
            // nothing.
            CharSequence title = titleHolder.getText(context, "");
            CharSequence text = textHolder.getText(context, "");

            builder.setContentTitle(title);
            builder.setContentText(text);

            try{
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .bigText(text)
                );
            } catch (Throwable e) { e.printStackTrace(); }

            try{
                PendingIntent contentPendingIntent = buildContentPendingIntent(context);
                if(contentPendingIntent != null) builder.setContentIntent(contentPendingIntent);
            } catch (Throwable e) { e.printStackTrace(); }

            try{
                // The delete intent always goes to EventReceiver, whatever contentCls is, so a
                // dismissal reaches runAction with EVENT_DELETE_ACTION_ID.
                Intent intent = new Intent(context, EventReceiver.class);
                intent.setAction(EVENT_ACTION);
                intent.putExtra(EVENT_ID_KEY, id);
                intent.putExtra(EVENT_ACTION_ID_KEY, EVENT_DELETE_ACTION_ID);
                PendingIntent pendingIntent = USE_EXPLICIT_INTENT ? PendingIntent.getBroadcast(context, deleteId, intent, INTENT_FLAGS) : PendingIntent.getBroadcast(context, id, intent, INTENT_FLAGS);
                builder.setDeleteIntent(pendingIntent);
            } catch (Throwable e) { e.printStackTrace(); }

            // i starts at 2 because offsets 0 and 1 of the block are the content and delete codes.
            int i = 2;
            for(Action action : actions){
                if(action == null) continue;
                // Stops at offset ID_DISTANCE + 1, so at most 20 actions are attached; for
                // notifyId 15966 the last code used is 15987.
                if(i >= ID_DISTANCE + 2) break;
                boolean valid;
                try {
                    Intent actionIntent = new Intent(context, EventReceiver.class);
                    actionIntent.setAction(EVENT_ACTION);
                    actionIntent.putExtra(EVENT_ID_KEY, id);
                    actionIntent.putExtra(EVENT_ACTION_ID_KEY, action.id);
                    PendingIntent pendingIntent = USE_EXPLICIT_INTENT ? PendingIntent.getBroadcast(context, notifyId + i, actionIntent, INTENT_FLAGS) : PendingIntent.getBroadcast(context, id, actionIntent, INTENT_FLAGS);
                    valid = action.attachTo(context, builder, pendingIntent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    valid = false;
                }
                // The offset advances only after a successful attach, so a skipped action frees
                // its code for the next one and the codes in use stay consecutive.
                if(valid) i += 1;
            }


            // An exception from the hook is printed and posting goes on; only an explicit false
            // return stops it.
            try {
                if (notifyBuilder != null && !notifyBuilder.build(context, id, Event.this, builder))
                    return false;
            } catch (Throwable e) { e.printStackTrace(); }

            Notification not = builder.build();

            if(notificationManager != null && not != null) {
                notificationManager.notify(notifyTag, notifyId, not);
                return true;
            }
        } catch (Throwable e) { e.printStackTrace(); }
        return false;
    }

    /**
     * The single listener runs first, then a copy of the list, so a listener that adds or removes
     * close listeners does not break the loop.
     */
    private synchronized void runClose(){
        try{
            if(closeListener != null)
                closeListener.run(id, this);
        } catch (Throwable e){ e.printStackTrace(); }

        if(closeListeners.size() <= 0) return;
        List<EventListener> listeners;
        try{
            listeners = new ArrayList<>(closeListeners);
        } catch (Throwable e){
            e.printStackTrace();
            return;
        }

        for(EventListener listener : listeners){
            if(listener == null)
                continue;

            try{
                listener.run(id, this);
            } catch (Throwable e){ e.printStackTrace(); }
        }
    }

    public synchronized boolean runAction(String id){
        return runAction(null, id);
    }

    /**
     * Routes one action id to the listeners in a fixed order: the content or delete listener when
     * the id matches, then actionListener, then a snapshot of actionListeners. Each call is
     * wrapped so one failing listener does not stop the rest. Returns true whenever the event is
     * open, even if no listener ran.
     */
    public synchronized boolean runAction(Context context, String id){
        if(id == null) throw new NullPointerException("No action id attached");

        // Cancels a notification left over from a closed event so its buttons cannot be pressed
        // again.
        if(isClosed()) {
            hideNotification();
            return false;
        }

        if(EVENT_CONTENT_ACTION_ID.equals(id)){
            try {
                if(contentActionListener != null) contentActionListener.run(context, this.id, Event.this, id);
            } catch (Throwable e) { e.printStackTrace(); }
        }
        if(EVENT_DELETE_ACTION_ID.equals(id)){
            try {
                if(deleteActionListener != null) deleteActionListener.run(context, this.id, Event.this, id);
            } catch (Throwable e) { e.printStackTrace(); }
        }

        try {
            if(actionListener != null) actionListener.run(context, this.id, Event.this, id);
        } catch (Throwable e) { e.printStackTrace(); }

        if(actionListeners.size() <= 0) return true;
        List<EventActionListener> listeners;
        try{
            listeners = new ArrayList<>(actionListeners);
        } catch (Throwable e){
            e.printStackTrace();
            return true;
        }

        for(EventActionListener listener : listeners){

            if(listener == null)
                continue;

            try{
                listener.run(context, this.id, Event.this, id);
            } catch (Throwable e){ e.printStackTrace(); }
        }
        return true;
    }

    /**
     * The channel is created with high importance but no lights, vibration, sound or badge, and
     * shows on the lock screen; below API 26 nothing is created.
     */
    private static void createDefaultNotifyChannel(NotificationManager notificationManager){
        if(notificationManager == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFY_CHANNEL_ID,
                    "FX Event Handler",
                    NotificationManagerCompat.IMPORTANCE_HIGH
            );
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            if(notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Waits without limit; the TimeoutException cannot occur with NO_TIMEOUT and is swallowed.
     */
    public final void waitUntilClosed() throws InterruptedException {
        try {
            waitUntilClosed(NO_TIMEOUT);
        } catch (TimeoutException e) {}
    }

    /**
     * Waits on this monitor, which wait releases, so close() can run and wake the thread with
     * notifyAll. For example, with timeout 120 and no close, the checks give dif 120, 70 and 20,
     * each followed by a wait of at most 50 ms, until dif turns negative and TimeoutException is
     * thrown.
     */
    public final synchronized void waitUntilClosed(long timeout) throws InterruptedException, TimeoutException{
        long started = getTime();
        // Starting at -1 makes a call without limit fall into the fixed MAX_DELAY wait branch on
        // every pass.
        long dif = NO_TIMEOUT;
        boolean done = false;
        while (!closed){
            // The deadline applies only when a timeout was given and both clock reads worked;
            // otherwise done stays false and the wait has no limit.
            if(started != NO_TIMEOUT && timeout != NO_TIMEOUT) {
                long time = getTime();
                if (time != NO_TIMEOUT){
                    dif = started + timeout - time;
                    done = dif < 0;
                }
            }
            if(done)
                break;

            if(dif < 0){
                wait(MAX_DELAY);
                continue;
            }

            if(dif > 0){
                wait(Math.min(dif, MAX_DELAY));
                continue;
            }
        }
        if(done) throw new TimeoutException("Request did not finish in time");
    }

    /**
     * Wall clock in milliseconds; NO_TIMEOUT is returned only if the call throws, which turns off
     * the deadline check in waitUntilClosed.
     */
    private static long getTime(){
        try{
            return System.currentTimeMillis();
        } catch (Throwable e){ e.printStackTrace(); }
        return NO_TIMEOUT;
    }
}
