package com.dorrelor.handler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.handler.request.AdvancedRequest;
import com.dorrelor.handler.request.Request;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.tools.MathTools;
import com.zenvitec.ids.ID;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs registered requests on pool threads. It shows one summary foreground notification plus one
 * notification per started request, and stops itself once no request is alive.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class RequestHandlerService extends Service {

    /*
     * ================ *
     *   Declarations   *
     * ================ *
     */

    //Wrapper for the current set request data
    abstract class RequestHolder {

        /*
         * ================ *
         *       Items      *
         * ================ *
         */

        protected final int id;

        /**
         * Maps the pool id onto an id above the summary id. Example: id 5 gives 30604 + 5 = 30609,
         * and id -5 also gives 30609, so ids of opposite sign share a notification.
         */
        protected final int notifyId;
        /**
         * Example: notifyId 30609 gives the tag "handler_task_30609".
         */
        protected final String notifyTag;

        /**
         * Guarded by synchronized(this) in start().
         */
        private boolean started;
        /**
         * Volatile because the pool thread and the update callbacks read it while other threads
         * set it.
         */
        private volatile boolean dispatched;

        private Future<?> task;

        private volatile Request<?, ?> request;

        private Update updateHandler;
        private Runnable finishHandler;

        private NotificationCompat.Builder notificationBuilder;

        /*
         * ================ *
         *     Handling     *
         * ================ *
         */

        @SuppressWarnings({"Convert2Lambda", "deprecation"})
        public RequestHolder(int id, Request<?, ?> request) {
            //noinspection ConstantConditions
            if(request == null) throw new NullPointerException("request can not be null");

            //Assign vars
            this.id = id;

            //Generate a valid id for the notification
            this.notifyId = NOTIFICATION_MIN_ID + (this.id >= 0 ? id : -id);

            //Initialize the notification tag
            this.notifyTag = NOTIFICATION_TAG + "_" + this.notifyId;

            //Initialize control vars
            this.dispatched = false;

            //Assign the request
            this.request = request;

            //Set the update action
            updateHandler = new Update();
            updateHandler.setInvokePerSecond(3.0d);
            updateHandler.setUpdateListener(this::updateNotification);
            // A method reference on this, so an overriding destroy() in a subclass is the one that
            // runs when the request finishes.
            finishHandler = this::destroy;

            //Register listener
            this.request.addUpdateHandler(updateHandler);
            // The handler instances are kept in fields so dispatch() can remove exactly these
            // registrations.
            this.request.addFinishHandler(finishHandler);

            //Create the content action
            final PendingIntent contentIntent;

            //Check if the specific request is advanced
            if(request instanceof AdvancedRequest) {
                AdvancedRequest<?, ?> advancedRequest = (AdvancedRequest<?, ?>) request;

                //Invoke context sync method
                try {
                    // The context is set here for the content intent, and set again on the pool
                    // thread before execute().
                    advancedRequest.setContext(RequestHandlerService.this);
                } catch (Throwable e) { e.printStackTrace(); }

                //Get the content pending intent
                PendingIntent pi;
                try {
                    // On failure the notification is still shown, just without a tap action.
                    pi = advancedRequest.getContentPendingIntent(RequestHandlerService.this, id);
                } catch (Throwable e) {
                    e.printStackTrace();
                    pi = null;
                }
                contentIntent = pi;
            } else contentIntent = null;

            //Create the notification builder
            notificationBuilder = new NotificationCompat.Builder(RequestHandlerService.this, CHANNEL_ID)
                    .setOngoing(true) //Make this notification ongoing, because a task requires time to be finished
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setSmallIcon(R.mipmap.ic_launcher) //Set the app icon as raw icon because the progress bar on the right side has no icon
                    .setContentIntent(contentIntent);

            //Check if the notification builder supports setGroup
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                notificationBuilder.setGroup(GROUP);

            //Create the cancel action
            final PendingIntent deleteIntent;
            try {
                //Create the delete intent
                Intent intent = new Intent(RequestHandlerService.this, RequestHandlerService.class);
                intent.setAction(CANCEL_ACTION);
                intent.putExtra(REQUEST_ID_KEY, id);

                // The request id serves as the request code so each request gets its own
                // PendingIntent. Extras are ignored when PendingIntents are matched, so with
                // FLAG_UPDATE_CURRENT a shared code would overwrite another request's id.
                deleteIntent = PendingIntent.getService(
                        RequestHandlerService.this,
                        id,
                        intent,
                        INTENT_FLAGS);
            } catch (Throwable e) {
                e.printStackTrace();
                // Without a cancel intent the constructor ends early. The holder still works, but
                // its notification has no cancel action or delete intent.
                return;
            }

            //Get the cancel text
            CharSequence cancelText;
            try {
                // The string resource is preferred; the literal is the fallback when the lookup
                // throws or yields null.
                cancelText = CANCEL_TEXT_RES != null ? getText(CANCEL_TEXT_RES) : CANCEL_TEXT;
            } catch (Throwable ignore) {
                cancelText = CANCEL_TEXT;
            }
            if(cancelText == null) cancelText = CANCEL_TEXT;

            try {
                //Register the delete intent on the notification builder
                notificationBuilder.setDeleteIntent(deleteIntent);

                //Create the cancel action
                notificationBuilder.addAction(new NotificationCompat.Action
                        .Builder(0, cancelText, deleteIntent)
                        .build()
                );
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /*
         * ================ *
         *      Content     *
         * ================ *
         */

        //Hides the notification
        private void hideNotification() {

            //Cancel the notification
            try {
                if(notificationManager != null)
                    notificationManager.cancel(notifyTag, notifyId);
            } catch (Throwable e) { e.printStackTrace(); }
        }

        //Update the progress and send it
        // if invoked with argument null progress will set to zero
        private void updateNotification(Float progress) {
            // Progress is a fraction: 0.456 shows 45 of 100, and values outside the range are
            // clamped, so 1.3 shows 100 and -0.2 shows 0. A dispatched holder never posts again,
            // and the final check below removes a notification posted while a dispatch raced this
            // call.
            if(dispatched) {

                //Hide the notification if this holder is already dispatched.
                try {
                    hideNotification();
                } catch (Throwable e) { e.printStackTrace(); }
                return;
            }

            //Set the progress
            if(progress != null) //Validate the input
                notificationBuilder.setProgress(100,
                        MathTools.clamp((int) (progress * 100), 0, 100),
                        false //Disable indeterminate for accurate progress
                );
            else notificationBuilder.setProgress(100, 0, false); //Set to zero if progress is null

            //Get the title and text from the request
            try {
                // Missing texts fall back to "". If this block throws, the previous title and text
                // stay and the notification is still sent.
                CharSequence title = request.taskTitle.getText(RequestHandlerService.this, "");
                CharSequence text = request.taskText.getText(RequestHandlerService.this, "");

                //Set the content text/title on the notification
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);

                //Create the big text style
                try {
                    notificationBuilder.setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .setBigContentTitle(title)
                                    .bigText(text)
                    );
                } catch (Throwable e) { e.printStackTrace(); }
            } catch (Throwable e) { e.printStackTrace(); }

            //Build the notification
            Notification notification = notificationBuilder.build();

            //Send the notification
            try {
                // The manager is null when onCreate failed to obtain it; then nothing is posted.
                if(notificationManager != null)
                    notificationManager.notify(notifyTag, notifyId, notification);
            } catch (Throwable e) { e.printStackTrace(); }

            //DO ONE FINAL CHECK IF THE REQUEST BECOMES DISPATCHED
            if(dispatched) {
                try {
                    hideNotification();
                } catch (Throwable e) { e.printStackTrace(); }
            }
        }

        /*
         * ================ *
         *     Accessing    *
         * ================ *
         */

        //Returns the id of this #RequestHolder
        public final int getId() {
            return id;
        }

        //Returns the request of this #RequestHolder. possibly null
        public final Request<?, ?> getRequest() {
            return request;
        }

        //Returns if this is running.
        public final boolean isRunning() {
            try {
                // False after dispatch, before start, or when the check throws.
                return !dispatched && started && request != null && request.isRunning();
            } catch (Throwable error) {
                error.printStackTrace();
                return false;
            }
        }

        //Returns if this was started yet
        public final boolean isStarted() {
            return started;
        }

        //Checks if this RequestHolder finished the request
        public final boolean isDone() {
            try {
                // Counts as done when the check throws, so check() then dispatches and removes the
                // holder. isDispatched() short-circuits before request is read after dispatch.
                return started && (isDispatched() || request.isEnded());
            } catch (Throwable error) {
                error.printStackTrace();
                return true;
            }
        }

        //Run this holder
        public final boolean start() {
            // Setting started under the lock makes concurrent start() calls submit the task only
            // once.
            synchronized(this) {
                //Check if this request is already dispatched or started
                if(started || isDispatched()) return false;

                //Set started
                started = true;
            }

            try {
                //Get the executor service
                ExecutorService service = getExecutor();

                //Check if the pool was acquired successfully
                if(service == null) throw new IllegalStateException("Could not create executor");

                //Run the task
                task = service.submit(() -> {
                    // The task may begin after a dispatch; it then does nothing. If execute()
                    // returns false, destroy() runs on this pool thread.
                    final Request<?, ?> current = request;
                    if(dispatched || current == null) return;

                    //Update the notification
                    try {
                        updateNotification(null);
                    } catch (Throwable error) { error.printStackTrace(); }

                    //Invoke context sync method (if needed)
                    if(current instanceof AdvancedRequest) { //Check if this request is advanced
                        try {
                            ((AdvancedRequest<?, ?>) current).setContext(RequestHandlerService.this);
                        } catch (Throwable error) { error.printStackTrace(); }
                    }

                    //Execute the request
                    if(dispatched) return;
                    if(!current.execute()) { //Invoked if loading failed

                        //Destroy
                        destroy();
                    }
                });

                //Return true for success
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                // destroy() marks the holder dispatched, so a later start() still returns false.
                synchronized(this) { started = false; }
                destroy();
                return false;
            }
        }

        //Call this to destroy this RequestHolder
        public void destroy() {
            // Overridable. The holder created in check() extends this to remove its pool entry and
            // rerun check().
            dispatch();
        }

        //Returns if this RequestHolder was destroyed
        public final boolean isDispatched() {
            // A cleared request counts as dispatched.
            return dispatched || request == null;
        }

        //Dispatch this RequestHolder
        public final void dispatch() {
            // Set first so the pool task and notification updates see it before any cleanup
            // happens.
            dispatched = true;

            //Hide the notification
            try {
                hideNotification();
            } catch (Throwable e) { e.printStackTrace(); }

            //Unregister listeners
            try {
                if(request != null) {
                    // Removed before the cancel below, so callbacks fired by that cancel no longer
                    // reach this holder.
                    request.removeUpdateHandler(updateHandler);
                    request.removeFinishHandler(finishHandler);
                }
            } catch (Throwable e) { e.printStackTrace(); }

            //Check if this request is running, if so cancel it
            if(request != null && !request.isEnded()) request.cancel();

            //Remove to request from memory to avoid use-after-dispatch
            request = null;

            //Dispose the task
            try {
                // cancel(false) does not interrupt a running thread; the request itself is stopped
                // by request.cancel() above.
                if(task != null && !task.isDone())
                    task.cancel(false);
            } catch (Throwable e) { e.printStackTrace(); }
        }
    }

    /*
     * ================ *
     *   Declarations   *
     * ================ *
     */

    private static final int INTENT_FLAGS = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
            PendingIntent.FLAG_UPDATE_CURRENT :
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    /**
     * On Android O and later, a channel's importance and sound cannot be changed by the app once
     * created under this id.
     */
    private static final String CHANNEL_ID = "handler_task_channel";

    //Define the individual group for the request notifications
    private static final String GROUP = "handler_task_group";

    /**
     * Null makes getDisplayName() use the literal name.
     */
    private static final Integer DISPLAY_NAME_RES = null;
    private static final String DISPLAY_NAME = "FX Task Handler";

    private static final String CANCEL_TEXT = "Cancel";
    /**
     * Resolved through getText() first; CANCEL_TEXT is only the fallback.
     */
    private static final Integer CANCEL_TEXT_RES = R.string.cancel_task;

    //Define the notification tag
    private static final String NOTIFICATION_TAG = "handler_task";

    private static final String CANCEL_ACTION = "cancel";

    //Declare the id used for the notification and the id to identify the request id on intents
    private static final int NOTIFICATION_ID = 30600;
    /**
     * Request notifications start at 30604; the summary uses 30600.
     */
    private static final int NOTIFICATION_MIN_ID = NOTIFICATION_ID + 4; //Declare +4 (NOTIFICATION_ID) as starting id for request notifications.
    /**
     * Read back in onStartCommand to cancel the matching request.
     */
    private static final String REQUEST_ID_KEY = "request_id";      //Extra key of the request id on cancel intents

    //Add the request handler pool
    private static final ID.Pool<Object> REQUESTS = RequestHandler.REQUESTS;

    /*
     * ================ *
     *      Vars        *
     * ================ *
     */

    //Controls the state of this service.
    private boolean active;

    //Store the required data to show the notifications
    private NotificationManager notificationManager;
    /**
     * Summary notification state. hideNotification() clears both fields so the next update
     * rebuilds them.
     */
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;

    //Create the executor for all requests
    private ExecutorService executor;

    /*
     * ================ *
     *   Create it all  *
     * ================ *
     */

    //Creates the required objects and prepares the service to execute requests
    @Override
    public void onCreate() {
        //Enable the service
        active = true;

        //Call the super()
        super.onCreate();

        //Create the notification manager
        try {
            // getSystemService(Class) exists only from API 23.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notificationManager = getSystemService(NotificationManager.class);
            } else {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            //Create the communication channel
            createNotificationChannel(); //Will only run if o+
        } catch (Throwable e) { e.printStackTrace(); }

        //Create the notification builder
        try {
            // On Android O and later, a service started with startForegroundService must call
            // startForeground soon after, so the summary is posted during creation.
            updateNotification();
        } catch (Throwable e) { e.printStackTrace(); }

        //Create the executor and catch exception if happens
        try {
            // The executor is created eagerly. On failure the service marks itself inactive and
            // rethrows.
            getExecutor();
        } catch (Throwable e) {
            active = false;
            throw e;
        }
    }

    //Shuts down the current executor if present
    private void shutdownExecutor() {
        // shutdown() lets already running tasks finish.
        if(executor == null) return;
        try {

            //Shutdown the executor
            executor.shutdown();
        } catch (Throwable ignore) { ignore.printStackTrace(); }

        // The field is cleared only when the shutdown took effect, so a later call can retry.
        try {
            //Check if termination operation was successfully running
            if(!executor.isShutdown()) return;
        } catch (Throwable ignore) { ignore.printStackTrace(); }

        //Nullable executor
        executor = null;
    }

    //Returns an #ExecutorService instance for this class
    private ExecutorService getExecutor() {
        // An inactive service hands out no executor. start() then throws IllegalStateException and
        // destroys the holder.
        if(!active) {
            shutdownExecutor();
            return null;
        }

        //Check if the current executor is still alive
        try {
            if(executor != null)
                if(!executor.isShutdown() && !executor.isTerminated()) return executor;
        } catch (Throwable e) { e.printStackTrace(); }

        //Terminate the current executor
        shutdownExecutor();

        //Check if alt executor is present again
        try {
            // Non-null here only when the previous shutdown did not take effect.
            if(executor != null)
                if(!executor.isShutdown()) return executor;
        } catch (Throwable e) { e.printStackTrace(); }

        //Create the executor and catch exceptions
        try {
            //Try to create a cached thread executor
            executor = new ThreadPoolExecutor(0,
                    Integer.MAX_VALUE,
                    60L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<>());
        } catch (Throwable ignore) {
            // The fallback builds the same setup: no core threads, no upper bound, 60 s idle
            // timeout and direct hand-off. Each request therefore runs at once on an idle or new
            // thread and is never queued.
            ignore.printStackTrace();

            //Compat way if the above way fails
            executor = Executors.newCachedThreadPool();
        }

        //Return the executor
        return executor;
    }

    //Returns the display name of the request handler notifications
    private CharSequence getDisplayName() {
        CharSequence cs;
        try {
            cs = DISPLAY_NAME_RES != null ? getText(DISPLAY_NAME_RES) : null;
        } catch (Throwable ignore) { cs = null; }
        // Never null, because DISPLAY_NAME is the fallback.
        return cs != null ? cs : DISPLAY_NAME;
    }

    /**
     * Create the notification channel for this library
     */
    private void createNotificationChannel() {
        // Notification channels exist only from Android O.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Get the display name
            CharSequence name = getDisplayName();
            if(name == null) name = "Request Handler";

            //Create the default channel
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_LOW
            );

            //Disable lights vibration and sound
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            // Makes the task notifications fully visible on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            //Disable badge (icon/num)
            channel.setShowBadge(false);

            if(notificationManager != null) {
                //Create the notification channel
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    //Creates the notification builder
    private synchronized void createNotification() {
        // An inactive service removes the summary instead of building it.
        if(!active) { hideNotification(); return; }

        //Create the notification
        try {
            //Create the notification builder
            notificationBuilder = new NotificationCompat.Builder(RequestHandlerService.this, CHANNEL_ID)
                    .setOngoing(true) //Make this notification ongoing, because a task requires time to be finished
                    .setGroup(GROUP) //Set the task group
                    .setGroupSummary(true)
                    .setOngoing(true) //Make this notification ongoing
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setSmallIcon(R.mipmap.ic_launcher); //Set the app icon as raw icon because the progress bar on the right side has no icon;

            //Apply the title if possible
            CharSequence cs;
            try {
                cs = getDisplayName();
            } catch (Throwable e) { cs = null; }

            //Apply the title if present
            if(cs != null) notificationBuilder.setContentTitle(cs);
        } catch (Throwable e) { e.printStackTrace(); }
    }

    //Updates the notification
    private synchronized void updateNotification() {
        // The builder is rebuilt lazily, because hideNotification() nulls it.
        if(!active) { hideNotification(); return; }

        //Create the notification builder
        if(notificationBuilder == null) createNotification();

        //Update the notification /Foreground state
        try {
            // The summary notification holds the foreground state. It is the group summary for the
            // per-request notifications.
            startForeground(NOTIFICATION_ID,
                    notification = notificationBuilder.build()
            );
        } catch (Throwable e) {
            e.printStackTrace();

            //Notify if non-foreground is required
            if(notificationManager != null) {
                try {
                    // The fallback posts the same summary without foreground status, so the
                    // service can still be stopped by the system.
                    notificationManager.notify(
                            NOTIFICATION_ID,
                            notification = notificationBuilder.build()
                    );
                } catch (Throwable ignore) { }
            }
        }
    }

    //Hides the main notification
    private synchronized void hideNotification() {

        //Make this services normal, thats will also stop showing the notification
        try {
            // The argument true also removes the foreground notification.
            stopForeground(true);
        } catch (Throwable e) { e.printStackTrace(); }

        try {
            //Cancel the notification
            if(notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Throwable ignore) { }

        //Nullable vars
        notification = null;
        // Cleared so the next updateNotification() creates a fresh builder.
        notificationBuilder = null;
    }

    /* ===================== *
     * Check and handling    *
     * ===================== */

    private void check() {

        //Work on the pool thread safe
        synchronized(REQUESTS) {
            //Tracks if any request is still alive
            boolean alive = false;

            //Iterate over all requests to check if any are alive or need to be started
            Iterator<Integer> iterator = REQUESTS.getIdIterator();
            // The whole pass runs under the pool lock, so registrations and cancels wait until it
            // ends.
            while(iterator.hasNext()) {
                Integer id = iterator.next();
                if(id == null) continue;
                ID.Pool.Entry<Object> entry = REQUESTS.getEntry(id);
                // A raw Request means not yet started; a RequestHolder means started.
                if(entry != null && !entry.isEmpty()) {
                    //Get the stored data
                    Object data = entry.getArg();

                    //Check the type of the data
                    if(data instanceof Request) { //If this is true the request never got the change to be executed, so we will start it now

                        /*
                         * Work on a zombie onCreate()
                         *
                         * The boolean #active will switch to true if this service is
                         * created again on the background, so this request could
                         * still be running.
                         * Additionally to that, the RequestHolder will handle the
                         * request status from now on and cancel the hole request,
                         * when the service is really stopped
                         */

                        //If this service is not active skip the request
                        if(!active) continue;

                        //Create holder
                        RequestHolder requestHolder = new RequestHolder(id, (Request<?, ?>) data) {
                            //Override the destroy method to remove this #holder from the queue
                            @Override
                            public void destroy() {
                                super.destroy();

                                //Remove from queue
                                try {
                                    synchronized(REQUESTS) {
                                        // Removes this holder's own entry and runs its finish
                                        // callback. The following check() stops the service once
                                        // this was the last live request.
                                        REQUESTS.removeAndInvoke(id);
                                    }
                                } catch (Throwable e) { e.printStackTrace(); }

                                //Run a check again
                                RequestHandlerService.this.check();
                            }
                        };

                        //Update the request holder
                        entry.setArg(requestHolder);
                        // The entry is swapped to the holder before starting, so later passes and
                        // getRequest() treat it as started.
                        entry.setEmpty(false);

                        //Start the holder
                        boolean b;
                        try {
                            b = requestHolder.start();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            b = false;
                        }

                        //Check if the start was successful
                        if(b) {
                            //This request is alive and will not destroyed
                            alive = true;
                            // A started holder keeps the service alive and stays in the pool.
                            continue;
                        } else {
                            //Dispatch holder, because this request will not be started
                            try {
                                // A holder that failed to start is dispatched and then removed
                                // below.
                                requestHolder.dispatch();
                            } catch (Throwable ignore) { }
                        }
                    } else if(data instanceof RequestHolder) {

                        //Finalize the state
                        RequestHolder requestHolder = (RequestHolder) data;

                        //The request could still be running. We will just skip this request by setting alive = true
                        if(requestHolder.isStarted() && !requestHolder.isDone()) {
                            // Started holders that are not done keep the service running.
                            alive = true;
                            continue;
                        }

                        //This request could not be alive so we will try to dispatch it
                        try {
                            requestHolder.dispatch();
                        } catch (Throwable e) { e.printStackTrace(); }
                    }

                    //Remove the id from the pool
                    try {
                        // Every entry that is neither newly started nor still running leaves the
                        // pool here, and its finish callback runs.
                        REQUESTS.removeAndInvoke(id);
                    } catch (Throwable e) { e.printStackTrace(); }
                }
            }

            //If there are no requests alive we will just stop the service
            if(!alive)
                try {
                    // Stops once no request is alive, including when the pool is empty.
                    stopSelf();
                } catch (Throwable e) { e.printStackTrace(); }
        }
    }

    /*
     * ================ *
     *     Service      *
     * ================ *
     */

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only false after onDestroy or a failed onCreate; any intent then only tears down and
        // stops.
        if(!active) {

            //Stop this service
            try {
                hideNotification();
                shutdownExecutor();
            } catch (Throwable ignore) { ignore.printStackTrace(); }
            try {
                stopSelf();
            } catch (Throwable ignore) { ignore.printStackTrace(); }
            return START_NOT_STICKY;
        }

        //Check for foreground notification drop
        try {

            //Check for intent events
            if(intent != null && CANCEL_ACTION.equals(intent.getAction())) {
                // Sent by a notification's cancel action or when it is swiped away (delete
                // intent).
                Bundle extras = intent.getExtras();
                if(extras != null && extras.containsKey(REQUEST_ID_KEY)) {
                    // Cancelling a started holder runs its destroy(), which also reruns check().
                    RequestHandler.cancel(extras.getInt(REQUEST_ID_KEY));
                }
            }
        } catch (Throwable ignore) { ignore.printStackTrace(); }

        //Check for any requests to be executed
        check();

        //Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /*
     * ================= *
     *    Destruction    *
     * ================= *
     */

    //Stops all requests gracefully
    private synchronized void destroyRequests() {

        //Set active to false
        active = false;

        //Stop all ongoing requests on this service
        hideNotification();

        //Request key value
        try {
            //Destroy all remaining holder
            synchronized(REQUESTS) {
                // Only started holders are dispatched. Raw requests stay in the pool for the next
                // service instance.
                Iterator<Integer> iterator = REQUESTS.getIdIterator();
                while(iterator.hasNext()) {
                    Integer id = iterator.next();
                    if(id == null) continue;
                    ID.Pool.Entry<Object> entry = REQUESTS.getEntry(id);
                    if(entry != null && !entry.isEmpty()) {
                        //Get the stored data
                        Object data = entry.getArg();

                        //Check the type of the data
                        if(data instanceof RequestHolder) { //The data is an instance of #RequestHolder and will be just destroyed, no additional checks to-do

                            //Destroy holder
                            RequestHolder requestHolder = (RequestHolder) data;
                            try {
                                // dispatch() rather than destroy(), so the holder's override does
                                // not rerun check() during teardown; the entry is removed here
                                // instead.
                                requestHolder.dispatch();
                            } catch (Throwable e) { e.printStackTrace(); }

                            //Remove the id from the pool
                            try {
                                REQUESTS.removeAndInvoke(id);
                            } catch (Throwable e) { e.printStackTrace(); }
                        }
                    }
                }
            }
        } catch (Throwable e) { e.printStackTrace(); }

        //Shutdown the executor
        shutdownExecutor();
    }

    //Stops this service and all of its threads
    @Override
    public void onDestroy() {

        //Disable the service (will stop all runners as well)
        active = false;

        // destroyRequests() runs before super.onDestroy() so holders are dispatched while the
        // service is still valid.
        try {
            //Stop all ongoing requests
            destroyRequests();
        } catch (Throwable ignore) { ignore.printStackTrace(); }

        //Call super to end all references
        super.onDestroy();
    }
}
