/*
 * Turns a previous-track request into a restart of the current track when the player is prepared
 * and its position is past MIN_SKIP_TIME; otherwise the request goes to the parent unchanged.
 */
package com.dorrelor.viewer.music.helper;

import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.interfaces.MusicListener;

public class MusicPlayerInteractionHelper extends MusicListener {

    /**
     * With 4000, a position of 4001 restarts the track, while 4000 or less skips back; any error
     * also falls through to skipping back.
     */
    private static final int MIN_SKIP_TIME = 4000;

    public MusicPlayerInteractionHelper() {
        super();
    }

    public MusicPlayerInteractionHelper(MusicController subListener) {
        super(subListener);
    }

    public MusicPlayerInteractionHelper(MusicListener subListener) {
        super(subListener);
    }

    @Override
    public boolean onSkipToPrevious() {

        try {
            MusicController controller = getMusicController();
            if(controller != null) {
                if(controller.isPrepared() && controller.getCurrentPos() > MIN_SKIP_TIME) {
                    controller.reloadMusic();
                    return true;
                }
            }
        }catch (Exception e) {}
        return super.onSkipToPrevious();
    }

}
