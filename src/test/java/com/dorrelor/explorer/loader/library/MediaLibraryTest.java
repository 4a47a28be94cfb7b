package com.dorrelor.explorer.loader.library;

import static com.dorrelor.explorer.loader.library.LibraryUi.*;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.zenvitec.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaLibraryTest {

    private static final Bitmap PICTURE = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

    private static File write(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            PICTURE.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void theStoragesMediaFilesAppearGroupedByFolder() throws Exception {
        Activity activity = AppStart.start(null).get();
        PICTURE.eraseColor(0xffcc3300);
        for (String path : new String[]{"DCIM/Camera/beach.jpg", "DCIM/Camera/walk.mp4", "Pictures/Shots/screen.png",
                "Movies/Trips/sea.mp4", "Music/Trip/song.mp3", "Podcasts/talk.mp3", "Pictures/.thumbs/hidden.jpg", "notes.txt"})
            write(path);
        // The host's decoder gives this frame of the video.
        File clip = write("Movies/Trips/clip.mp4");
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(clip.getAbsolutePath()), -1, Tools.dpToPx(90), Tools.dpToPx(90), PICTURE);

        ExplorerFragment images = open(activity, "Images");
        showing(images, "Camera Shots");
        tap(images.getView(), "Camera");
        showing(images, "beach.jpg");
        until(() -> item(images, "beach.jpg").hasImage(), "no thumbnail");

        ExplorerFragment videos = open(activity, "Videos");
        showing(videos, "Camera Trips");
        tap(videos.getView(), "Trips");
        showing(videos, "clip.mp4 sea.mp4");
        until(() -> item(videos, "clip.mp4").hasImage(), "no video thumbnail");

        ExplorerFragment music = open(activity, "Music");
        showing(music, "Podcasts Trip");
        tap(music.getView(), "Trip");
        showing(music, "song.mp3");
        // Tapping a file opens it as in a folder.
        tap(music.getView(), "song.mp3");
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "not opened");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_pick_sheet_dialog_list));
    }
}
