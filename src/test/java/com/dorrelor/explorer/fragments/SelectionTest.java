/*
 * Exercises the explorer page's multi-selection bar: starting a selection by long press, keeping
 * it across folders, select-all, closing it, and opening a selected folder in a new pager page.
 * tools reads the bottom bar's MenuAdapter, and tool clicks one of its entries (PasteCreateTest
 * uses it too). count reads the bar's counter or reports it hidden, and dots checks whether the
 * page indicator really lies on screen. Folder A holds two files and folder B holds a file and a
 * Sub folder, all in the type 1001 storage.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.idle;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.MenuAdapter;
import com.dorrelor.explorer.views.SelectionIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    /** The tools the bottom bar offers for the selection, once their checks settled. */
    private static String tools(ExplorerFragment page) {
        // Reads the entries only after idle(1200), so the list reflects the settled checks. Each
        // name ends with '|', e.g. "Copy|Cut|".
        MenuAdapter tools = (MenuAdapter) ((RecyclerView) page.getView().findViewById(R.id.explorer_fragment_bottom_list)).getAdapter();
        idle(1200);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tools.getItemCount(); i++)
            names.append(tools.getAtAdapterPos(i).getText()).append('|');
        return names.toString();
    }

    static void tool(ExplorerFragment page, String name) {
        // The list is laid out first so holders exist for findViewHolderForAdapterPosition. Every
        // entry whose text matches is clicked, and nothing is clicked when none matches.
        RecyclerView list = laidOut(page.getView().findViewById(R.id.explorer_fragment_bottom_list));
        MenuAdapter tools = (MenuAdapter) list.getAdapter();
        for (int i = 0; i < tools.getItemCount(); i++)
            if (name.equals(tools.getAtAdapterPos(i).getText()))
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
        idle(1200);
    }

    private static String count(ExplorerFragment page) {
        View bar = page.getView().findViewById(R.id.explorer_fragment_bottom_layout);
        // Returns "hidden" when the bar is not shown, so assertions on a hidden bar stay plain
        // string compares.
        return bar.isShown() ? ((TextView) bar.findViewById(R.id.explorer_fragment_bottom_count)).getText().toString() : "hidden";
    }

    /** Whether the page indicator lies on screen, above the window's bottom edge. */
    private static boolean dots(ExplorerActivity activity) {
        View dots = activity.findViewById(R.id.explorer_activity_page_indicator);
        // An indicator that is shown but whose top is at or below its parent's height still counts
        // as off screen.
        return dots.isShown() && dots.getTop() < ((View) dots.getParent()).getHeight();
    }

    @Test
    public void aSelectionLastsAcrossFoldersAndGetsItsTools() throws Exception {
        ExplorerActivity activity = start(null);
        folder(storage(1001), "A", "one.txt", "two.txt");
        File b = folder(storage(1001), "B", "three.txt", "Sub/");
        ExplorerFragment page = explorer(activity);
        page.onRefresh(true);
        tap(page, "A");

        // A long press starts the selection; the bar shows it with the file's tools.
        item(page, "one.txt").performLongClick();
        idle(1200);
        assertEquals("1", count(page));
        // While a selection is open, the page indicator is off screen.
        assertFalse(dots(activity));
        // The full tool list for one selected file.
        assertEquals("Copy|Cut|Delete|Rename|Share|Send to device|Properties|Open|Compress|", tools(page));

        // In another folder the selection stays and grows.
        back(activity);
        tap(page, "B");
        assertEquals("1", count(page));
        item(page, "Sub").performLongClick();
        idle(1200);
        assertEquals("2", count(page));
        // With a folder in the selection, Open is no longer offered.
        assertFalse(tools(page).contains("Open"));
        back(activity);
        tap(page, "A");
        // Back in A, the adapter's selection still includes one.txt.
        assertTrue(adapter(page).getSelectedFiles().toString().contains("one.txt"));

        // The select-all icon selects the whole folder and shows it.
        SelectionIconView all = page.getView().findViewById(R.id.explorer_fragment_bottom_select);
        all.performClick();
        idle(1200);
        // one.txt and two.txt from A plus Sub from B give 3.
        assertEquals("3", count(page));
        assertTrue(all.isIconSelected());

        // The Home page shows the dots while the selection stays open.
        ViewPager pager = activity.findViewById(R.id.explorer_activity_view_pager);
        // The explorer page's index is saved so the pager can return to it after visiting page 0.
        int explorerPage = pager.getCurrentItem();
        pager.setCurrentItem(0);
        idle(1200);
        assertTrue(dots(activity));
        pager.setCurrentItem(explorerPage);
        idle(1200);
        assertFalse(dots(activity));

        // Closing clears the selection everywhere; a single folder offers to open it in a new page.
        page.getView().findViewById(R.id.explorer_fragment_bottom_close).performClick();
        idle(1200);
        assertEquals("hidden", count(page));
        assertTrue(dots(activity));
        back(activity);
        tap(page, "B");
        // The selection's toString has its brackets stripped, so an empty selection compares equal
        // to "".
        assertEquals("", adapter(page).getSelectedFiles().toString().replaceAll("[\\[\\]]", ""));
        item(page, "Sub").performLongClick();
        idle(1200);
        assertTrue(tools(page).contains("Open in new tab|"));
        // Counts the pages before the click, so exactly one more is expected after it.
        int pageCount = pages(activity).getPageCount();
        tool(page, "Open in new tab");
        assertEquals(pageCount + 1, pages(activity).getPageCount());
        ExplorerFragment opened = explorer(activity);
        assertTrue(opened != page);
        assertEquals(new File(b, "Sub").getPath(), opened.getPath());
        // The new page sits right after the one it came from, and the old page stays on B.
        assertEquals(pages(activity).indexOfObject(page) + 1, pages(activity).indexOfObject(opened));
        assertEquals(b.getPath(), page.getPath());
    }
}
