/*
 * Translates transport commands that a media session receives into calls on a MusicController.
 * Play and pause set the matching MediaState, and seek forwards the position. Each skip sets
 * PLAYING only when the controller reports that the skip succeeded, and stop unloads the
 * controller and then destroys the service. Every handler calls the superclass first and does
 * nothing further when no controller was given.
 */
package com.dorrelor.utility.services.music.media;

import android.support.v4.media.session.MediaSessionCompat;

import com.dorrelor.utility.services.music.MusicController;

public class MusicMediaCallback extends MediaSessionCompat.Callback {
    private MusicController controller;


    public MusicMediaCallback(MusicController controller) {
        this.controller = controller;
    }


    @Override
    public void onPlay() {
        super.onPlay();

        if(controller != null)
            controller.setState(MusicController.MediaState.PLAYING);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(controller != null)
            controller.setState(MusicController.MediaState.PAUSED);
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);

        // The long position is narrowed to int, so a value past the int range wraps.
        if(controller != null)
            controller.seekTo((int) pos);
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();

        try {
            if(controller != null) {
                // An exception from the skip is swallowed before setState runs, so the state is
                // left unchanged.
                if(controller.skipToNext())
                    controller.setState(MusicController.MediaState.PLAYING);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();

        try {
            if(controller != null) {
                if(controller.skipToPrevious())
                    controller.setState(MusicController.MediaState.PLAYING);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            if (controller != null) {
                controller.setState(MusicController.MediaState.UNLOADED);
                controller.destroyService();
            }
        } catch (Exception e) {}
    }
}
