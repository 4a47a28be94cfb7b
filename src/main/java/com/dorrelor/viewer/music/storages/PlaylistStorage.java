/*
 * Typed Storage of Playlist objects under the storage name "music_playlists", with one lazily
 * created shared instance. Callers use init with a Context to obtain it and get afterwards, and
 * getType supplies the reflection type for Playlist.
 */
package com.dorrelor.viewer.music.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.dorrelor.utility.services.music.container.Playlist;
import com.dorrelor.utility.storages.Storage;

import java.lang.reflect.Type;

public class PlaylistStorage extends Storage<Playlist>
{
    private static PlaylistStorage storage;

    public PlaylistStorage(Context context) {
        super(context, "music_playlists");
    }

    /**
     * The first caller's Context creates the instance, and later calls ignore their argument and
     * return that same instance.
     */
    public static PlaylistStorage init(Context context)
    {
        if(storage == null)
            storage = new PlaylistStorage(context);

        return storage;
    }

    /**
     * Returns null until init has run at least once.
     */
    public static PlaylistStorage get()
    {
        return storage;
    }

    @Override
    public Type getType() {
        // The anonymous TypeToken subclass captures Playlist as a Gson reflection Type.
        return new TypeToken<Playlist>(){}.getType();
    }
}
