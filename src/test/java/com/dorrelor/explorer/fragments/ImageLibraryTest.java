/*
 * One test writes six files of mixed types under the storage, each made from the same small
 * bitmap. It opens the Images library from the bubble and checks that only folders holding images
 * are listed. Inside Camera, only the image file appears, its thumbnail loads, and the chooser
 * offers the image viewer.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.until;
import static com.dorrelor.explorer.fragments.Library.*;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.general.storages.GlobalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageLibraryTest {

    @Test
    public void theStoragesImagesAppearByFolderWithThumbnailsAndOpen() throws Exception {
        // Without the media scanner (none runs here) the chooser links files by content uri.
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_media_uri", false);
        ExplorerActivity activity = start(null);
        // A 40×30 bitmap filled with one colour is used for every file written below.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffcc3300);
        for (String path : new String[]{"DCIM/Camera/beach.jpg", "DCIM/Camera/walk.mp4", "Pictures/Shots/screen.png",
                "Pictures/.thumbs/hidden.jpg", "Music/song.mp3", "notes.txt"})
            picture(path, red);

        ExplorerFragment images = fromBubble(activity, "Images");
        // Only Camera and Shots are listed. The hidden .thumbs folder, Music and the top-level
        // text file are left out.
        listing(images, "Camera Shots");
        tap(images, "Camera");
        // walk.mp4 is not listed, only beach.jpg.
        listing(images, "beach.jpg");
        // The thumbnail is made in the background, so the check is retried.
        until(() -> thumbnail(images, "beach.jpg"));
        // The chooser string lists the activity class names that can open the file, each ending in
        // |; here there is one.
        assertEquals("com.dorrelor.viewer.image.ImageViewerActivity|", chooser(images, "beach.jpg"));
    }
}
