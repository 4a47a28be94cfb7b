/*
 * Owns the MediaSessionCompat that represents the MusicController to the system, together with its
 * MusicMediaCallback and a MusicMediaNotification. The controller serves as the Context and, for
 * the notification, as the foreground Service. setupMediaSession must run first, and until it
 * succeeds every session update is skipped. Playback changes enter through setPlaybackState, which
 * publishes the state with the actions from getAvailableActions and then shows or hides the
 * notification; showing first rebuilds the metadata from the controller's current Music. The
 * controller's music listener, when set, may amend both the metadata builder and the notification
 * builder.
 */
package com.dorrelor.utility.services.music.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.container.Music;
import com.zenvitec.tools.ImageTools;

public class MusicMediaSession {

    private MusicController musicController;
    private MediaSessionCompat mediaSession;
    private MusicMediaCallback mediaCallback;
    private PlaybackStateCompat.Builder stateBuilder;
    private MusicMediaNotification notification;


    public MusicMediaSession(MusicController controller) {
        this.musicController = controller;
    }


    /**
     * Setup the media session and its component.
     */
    public void setupMediaSession() {
        // Does nothing without a controller or when a session already exists, so repeated calls
        // keep the first session. Any failure below resets mediaSession to null, so
        // hasMediaSession reports false and later updates are skipped.
        if(musicController == null)
            return;
        if(mediaSession != null)
            return;

        //Initialize the media session and its callback
        try {
            ComponentName component = new ComponentName(musicController, MediaButtonReceiver.class);
            mediaSession = new MediaSessionCompat(musicController, "Media", component, null);
            // These flags let media buttons and transport controls reach the session, and through
            // it MusicMediaCallback.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaCallback = new MusicMediaCallback(musicController);
            mediaSession.setCallback(mediaCallback);

            //Create pending intent
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(musicController, MediaButtonReceiver.class);
            // Uses the shared INTENT_FLAGS, so the intent is immutable from API 23.
            PendingIntent mediaButtonReceiver = PendingIntent.getBroadcast(musicController, 0, mediaButtonIntent, MusicMediaNotification.INTENT_FLAGS);

            //Set the pending intent
            mediaSession.setMediaButtonReceiver(mediaButtonReceiver);
            // The state reset that follows runs before the notification exists, so its hide does
            // nothing; the notification's own setup cancels any leftover notification instead.
            musicController.setSessionToken(mediaSession.getSessionToken());

            //Reset the state
            setPlaybackState(PlaybackStateCompat.STATE_NONE);

            //Set the notification
            notification = new MusicMediaNotification(musicController, mediaSession) {
                // Hands the finished builder to the controller's music listener for final changes.
                // Exceptions are ignored, so a throwing listener cannot stop the notification.
                @Override
                public void onBuildingNotification(NotificationCompat.Builder notifBuilder) {
                    try {
                        if(musicController != null) {
                            if(musicController.getMusicListener() != null)
                                musicController.getMusicListener().onNotificationBuild(notifBuilder);
                        }
                    } catch (Exception e) {}
                }
            };
        } catch (Exception e) {mediaSession = null;}
    }

    /**
     * Update the metadata to currently playing music and set it to the media session.
     *
     * NOTE: Metadata comes from the music player itself ({@link Music} object).
     */
    public void updateMetaData() {
        // With no current track, the builder stays empty, and that empty metadata is still set on
        // the session.
        if(musicController == null)
            return;

        //Start building metadata based on external musicController
        Music musicData = musicController.getCurrentMusic();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if(musicData != null) {
            //Bitmap
            Bitmap cover = musicData.cover;
            // Falls back to the bundled cover image, so a track without its own cover still shows
            // art.
            if(cover == null) {
                try {
                    cover = BitmapFactory.decodeResource(musicController.getResources(), R.mipmap.ic_music_cover);
                } catch (Exception e) {}
            }

            //Recreate the image with a bit of improvement
            if(cover != null) {
                try {
                    cover = ImageTools.cropBitmap(cover, true, -1, 0);
                } catch (Exception e) {}
            }

            //Apply cover image into metadata builder
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, cover);
            // The same bitmap goes under all three image keys; the notification's large icon comes
            // from the description built from this metadata.
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, cover);

            //Apply other informations into metadata builder
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (musicData.artist != null ? musicData.artist : ""));
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, (musicData.album != null ? musicData.album : ""));
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, (musicData.title != null ? musicData.title : ""));
        }

        //Calling the listener
        try{
            // The listener runs after the defaults are set, so any value it puts replaces them.
            if(musicController != null) {
                if(musicController.getMusicListener() != null)
                    musicController.getMusicListener().onMetadataBuild(builder);
            }
        } catch (Exception e) {}

        //Build and set the metadata
        MediaMetadataCompat metadata = builder.build();
        // A nonzero color is stored under the extra "color" key. Zero means no color, so the
        // notification falls back to black. The Parcel round trip creates a new
        // MediaMetadataCompat from the amended bundle, which is how that key reaches the
        // notification.
        if(musicData != null && metadata != null) {
            Bundle metaBundle = metadata.getBundle();
            if(musicData.color != 0) {
                metaBundle.putInt("color", musicData.color);
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeBundle(metaBundle);
                    parcel.setDataPosition(0);
                    metadata = MediaMetadataCompat.CREATOR.createFromParcel(parcel);
                } finally {
                    // Recycled in finally, so the obtained Parcel is returned even if creating the
                    // metadata throws.
                    parcel.recycle();
                }
            }
        }
        // Skipped when no session was created by setupMediaSession.
        if(mediaSession != null)
            mediaSession.setMetadata(metadata);
    }

    public boolean hasMediaSession() {
        return (mediaSession != null);
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public boolean hasController() {
        return (mediaSession != null && mediaSession.getController() != null);
    }

    public MediaControllerCompat getController() {
        return (mediaSession != null ? mediaSession.getController() : null);
    }

    public boolean hasTransportControls() {
        MediaControllerCompat controller = getController();
        return (controller != null && controller.getTransportControls() != null);
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        MediaControllerCompat controller = getController();
        return (controller != null ? controller.getTransportControls() : null);
    }

    public boolean hasNotification() {
        return (notification != null);
    }

    public MusicMediaNotification getNotification() {
        return notification;
    }

    //Callback methods

    /**
     * Show notification while controlling the music player.
     * NOTE: does nothing if the notification has not been created.
     */
    public void showNotification() {
        // The metadata is refreshed before posting because prepareNotification reads the title,
        // text, icon and color from the session's metadata.
        updateMetaData();

        if(notification != null)
            notification.showNotification(musicController);
    }

    /**
     * Hide notification if initialize/unloaded.
     * NOTE: does nothing if the notification has not been created.
     */
    public void hideNotification() {
        if(notification != null)
            notification.hideNotification(musicController);
    }

    /**
     * Publishes the state at the controller's resume position. A negative position publishes
     * nothing, and the notification is neither shown nor hidden.
     */
    public void setPlaybackState(int state) {
        if(musicController != null) {
            int resumePos = musicController.getResumePosition();

            if(resumePos >= 0)
                setPlaybackState(state, resumePos);
        }
    }

    public void setPlaybackState(int state, long pos) {
        // Only NONE and ERROR make the session inactive. Every other state, STOPPED included,
        // keeps it active and shows the notification.
        boolean active = ((state == PlaybackStateCompat.STATE_NONE || state == PlaybackStateCompat.STATE_ERROR) ? false : true);

        //Media session is null if its setup failed
        if(mediaSession == null)
            return;

        //Set the active state
        mediaSession.setActive(active);

        //Build and set the state
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions(state))
                .setState(state, pos, 1.0f, SystemClock.elapsedRealtime());

        // Speed 1.0 with the elapsedRealtime timestamp lets controllers extrapolate the current
        // position from pos while playing.
        mediaSession.setPlaybackState(stateBuilder.build());

        if(active) {
            //Update notification
            showNotification();
        }
        else {
            //Hide notification
            hideNotification();
        }
    }

    /**
     * Get available action based on {@link PlaybackStateCompat Playback State} conditions.
     * @param state the current playback state
     * @return available action regarding the playback state.
     */
    private long getAvailableActions(@PlaybackStateCompat.State int state) {
        // Both skip actions are offered in every state, so a notification built from these states
        // always shows previous and next. Example: STATE_PAUSED gives these four plus PLAY and
        // STOP, while NONE, ERROR and other unlisted states fall to the default with PLAY, PAUSE,
        // PLAY_PAUSE and STOP.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                // Seeking is offered only while playing.
                actions |= PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP;
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP;
                break;
        }

        return actions;
    }
}
