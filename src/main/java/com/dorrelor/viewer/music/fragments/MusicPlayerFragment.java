/*
 * Fragment that inflates the music player layout and, on creation, builds a fresh MusicListener
 * with a MusicPlayerControlHelper for the content view registered on it. Callers fetch that
 * listener through getMusicPlayerListener, which returns null until create has run.
 */
package com.dorrelor.viewer.music.fragments;

import android.os.Bundle;
import android.view.View;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.dorrelor.viewer.music.helper.MusicPlayerControlHelper;
import com.zenvitec.SimpleFragment;

public class MusicPlayerFragment extends SimpleFragment {

    private MusicListener musicPlayerListener;
    private MusicPlayerControlHelper controlHelper;

    public MusicPlayerFragment() {
        super(R.layout.music_player_fragment);
        overrideActivityDefaults = true;
    }

    @Override
    public void create(View rootView, Bundle savedInstanceState) {

        // A new listener is made on every create, so a listener fetched before a re-creation is
        // not the one the new control helper is registered with.
        musicPlayerListener = new MusicListener();

        View view = getContentView();
        controlHelper = new MusicPlayerControlHelper(getActivity(), view);

        musicPlayerListener.registerMusicListener(controlHelper);

    }

    public MusicListener getMusicPlayerListener() {
        return musicPlayerListener;
    }

}
