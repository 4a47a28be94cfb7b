/*
 * Test helpers that reach the library pages the way a user would and read what they list.
 * fromBubble and fromDrawer move to the pager's first page or open the drawer, tap labels, and
 * return whatever explorer page is current afterwards through Ui.explorer. labels, listing and
 * thumbnail then read that page's FileAdapter. picture writes PNG bytes into external storage so
 * tests can seed files, and chooser taps an entry and reads the app names from the dialog it
 * opens.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.AppStart.until;
import static com.dorrelor.explorer.fragments.Ui.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.AppAdapter;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.holder.ResolveInfoHolder;

import java.io.File;
import java.io.FileOutputStream;

/** Opens the library pages as a user does (the Navigation page's bubbles, the drawer) and reads them. */
final class Library {

    /**
     * Jumps without animation to page 0, where the library list lies. The list is laid out so
     * tapText can find the label, and the page returned is the one current after the tap.
     */
    static ExplorerFragment fromBubble(ExplorerActivity activity, String library) {
        ((ViewPager) activity.findViewById(R.id.explorer_activity_view_pager)).setCurrentItem(0, false);
        idle(1200);
        tapText(laidOut(activity.findViewById(R.id.navigation_fragment_library_list)), library);
        return explorer(activity);
    }

    /**
     * Takes two taps: the drawer's Library entry first, then the named library. The slider is laid
     * out again before each tap.
     */
    static ExplorerFragment fromDrawer(ExplorerActivity activity, String library) {
        ((DrawerLayout) activity.findViewById(R.id.explorer_activity_drawer_layout)).openDrawer(Gravity.START);
        idle(1200);
        tapText(laidOut(activity.findViewById(R.id.material_drawer_slider_layout)), activity.getString(R.string.library));
        tapText(laidOut(activity.findViewById(R.id.material_drawer_slider_layout)), library);
        return explorer(activity);
    }

    /** The page's entries as it labels them, in order. */
    static String labels(ExplorerFragment page) {
        StringBuilder labels = new StringBuilder();
        FileAdapter adapter = adapter(page);
        // Entries are joined by single spaces with none at the ends, so entries a, b, c give "a b
        // c", and an empty page gives "".
        for (int i = 0; i < adapter.getItemCount(); i++)
            labels.append(i > 0 ? " " : "").append(adapter.getAtAdapterPos(i).getDisplayName());
        return labels.toString();
    }

    /**
     * Waits until labels(page) equals the expected string exactly, order included. On timeout it
     * rethrows with both strings, e.g. "Podcasts Trip <> Trip", so the failure shows what was
     * listed.
     */
    static void listing(ExplorerFragment page, String labels) {
        try {
            until(() -> labels.equals(labels(page)));
        } catch (AssertionError e) {
            throw new AssertionError(labels + " <> " + labels(page));
        }
    }

    /**
     * Checks only the first entry whose display name matches. It returns false both when nothing
     * matches and when the match has no image, which is why callers poll it with until.
     */
    static boolean thumbnail(ExplorerFragment page, String name) {
        FileAdapter adapter = adapter(page);
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getAtAdapterPos(i).getDisplayName().equals(name))
                return adapter.getAtAdapterPos(i).hasImage();
        return false;
    }

    /** Writes a picture to the storage under the path (whatever its extension says). */
    static File picture(String path, Bitmap picture) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates the parent folders first, because FileOutputStream fails when they are missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Always PNG whatever the name ends in, so a path like song.mp3 gets picture bytes.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the file and gives the apps the chooser it opened offers. */
    static String chooser(ExplorerFragment page, String name) {
        tap(page, name);
        Dialog dialog = dialog();
        // Fails when no dialog is up or when the dialog has no app list, such as a preview dialog.
        if (dialog == null || dialog.findViewById(R.id.app_pick_sheet_dialog_list) == null)
            throw new AssertionError(name + " opened no chooser");
        AppAdapter adapter = (AppAdapter) ((RecyclerView) dialog.findViewById(R.id.app_pick_sheet_dialog_list)).getAdapter();
        // Waits until the list is filled and has no null slots before reading names.
        until(() -> !adapter.getList().isEmpty() && !adapter.getList().contains(null));
        StringBuilder apps = new StringBuilder();
        // Each name is followed by '|', so a single app gives "name|".
        for (ResolveInfoHolder app : adapter.getList())
            apps.append(app.name).append('|');
        dialog.dismiss();
        return apps.toString();
    }
}
