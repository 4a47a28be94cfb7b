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

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {

    @Test
    public void returnsContentUrisThatReadBackThePickedFiles() throws Exception {
        OtherApp other = new OtherApp();
        other.write("Documents/a.txt", "alpha");
        other.write("Documents/b.txt", "beta");

        // GET_CONTENT for one file: the tapped file comes back as a content uri.
        Activity open = other.launch(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        other.host.choose(ShadowDialog.getLatestDialog(), "Documents", "a.txt");
        other.host.await(20000, () -> assertTrue(open.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
        Uri uri = shadowOf(open).getResultIntent().getData();
        assertEquals("content", uri.getScheme());
        assertArrayEquals("alpha".getBytes(), read(open, uri));

        // PICK with EXTRA_ALLOW_MULTIPLE: both tapped files come back in the clip data.
        Activity pick = other.launch(new Intent(Intent.ACTION_PICK).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        other.host.choose(ShadowDialog.getLatestDialog(), "Documents", "a.txt", "b.txt");
        other.host.await(20000, () -> assertTrue(pick.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        android.content.ClipData clip = shadowOf(pick).getResultIntent().getClipData();
        assertEquals(2, clip.getItemCount());
        assertArrayEquals("alpha".getBytes(), read(pick, clip.getItemAt(0).getUri()));
        assertArrayEquals("beta".getBytes(), read(pick, clip.getItemAt(1).getUri()));
    }

    private static byte[] read(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
