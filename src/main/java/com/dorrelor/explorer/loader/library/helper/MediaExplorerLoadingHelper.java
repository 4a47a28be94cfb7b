/*
 * Builds the three media library pages, images, videos and music, each as a new ExplorerFragment.
 * Every factory follows the same order: read the localized header, fill MediaPageSettings with
 * icon, transparent icon color and header, attach the settings and a media-specific loader, then
 * set both the current and the startup path to the root "/". Unlike the application page, no
 * controls object is attached.
 */
package com.dorrelor.explorer.loader.library.helper;

import android.content.Context;
import android.graphics.Color;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.settings.MediaPageSettings;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.loader.library.ImageMediaFileLoader;
import com.dorrelor.explorer.loader.library.MusicMediaFileLoader;
import com.dorrelor.explorer.loader.library.VideoMediaFileLoader;

public class MediaExplorerLoadingHelper {
    /**
     * Returns null for a null context; otherwise the same context is handed to the image loader.
     */
    public static ExplorerFragment createImageExplorer(Context context){
        if(context == null) return null;
        String title = context.getString(R.string.library_images);

        MediaPageSettings settings = new MediaPageSettings();
        settings.setImageId(R.mipmap.ic_viewer_image);
        settings.setImageColor(Color.TRANSPARENT);
        settings.setHeader(title);

        ExplorerFragment fragment = new ExplorerFragment();
        fragment.setSettings(settings);
        fragment.setLoader(new ImageMediaFileLoader(context));
        fragment.setPath("/");
        fragment.setStartupPath("/", false);

        return fragment;
    }
    /**
     * Same steps as the image factory, differing only in header string, icon and the video loader.
     */
    public static ExplorerFragment createVideoExplorer(Context context){
        if(context == null) return null;
        String title = context.getString(R.string.library_videos);

        MediaPageSettings settings = new MediaPageSettings();
        settings.setImageId(R.mipmap.ic_viewer_video);
        settings.setImageColor(Color.TRANSPARENT);
        settings.setHeader(title);

        ExplorerFragment fragment = new ExplorerFragment();
        fragment.setSettings(settings);
        fragment.setLoader(new VideoMediaFileLoader(context));
        fragment.setPath("/");
        fragment.setStartupPath("/", false);

        return fragment;
    }
    /**
     * Same steps again for music; a change to the shared order, such as the root paths, has to be
     * repeated in all three factories.
     */
    public static ExplorerFragment createMusicExplorer(Context context){
        if(context == null) return null;
        String title = context.getString(R.string.library_music);

        MediaPageSettings settings = new MediaPageSettings();
        settings.setImageId(R.mipmap.ic_viewer_music);
        settings.setImageColor(Color.TRANSPARENT);
        settings.setHeader(title);

        ExplorerFragment fragment = new ExplorerFragment();
        fragment.setSettings(settings);
        fragment.setLoader(new MusicMediaFileLoader(context));
        fragment.setPath("/");
        fragment.setStartupPath("/", false);

        return fragment;
    }
}
