package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.texts;
import static com.dorrelor.AppStart.until;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.AppAdapter;
import com.dorrelor.explorer.holder.ResolveInfoHolder;
import com.dorrelor.general.storages.GlobalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    /** Taps the file and gives the dialog it opened: a preview, or the chooser with the apps it offers. */
    private static String open(ExplorerFragment page, String name) {
        tap(page, name);
        until(() -> dialog() != null);
        Dialog dialog = dialog();
        String shown = dialog.findViewById(R.id.apk_dialog_app_name) != null ? "apk dialog" : texts(dialog.getWindow().getDecorView());
        RecyclerView apps = dialog.findViewById(R.id.app_pick_sheet_dialog_list);
        if (apps != null) {
            AppAdapter adapter = (AppAdapter) apps.getAdapter();
            until(() -> !adapter.getList().contains(null));
            shown = "chooser|";
            for (ResolveInfoHolder app : adapter.getList())
                shown += app.name + "|";
        }
        dialog.dismiss();
        idle(1200);
        return shown;
    }

    @Test
    public void aTappedFileRunsItsTypesAction() throws Exception {
        // Without the media scanner (none runs here) the chooser links files by content uri.
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_media_uri", false);
        ExplorerActivity activity = start(null);
        folder(storage(1001), "Files", "photo.jpg", "song.mp3", "letter.docx", "tool.apk", "data.bin");
        ExplorerFragment page = explorer(activity);
        page.onRefresh(true);
        showing(page, "Files");
        tap(page, "Files");
        showing(page, "photo.jpg");

        // Images and music go to the app chooser, which offers the app's own viewer and player.
        assertEquals("chooser|com.dorrelor.viewer.image.ImageViewerActivity|", open(page, "photo.jpg"));
        assertEquals("chooser|com.dorrelor.viewer.music.MusicPlayerActivity|", open(page, "song.mp3"));
        // A document gets the preview dialog, an apk the apk dialog.
        assertTrue(open(page, "letter.docx").contains("File name|letter.docx|"));
        assertEquals("apk dialog", open(page, "tool.apk"));
        // No app here takes an unknown type: the chooser says so.
        tap(page, "data.bin");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }
}
