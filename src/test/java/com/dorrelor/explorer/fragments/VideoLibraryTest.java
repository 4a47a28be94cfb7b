/*
 * Seeds video, picture and audio names with PNG bytes and registers a decoded frame for one clip
 * with Robolectric's media retriever shadow. It then opens the Videos library from the drawer and
 * checks the folders and clips listed, that the registered clip gets a thumbnail, and that tapping
 * it shows the no-app toast.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.until;
import static com.dorrelor.explorer.fragments.Library.*;
import static com.dorrelor.explorer.fragments.Ui.*;

import android.graphics.Bitmap;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.general.storages.GlobalStorage;
import com.zenvitec.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoLibraryTest {

    @Test
    public void theStoragesVideosAppearByFolderWithThumbnailsAndOpen() throws Exception {
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_media_uri", false);
        ExplorerActivity activity = start(null);
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Filled with one opaque colour, so the frame is not blank.
        frame.eraseColor(0xff3366cc);
        for (String path : new String[]{"DCIM/Camera/walk.mp4", "DCIM/Camera/beach.jpg", "Movies/Trips/sea.mp4", "Music/song.mp3"})
            picture(path, frame);
        // The host's decoder gives this frame of the clip.
        File clip = picture("Movies/Trips/clip.mp4", frame);
        // The frame is registered for the clip's absolute path with the -1 time and the 90 dp
        // square size passed here. Only clip.mp4 has a registered frame, so the thumbnail wait
        // below checks only that clip.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(clip.getAbsolutePath()), -1, Tools.dpToPx(90), Tools.dpToPx(90), frame);

        ExplorerFragment videos = fromDrawer(activity, "Videos");
        // Camera and Trips hold .mp4 names, while Music, with only song.mp3, is not listed.
        listing(videos, "Camera Trips");
        tap(videos, "Trips");
        listing(videos, "clip.mp4 sea.mp4");
        // thumbnail is polled, because the image can be set after the listing appears.
        until(() -> thumbnail(videos, "clip.mp4"));
        // No app here plays videos: the chooser says so, as for any file.
        tap(videos, "clip.mp4");
        until(() -> "No app can open this file".equals(ShadowToast.getTextOfLatestToast()));
    }
}
