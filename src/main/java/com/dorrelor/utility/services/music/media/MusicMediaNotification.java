/*
 * Builds and posts the media-style notification for a MediaSessionCompat, reading everything it
 * shows from the session's controller. The constructor runs setup, which fetches the
 * NotificationManager, prepares the play, pause, previous and next actions as media-button
 * intents, and cancels any notification already posted under the id; prepareNotification needs
 * these. showNotification calls prepareNotification, which leaves its result in the shared
 * notificationBuilder field, or null when nothing should show. It then posts the notification
 * through startForeground and/or NotificationManager.notify, or hides it when the builder is null.
 * Three empty hook methods let a subclass adjust the builder and react to showing or hiding.
 */
package com.dorrelor.utility.services.music.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.dorrelor.explorer.R;

public class MusicMediaNotification {

    /**
     * Shared with the session's media-button PendingIntent: FLAG_IMMUTABLE from API 23, where that
     * flag exists, and no flag below it.
     */
    public static int INTENT_FLAGS;

    /**
     * Used by the two-argument constructor; show and hide post and cancel under the same id, so
     * they address one notification.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 125;
    private int notificationId;

    private Context context;
    private NotificationManager notificationManager;
    private NotificationChannel notificationChannel;

    private MediaSessionCompat mediaSession;
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Action playAction;
    private NotificationCompat.Action pauseAction;
    private NotificationCompat.Action prevAction;
    private NotificationCompat.Action nextAction;


    static {
        if (Build.VERSION.SDK_INT >= 23)
            INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE;
        else
            INTENT_FLAGS = 0;
    }

    public MusicMediaNotification(Context context, MediaSessionCompat session) {
        this(context, session, DEFAULT_NOTIFICATION_ID);
    }

    public MusicMediaNotification(Context context, MediaSessionCompat session, int notification_id) {
        this.context = context;
        this.mediaSession = session;
        this.notificationId = notification_id;

        //Start preparing for notification display
        setup();
    }

    /**
     * Returns early without a context, leaving the manager and actions null; prepareNotification
     * then stops at its manager check, so nothing is ever posted.
     */
    public void setup() {
        if (context == null)
            return;

        //Start preparing all core components
        try {
            //Preparing notification manager
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Build the manual actions for notification
            playAction = new NotificationCompat.Action(R.drawable.ic_play_small, context.getString(R.string.media_action_play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY));
            pauseAction = new NotificationCompat.Action(R.drawable.ic_pause_small, context.getString(R.string.media_action_pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE));

            prevAction = new NotificationCompat.Action(R.drawable.ic_previous_small, context.getString(R.string.media_action_previous),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
            nextAction = new NotificationCompat.Action(R.drawable.ic_next_small, context.getString(R.string.media_action_next),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

            //Hide notification as soon as possible
            hideNotification();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * True only when the session controller's state is STATE_PLAYING. A missing session,
     * controller or state, or any exception, counts as not playing.
     */
    public boolean isPlaying() {
        try {
            if (mediaSession != null && mediaSession.getController() != null) {
                PlaybackStateCompat state = mediaSession.getController().getPlaybackState();

                if (state == null)
                    return false;

                return state.getState() == PlaybackStateCompat.STATE_PLAYING;
            }
        } catch (Exception e) {}

        return false;
    }

    public void prepareNotification() {
        // Cleared first so that every early return or caught exception leaves showNotification
        // with no builder, which makes it hide instead of posting a stale notification.
        notificationBuilder = null;

        if (context == null || mediaSession == null)
            return;
        if (notificationManager == null)
            return;

        //Start building full notification
        try {
            //Retrieve the necessary informations from its component
            PlaybackStateCompat playbackState = mediaSession.getController().getPlaybackState();

            //Check if notification is necessary to display
            if (playbackState.getState() == PlaybackStateCompat.STATE_NONE || playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
                // NONE and ERROR mean nothing is loaded, so the notification is removed. A null
                // playback state or null metadata throws inside this try instead, which also ends
                // with a null builder.
                hideNotification();
                return;
            }

            //Check for specific media session details
            boolean playing = (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);

            //Retrieve active session informations
            MediaControllerCompat activeController = mediaSession.getController();
            MediaMetadataCompat metaData = activeController.getMetadata();
            MediaDescriptionCompat description = metaData.getDescription();
            // The bundle may carry the extra "color" int that MusicMediaSession.updateMetaData
            // adds when the track has a nonzero color.
            Bundle bundle = metaData.getBundle();

            //Categorize notification channel and add other settings
            if (notificationChannel == null) {
                // The channel is created once per instance, and only on API 26 and later, where
                // channels exist.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // Deleting first lets the settings below take effect, since creating a
                        // channel under an existing id keeps most of its old settings.
                        notificationManager.deleteNotificationChannel("music_channel");
                    } catch (Exception e) {}

                    notificationChannel = new NotificationChannel("music_channel", "Music", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            //Retrieve the current media session color
            int notificationColor = Color.BLACK;
            if(bundle != null)
                notificationColor = bundle.getInt("color", Color.BLACK);

            //Build the closing action for this notification (close / dismiss notification)
            int cancelKeycode = (int) PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_STOP);
            // Targets the context's own class with a stop key-down event. It backs both the cancel
            // button and the delete intent, so dismissing the notification sends the same stop
            // event; FLAG_CANCEL_CURRENT replaces any earlier intent with this request code.
            Intent service = new Intent(context, context.getClass());
            service.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, cancelKeycode));
            PendingIntent cancelAction = PendingIntent.getService(context, 1212, service, PendingIntent.FLAG_CANCEL_CURRENT | INTENT_FLAGS);

            // One compact slot for play/pause plus one for each allowed skip, filled with 0..n-1
            // to match the order in which the actions are added below. Example: with both skip
            // flags, which MusicMediaSession.getAvailableActions always sets, the array is {0, 1,
            // 2}; with only next allowed it is {0, 1}, meaning play/pause and next.
            int[] compactActions = new int[1
                    + ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0 ? 1 : 0)
                    + ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0 ? 1 : 0)];
            for (int i = 0; i < compactActions.length; i++)
                compactActions[i] = i;

            //Start building the notification
            notificationBuilder = new NotificationCompat.Builder(context, "music_channel")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setOngoing(playing)
                    .setColor(notificationColor)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(compactActions)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(cancelAction)
                    )
                    .setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription())
                    .setSmallIcon(R.mipmap.ic_viewer_music)
                    .setLargeIcon(description.getIconBitmap())
                    .setContentIntent(activeController.getSessionActivity())
                    .setDeleteIntent(cancelAction)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            //Add action buttons to this notification
            if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
                notificationBuilder.addAction(prevAction);
            // Action order is previous (if allowed), play/pause, next (if allowed). The compact
            // view indices refer to this order.
            notificationBuilder.addAction(playing ? pauseAction : playAction);
            if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)
                notificationBuilder.addAction(nextAction);
        } catch(Exception e) {e.printStackTrace(); return;}

        //Calling callback for notification builder to handle its last configuration
        try { onBuildingNotification(notificationBuilder); } catch (Exception e) {}
    }

    /**
     * Posts without a service, so only notify is used and the notification never becomes a
     * foreground one.
     */
    public void showNotification() {
        showNotification(null);
    }

    public void hideNotification() {
        hideNotification(null);
    }

    /**
     * Rebuilds the notification from the current session state on every call. Example: playing
     * with a service posts it only through startForeground. Paused with a service calls
     * startForeground, then stopForeground(false), then notify, so the notification stays but the
     * service leaves foreground. onNotificationShown also runs when the null-builder branch hid
     * the notification, but not after an exception.
     */
    public void showNotification(Service service) {
        try{
            Notification notification;

            //Build the notification
            prepareNotification();

            //Post the notification (if it exists)
            if(notificationBuilder != null && notificationManager != null) {
                notification = notificationBuilder.build();

                //Preventing unexpected scenario
                if(notification == null)
                    return;

                //Startup as foreground service
                if(service != null)
                    service.startForeground(notificationId, notification);

                //Post the notification to the shade bar
                if(!isPlaying() || service == null) {
                    //Pop down from foreground service
                    if(service != null) {
                        try {
                            // stopForeground(false) drops foreground status but keeps the
                            // notification. Since it is not ongoing while paused, the user can
                            // swipe it away, which fires the stop intent.
                            service.stopForeground(false);
                        } catch (Exception e) {}
                    }

                    // Reached when not playing or without a service. While playing with a service,
                    // startForeground is what posts the notification.
                    notificationManager.notify(notificationId, notification);
                }
            }
            else
                hideNotification(service);
        } catch (Exception e) {e.printStackTrace(); return;}

        //Callback
        try { onNotificationShown(); } catch (Exception e) {}
    }


    /**
     * Leaves foreground if a service is given, then cancels under notificationId. It returns
     * before the hook when there is no manager, so onNotificationHidden runs only after cancel
     * returned.
     */
    public void hideNotification(Service service) {
        try{
            //Hide the notification
            if(notificationManager == null || notificationManager == null)
                return;

            //Pop down from foreground service
            if(service != null) {
                try {
                    service.stopForeground(false);
                } catch (Exception e) {}
            }

            notificationManager.cancel(notificationId);
        } catch (Exception e) {e.printStackTrace(); return;}

        //Callback
        try { onNotificationHidden(); } catch (Exception e) {}
    }


    //Callbacks

    public void onBuildingNotification(NotificationCompat.Builder notificationBuilder) {}

    /**
     * Runs after each showNotification that did not throw. onBuildingNotification runs last in
     * prepareNotification, so an override sees the finished builder and may change it; exceptions
     * from either hook are ignored.
     */
    public void onNotificationShown() {}

    /**
     * Also runs during construction, because setup hides the notification.
     */
    public void onNotificationHidden() {}
}
