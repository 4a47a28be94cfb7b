/*
 * Plays another app that picks files from the explorer. OtherApp resolves and starts the explorer
 * activity for a GET_CONTENT intent, then for a PICK intent that allows several files. Each time
 * the test taps files in the picker dialog and expects the activity to finish with RESULT_OK.
 * Every returned uri is read back through the content resolver and compared with the text written
 * before.
 */
package com.dorrelor.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {

    @Test
    public void returnsContentUrisThatReadBackThePickedFiles() throws Exception {
        OtherApp other = new OtherApp();
        other.write("Documents/a.txt", "alpha");
        other.write("Documents/b.txt", "beta");

        // GET_CONTENT for one file: the tapped file comes back as a content uri.
        Activity open = other.launch(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        // choose opens Documents in the picker and then taps a.txt.
        other.host.choose(ShadowDialog.getLatestDialog(), "Documents", "a.txt");
        other.host.await(() -> assertTrue(open.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
        Uri uri = shadowOf(open).getResultIntent().getData();
        assertEquals("content", uri.getScheme());
        // Reading through the content resolver rather than the file path checks that the content
        // uri is really served and points at the right file.
        assertArrayEquals("alpha".getBytes(), read(open, uri));

        // PICK with EXTRA_ALLOW_MULTIPLE: both tapped files come back in the clip data (in no set order).
        Activity pick = other.launch(new Intent(Intent.ACTION_PICK).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        other.host.choose(ShadowDialog.getLatestDialog(), "Documents", "a.txt", "b.txt");
        other.host.await(() -> assertTrue(pick.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        android.content.ClipData clip = shadowOf(pick).getResultIntent().getClipData();
        // The TreeSet sorts the texts, so the check holds whatever order the clip items come in.
        Set<String> read = new TreeSet<>();
        for (int i = 0; i < clip.getItemCount(); i++)
            read.add(new String(read(pick, clip.getItemAt(i).getUri())));
        assertEquals("[alpha, beta]", read.toString());
    }

    private static byte[] read(Activity activity, Uri uri) throws Exception {
        // try-with-resources closes the resolver's stream even when reading throws.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
