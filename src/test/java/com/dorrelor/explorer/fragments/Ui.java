/*
 * Shared Robolectric helpers that drive the explorer through its own views. start launches the
 * activity through AppStart, and storage and folder seed files on a storage volume chosen by type.
 * pages, currentPage and explorer find the fragment on the pager's current page. list, adapter,
 * names and showing read its listing and wait for it, while item, tap and back act on it. Readers
 * lay views out at a fixed 1080x4000 px first so holders exist, and tap and back call idle(1200)
 * afterwards.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.until;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.holder.StorageHolder;
import com.zenvitec.pager.FragmentPagerAdapter;

import java.io.File;

/** Drives the app as a user does: starts it from the launcher, taps views, waits for the loaders. */
public final class Ui {

    /** Starts the app from the launcher (with the extras, if any), as com.dorrelor.AppStart does. */
    public static ExplorerActivity start(android.os.Bundle extras) throws Exception {
        // A null extras becomes an empty Bundle, so startWith always gets one.
        return (ExplorerActivity) AppStart.startWith(extras != null ? extras : new android.os.Bundle()).get();
    }

    static File storage(int type) {
        // Uses the first volume (index 0) of the given type.
        return new File(StorageHolder.getStorageVolumeByTypeAsPath(type, 0));
    }

    static File folder(File parent, String name, String... files) throws Exception {
        File dir = new File(parent, name);
        dir.mkdirs();
        // A name ending in '/' makes a subfolder and any other name an empty file. Existing files
        // are left alone, since createNewFile does nothing for them.
        for (String file : files)
            if (file.endsWith("/"))
                new File(dir, file).mkdirs();
            else
                new File(dir, file).createNewFile();
        return dir;
    }

    static FragmentPagerAdapter pages(ExplorerActivity activity) {
        return (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.explorer_activity_view_pager)).getAdapter();
    }

    static Fragment currentPage(ExplorerActivity activity) {
        ViewPager pager = activity.findViewById(R.id.explorer_activity_view_pager);
        // getPageAtOrThrow throws when the current index has no page.
        return pages(activity).getPageAtOrThrow(pager.getCurrentItem()).getFragment();
    }

    public static ExplorerFragment explorer(ExplorerActivity activity) {
        // The cast throws ClassCastException when the current page is not an ExplorerFragment.
        return (ExplorerFragment) currentPage(activity);
    }

    static RecyclerView list(ExplorerFragment page) {
        return laidOut(page.getView().findViewById(R.id.explorer_fragment_file_list));
    }

    static FileAdapter adapter(ExplorerFragment page) {
        return (FileAdapter) list(page).getAdapter();
    }

    /** The names the page shows, in order, joined by spaces. */
    static String names(ExplorerFragment page) {
        StringBuilder names = new StringBuilder();
        FileAdapter adapter = adapter(page);
        for (int i = 0; i < adapter.getItemCount(); i++)
            names.append(i > 0 ? " " : "").append(adapter.getAtAdapterPos(i).getName());
        return names.toString();
    }

    static void showing(ExplorerFragment page, String name) {
        try {
            // Pads with spaces on both sides so only a whole name matches: "a" is not found in "ab
            // c", but "c" is.
            until(() -> (" " + names(page) + " ").contains(" " + name + " "));
        } catch (AssertionError e) {
            throw new AssertionError(name + " not listed in " + names(page));
        }
    }

    static View item(ExplorerFragment page, String name) {
        // Waits for the name first, so the search below runs on the loaded listing.
        showing(page, name);
        FileAdapter adapter = adapter(page);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileItem item = adapter.getAtAdapterPos(i);
            if (item.getName().equals(name)) {
                RecyclerView list = list(page);
                // Scrolls and lays out again so a holder exists for the position; otherwise
                // findViewHolderForAdapterPosition could return null.
                list.scrollToPosition(i);
                laidOut(list);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Reached only when the name is gone between the wait and the search.
        throw new AssertionError(name + " not listed in " + names(page));
    }

    public static void tap(ExplorerFragment page, String name) {
        item(page, name).performClick();
        idle(1200);
    }

    static void back(ExplorerActivity activity) {
        // Sends only the key-down event to the activity's onKeyDown; no key-up follows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1200);
    }

    static <V extends View> V laidOut(V view) {
        // 1080 px wide and 4000 px tall, both exact, so a long list lays out many rows at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }
}
