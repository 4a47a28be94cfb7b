/*
 * Hosts the music player screen: a full-screen layout with a bottom sheet that cannot be hidden, a
 * player fragment, and design and background helpers that receive music updates. The activity
 * connects to the music service through MusicServiceHelper in onStart and disconnects in onStop.
 * Registered callbacks forward player events to the design helper and close the screen when the
 * session is destroyed. When an intent opens a file, the callbacks build a playlist of that file's
 * folder once connected. The playlist contains the folder's audio files in sorted order plus the
 * opened item, repeats all tracks and starts playing.
 */
package com.dorrelor.viewer.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.tools.IntentTools;
import com.dorrelor.explorer.tools.sorter.FileSorter;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.utility.interfaces.WindowInsetsListener;
import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.container.Music;
import com.dorrelor.utility.services.music.container.Playlist;
import com.dorrelor.utility.services.music.helper.MusicServiceHelper;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.dorrelor.viewer.music.callback.MusicPlayerCallback;
import com.dorrelor.viewer.music.fragments.MusicPlayerFragment;
import com.dorrelor.viewer.music.helper.MusicPlayerBackgroundHelper;
import com.dorrelor.viewer.music.helper.MusicPlayerDesignHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MusicPlayerActivity extends AppActivity {
    private ViewGroup containerLayout;
    private ViewGroup contentLayout;
    private ViewGroup sheetLayout;
    private Fragment musicPlayerFragment;
    private BottomSheetBehavior sheetBehavior;

    private MusicPlayerDesignHelper designHelper;
    private MusicPlayerBackgroundHelper backgroundHelper;
    private MusicServiceHelper serviceHelper;
    private MusicPlayerCallback playerCallback;
    /**
     * True when the activity is rebuilt from saved state; onConnected then keeps an existing
     * playlist instead of replacing it.
     */
    private boolean restored;

    public MusicPlayerActivity() {
        requestPermissions = true;
        needsAllPermissions = true;
        useBackCheck = false;
        applyColors = false;
    }

    @Override
    protected int onApplyTheme(boolean darkTheme) {
        return super.onApplyTheme(darkTheme);
    }

    @Override
    protected void onCreateApp(Bundle savedInstanceState) {
        super.onCreateApp(savedInstanceState);
        restored = savedInstanceState != null;

        setContentView(R.layout.activity_music_player);
    }

    @Override
    protected void onStartApp() {
        super.onStartApp();

        setTransparentStatusBar(this);
        setTransparentNavigationBar(this);

        //Views
        containerLayout = (ViewGroup) findViewById(R.id.activity_music_player_container_layout);
        contentLayout = (ViewGroup) findViewById(R.id.activity_music_player_content_layout);
        sheetLayout = (ViewGroup) findViewById(R.id.activity_music_player_sheet_layout);

        //Window insets
        if(Build.VERSION.SDK_INT >= 20) {
            // The top and bottom margin flags are combined with a bitwise OR, and inset handling
            // is only set up on API 20 and above.
            WindowInsetsListener.apply(containerLayout, false, false, WindowInsetsListener.MARGIN_TOP | WindowInsetsListener.MARGIN_BOTTOM);
        }

        //BottomSheetBehavior
        sheetBehavior = BottomSheetBehavior.from(sheetLayout);
        // The sheet cannot be hidden, skip-collapsed is set and its expanded height fits its
        // content; the callback below ignores both state and slide changes.
        sheetBehavior.setHideable(false);
        sheetBehavior.setSkipCollapsed(true);
        sheetBehavior.setFitToContents(true);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        //Fragments
        musicPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.activity_music_player_fragment);

        //Background/Design
        designHelper = new MusicPlayerDesignHelper(this);
        backgroundHelper = new MusicPlayerBackgroundHelper(this);

        // The background helper and, when present, the fragment's listener both register with
        // designHelper, which playerCallback then drives as its controller.
        designHelper.registerMusicListener(backgroundHelper);

        if(musicPlayerFragment != null && musicPlayerFragment instanceof MusicPlayerFragment) {
            MusicListener musicPlayerListener = ((MusicPlayerFragment) musicPlayerFragment).getMusicPlayerListener();

            if(musicPlayerListener != null) {
                designHelper.registerMusicListener(musicPlayerListener);
            }
        }

        //Service
        serviceHelper = new MusicServiceHelper(this);
        playerCallback = new MusicPlayerCallback();
        playerCallback.setMusicPlayerController(designHelper);

        serviceHelper.addCallback(playerCallback, true);
        serviceHelper.addCallback(new MusicServiceHelper.Callback() {
            @Override
            public void onSessionDestroyed() {
                try {
                    // When the service session is destroyed the screen closes, and any exception
                    // from finish is ignored.
                    finish();
                }catch (Exception e) {
                }
            }
        }, true);
        // One-shot setup on connect. It unregisters itself once the service exists, leaves an
        // existing playlist alone unless another file was opened, and stays registered if the
        // service is still null. An opened file plays with the music files of its folder.
        serviceHelper.addCallback(new MusicServiceHelper.Callback() {
            @Override
            public void onConnected() {
                if(getHelper().getService() == null)
                    return;

                Intent intent = getIntent();
                // No data URI means nothing was opened. When a data URI exists, the path extra
                // takes precedence over it.
                Music opened = intent.getData() == null ? null : intent.hasExtra("path") ? new Music(intent.getStringExtra("path")) : new Music(intent.getData());
                Playlist current = getHelper().getService().getPlaylist();
                // Because && binds tighter than ||, this reads as opened == null || (current !=
                // null && (restored || opened equals the current item)). For example, after a
                // rotation with a playlist loaded, restored is true and the playlist is kept. A
                // fresh launch with a different file falls through and builds a new playlist.
                if(opened == null || current != null && (restored || opened.equals(current.getCurrentMusic()))) {
                    serviceHelper.removeCallback(this);
                    return;
                }

                Playlist playlist = new Playlist();
                playlist.setRepeatAll(true);
                playlist.setRandom(false);
                // Only file-scheme URIs have a folder to list. For other schemes, or when
                // listFiles returns null, the playlist holds only the opened item.
                File[] files = "file".equals(opened.getUri().getScheme()) ? opened.getFile().getParentFile().listFiles() : null;
                if(files != null) {
                    ArrayList<File> list = new ArrayList<>(Arrays.asList(files));
                    // The folder listing is sorted by FileSorter for the parent path, and then
                    // only regular files whose MIME type starts with audio/ are kept.
                    new FileSorter(MusicPlayerActivity.this, opened.getFile().getParent(), list).sort();
                    for(File file : list)
                        if(file.isFile() && IntentTools.getMimeTypeByFile(file).startsWith("audio/"))
                            playlist.add(new Music(file));
                }
                // The opened item is appended after the folder entries, and indexOf makes the
                // first entry equal to it the current position.
                playlist.add(opened);
                playlist.setCurrentPos(playlist.indexOf(opened));

                // The new playlist is handed over before the media state is switched to PLAYING.
                serviceHelper.setPlaylist(playlist);
                serviceHelper.setMediaState(MusicController.MediaState.PLAYING);

                serviceHelper.removeCallback(this);
            }
        }, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The service stays connected from onStart to onStop; the null check skips the call until
        // serviceHelper exists.
        if(serviceHelper != null) {
            serviceHelper.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(serviceHelper != null) {
            serviceHelper.disconnect();
        }
    }

    private void setTransparentStatusBar(Activity activity) {
        // API 19 and 20 use the translucent-status flag. From API 21 that flag is cleared again
        // and the status bar color is set to transparent instead. On API 19 and above the layout
        // flags let content extend under the status bar.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void setTransparentNavigationBar(Activity activity) {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, including
        // under the navigation bar.
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, true);
    }

    /**
     * Reads the window's layout params, sets or clears only the given bits in flags and writes the
     * params back, so all other flags keep their values.
     */
    private void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void fitScreen() {
    }
}
