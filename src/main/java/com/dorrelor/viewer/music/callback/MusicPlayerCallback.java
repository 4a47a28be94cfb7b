/*
 * Hooks the music player's helpers and an optional controller listener into the service's
 * MusicListener when the service connects, and detaches some of them again when it disconnects.
 * Both callbacks fetch the helper and listener the same way and return early if either is missing.
 * setMusicPlayerController only stores its argument, so a controller set after onConnected has run
 * is not registered until the next connection.
 */
package com.dorrelor.viewer.music.callback;

import com.dorrelor.utility.services.music.helper.MusicServiceHelper;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.dorrelor.viewer.music.helper.MusicPlayerInteractionHelper;
import com.dorrelor.viewer.music.helper.MusicPlayerSyncHelper;
import com.dorrelor.viewer.music.helper.MusicPlayerUpdateHelper;

public class MusicPlayerCallback extends MusicServiceHelper.Callback {

    /**
     * Static, so one instance of each helper is shared by every callback object; each is replaced
     * with a new helper built around the current listener whenever that listener does not report
     * holding it.
     */
    private static MusicPlayerUpdateHelper updateHelper;
    private static MusicPlayerInteractionHelper interactionHelper;
    private static MusicPlayerSyncHelper syncHelper;

    private MusicListener musicPlayerController;

    @Override
    public void onConnected() {
        super.onConnected();

        // Without a service helper nothing is registered, and the helper fields keep whatever they
        // held before.
        MusicServiceHelper helper = getHelper();
        if (helper == null)
            return;

        getService();
        MusicListener listener = getMusicListener();

        if (listener != null && !listener.hasMusicListener(updateHelper))
            updateHelper = new MusicPlayerUpdateHelper(listener);

        if (listener != null && !listener.hasMusicListener(interactionHelper))
            interactionHelper = new MusicPlayerInteractionHelper(listener);

        if (listener != null && !listener.hasMusicListener(syncHelper))
            syncHelper = new MusicPlayerSyncHelper(listener);

        // The hasMusicListener check keeps the controller from being registered twice when
        // onConnected runs again on a later connection.
        if (musicPlayerController != null && listener != null && !listener.hasMusicListener(musicPlayerController))
            listener.registerMusicListener(musicPlayerController);

    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();

        MusicServiceHelper helper = getHelper();
        if (helper == null)
            return;

        getService();
        MusicListener listener = getMusicListener();

        // Only the sync helper and the controller are unregistered here; the update and
        // interaction helpers stay in their static fields.
        if (listener != null)
            listener.unregisterMusicListener(syncHelper);

        if (musicPlayerController != null && listener != null)
            listener.unregisterMusicListener(musicPlayerController);

    }

    /**
     * Takes effect at the next onConnected; passing null means no controller is registered or
     * unregistered.
     */
    public void setMusicPlayerController(MusicListener musicPlayerController) {
        this.musicPlayerController = musicPlayerController;
    }

}
