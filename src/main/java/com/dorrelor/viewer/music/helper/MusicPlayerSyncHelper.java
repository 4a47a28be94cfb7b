/*
 * Points the music controller's media session back at MusicPlayerActivity once the listener
 * connects, so interacting with the session opens the player screen. The controller returned by
 * getMusicController doubles as the Context for the Intent and PendingIntent, and both callbacks
 * do nothing while it is null.
 */
package com.dorrelor.viewer.music.helper;

import android.app.PendingIntent;
import android.content.Intent;

import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.dorrelor.utility.services.music.media.MusicMediaNotification;
import com.dorrelor.viewer.music.MusicPlayerActivity;

public class MusicPlayerSyncHelper extends MusicListener
{
    public MusicPlayerSyncHelper()
    {
        super();
    }
    public MusicPlayerSyncHelper(MusicController musicController)
    {
        super(musicController);
    }

    public MusicPlayerSyncHelper(MusicListener musicListener)
    {
        super(musicListener);
    }

    @Override
    public void onConnected()
    {
        super.onConnected();

        MusicController musicController = getMusicController();
        if (musicController == null)
            return;

        Intent intent = new Intent(musicController, MusicPlayerActivity.class);
        // Request code 0 together with FLAG_UPDATE_CURRENT means each connect reuses the same
        // pending intent and refreshes it rather than stacking new ones;
        // MusicMediaNotification.INTENT_FLAGS is OR'ed in so the session intent carries the same
        // extra flags as the notification's.
        PendingIntent pendingIntent = PendingIntent.getActivity(musicController, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | MusicMediaNotification.INTENT_FLAGS);

        // setSessionActivity is the standard MediaSession hook whose PendingIntent is launched
        // when the user interacts with the session outside the app.
        musicController.getMediaSession().setSessionActivity(pendingIntent);
    }

    @Override
    public void onChanged()
    {
        super.onChanged();

        MusicController musicController = getMusicController();
        if (musicController == null)
            return;

        musicController.getCurrentMusic();
    }
}
