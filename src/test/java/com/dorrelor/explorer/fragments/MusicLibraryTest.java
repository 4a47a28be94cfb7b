/*
 * Seeds storage with audio-named files, a file in a hidden folder and a picture, then opens the
 * Music library from its bubble. It checks that the library lists only the folders holding the
 * audio, then that folder's songs, then that a song's chooser offers the app's own player alone.
 */
package com.dorrelor.explorer.fragments;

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
public class MusicLibraryTest {

    @Test
    public void theStoragesMusicAppearsByAlbumAndOpens() throws Exception {
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_media_uri", false);
        ExplorerActivity activity = start(null);
        // One blank 4x4 bitmap serves as content for every seeded file, since picture writes PNG
        // bytes whatever the extension.
        Bitmap none = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (String path : new String[]{"Music/Trip/song.mp3", "Music/Trip/intro.ogg", "Podcasts/talk.mp3", "Music/.cache/old.mp3", "Pictures/cover.jpg"})
            picture(path, none);

        ExplorerFragment music = fromBubble(activity, "Music");
        // Only Podcasts and Trip are expected: Music/.cache and Pictures, holding a hidden
        // folder's file and a jpg, stay out of the list.
        listing(music, "Podcasts Trip");
        tap(music, "Trip");
        listing(music, "intro.ogg song.mp3");
        assertEquals("com.dorrelor.viewer.music.MusicPlayerActivity|", chooser(music, "song.mp3"));
    }
}
