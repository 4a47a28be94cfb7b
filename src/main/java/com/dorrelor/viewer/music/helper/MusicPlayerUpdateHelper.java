/*
 * Keeps the controller's playlist across sessions under one fixed storage key: on connect it
 * restores the stored playlist into the controller, and on every change it writes the current one
 * back. Both directions go through the shared PlaylistStorage instance and also keep the last
 * restored or saved Playlist in the playlist field. Every step returns quietly when the
 * controller, storage or stored entry is missing.
 */
package com.dorrelor.viewer.music.helper;

import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.container.Playlist;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.dorrelor.viewer.music.storages.PlaylistStorage;

public class MusicPlayerUpdateHelper extends MusicListener
{
    /**
     * Single key shared by load and save, so only one playlist is kept at a time and each save
     * overwrites the previous one.
     */
    private static final String SAVE_KEY = "current_playlist";

    private Playlist playlist;

    public MusicPlayerUpdateHelper()
    {
        super();
    }
    public MusicPlayerUpdateHelper(MusicController musicController)
    {
        super(musicController);
    }

    public MusicPlayerUpdateHelper(MusicListener musicListener)
    {
        super(musicListener);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        load();
    }

    @Override
    public void onChanged() {
        super.onChanged();
        save();
    }

    public void load()
    {
        MusicController musicController = getMusicController();
        if(musicController == null)
            return;

        // init hands back the process-wide storage, creating it with the controller as Context
        // only on the first call.
        PlaylistStorage playlistStorage = PlaylistStorage.init(musicController);
        if(playlistStorage == null)
            return;

        // Checking contains first means a fresh install leaves the controller untouched instead of
        // setting a null playlist.
        if(!playlistStorage.contains(SAVE_KEY))
            return;

        playlist = playlistStorage.get(SAVE_KEY, null);
        if(playlist == null)
            return;

        // The playlist must be set before loadPlaylist so that loading works on the restored list.
        musicController.setPlaylist(playlist);
        musicController.loadPlaylist();

        // Only UNLOADED is moved to PAUSED; any other state that loadPlaylist leaves behind is
        // kept as is.
        if(musicController.getState() == MusicController.MediaState.UNLOADED)
            musicController.setState(MusicController.MediaState.PAUSED);
    }

    public void save()
    {
        MusicController musicController = getMusicController();
        if(musicController == null)
            return;

        // Without a playlist nothing is written, so an existing stored entry stays as it was.
        if(musicController.getPlaylist() == null)
            return;

        // A new Playlist is built from the controller's one through the Playlist constructor, and
        // that object is what gets stored.
        playlist = new Playlist(musicController.getPlaylist());

        PlaylistStorage playlistStorage = PlaylistStorage.init(musicController);
        if(playlistStorage == null)
            return;

        playlistStorage.put(SAVE_KEY, playlist);
    }
}
