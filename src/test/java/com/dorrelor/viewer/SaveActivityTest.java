/*
 * Plays another app sharing a file. It wraps Music/song.mp3 in a FileProvider content uri and
 * starts the explorer's save activity with an ACTION_SEND intent carrying that stream. It then
 * picks the Download folder and expects the activity to finish with a copy under the same name.
 */
package com.dorrelor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    @Test
    public void savesASharedStreamIntoTheChosenFolderUnderItsName() throws Exception {
        OtherApp other = new OtherApp();
        // The authority must name the provider that serves this file, otherwise getUriForFile
        // throws.
        Uri stream = FileProvider.getUriForFile(other.explorer, "com.dorrelor.explorer.provider", other.write("Music/song.mp3", "la la"));

        Activity save = other.launch(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, stream)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        other.host.choose(ShadowDialog.getLatestDialog(), "Download");
        File saved = new File(other.root, "Download/song.mp3");
        // Finishing and the copy's contents are awaited together. While the file is missing,
        // reading throws and is rethrown as an AssertionError like the other checks.
        other.host.await(() -> {
            assertTrue(save.isFinishing());
            try {
                assertEquals("la la", new String(Files.readAllBytes(saved.toPath())));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
