/*
 * Two tests drive an explorer page. The first walks from the Navigation page into a storage and a
 * folder, then uses the breadcrumb, refresh and back. It also checks that a folder's scroll
 * position is kept and that the history start shortcut reopens the last folder. The second closes
 * a page while a listing started by back is still pending and checks that the late result is
 * dropped. The Ui and AppStart helpers start the activity, create folders and tap or wait on
 * views.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.AppStart.texts;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.storages.StateStorage;
import com.dorrelor.general.storages.GlobalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void walksFromTheNavigationPageIntoAFolderAndBackKeepingTheState() throws Exception {
        // The quick drawer is enabled before the activity starts; its list is checked further
        // down.
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_quick_drawer", true);
        ExplorerActivity activity = start(null);
        // Trailing slashes mark folders, so Docs holds the folder Photos, plus notes.txt written
        // next.
        File docs = folder(storage(1001), "Docs", "Photos/");
        try (FileWriter writer = new FileWriter(new File(docs, "notes.txt"))) { writer.write("hello"); }

        // Navigation page: the storage card opens the storage in a new page.
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.explorer_activity_view_pager)).setCurrentItem(0, false);
        tapText(laidOut(activity.findViewById(R.id.navigation_fragment_storages_list)), "Internal storage");
        ExplorerFragment page = explorer(activity);
        assertEquals(3, pages(activity).getPageCount());
        showing(page, "Docs");
        // The two items are Photos and notes.txt.
        assertEquals("2 items", ((TextView) item(page, "Docs").findViewById(R.id.file_item_info)).getText().toString());
        assertNotNull(((ImageView) item(page, "Docs").findViewById(R.id.file_item_image)).getDrawable());

        tap(page, "Docs");
        showing(page, "notes.txt");
        assertEquals(docs.getPath(), page.getPath());
        // The folder is listed before the file.
        assertEquals("Photos notes.txt", names(page));
        // Five bytes from writing "hello".
        assertEquals("5 bytes", ((TextView) item(page, "notes.txt").findViewById(R.id.file_item_info)).getText().toString());
        // The title follows the folder: toolbar, tab strip and quick drawer.
        Toolbar toolbar = activity.findViewById(R.id.explorer_activity_toolbar);
        assertEquals("Docs", toolbar.getTitle().toString());
        assertEquals(docs.getPath(), toolbar.getSubtitle().toString());
        assertTrue(texts(activity.findViewById(R.id.toolbar_tab_layout)).contains("Docs|"));
        ((DrawerLayout) activity.findViewById(R.id.explorer_activity_drawer_layout)).openDrawer(Gravity.END, false);
        // Lets the drawer open and its list fill before reading it.
        idle(1200);
        assertTrue(texts(activity.findViewById(R.id.quick_drawer_list)).contains("Docs|" + docs.getPath() + "|"));
        ((DrawerLayout) activity.findViewById(R.id.explorer_activity_drawer_layout)).closeDrawer(Gravity.END, false);

        // The breadcrumb shows home and the folder; its home item leads back up.
        RecyclerView path = page.getView().findViewById(R.id.explorer_fragment_path_list);
        // The expected strings end each text with |; here the crumbs are home "/" then Docs.
        assertEquals("/|Docs|", texts(laidOut(path)));
        tap(page, "Photos");
        assertEquals(new File(docs, "Photos").getPath(), page.getPath());
        // From Photos, the Docs crumb leads back up one level.
        tapText(laidOut(path), "Docs");
        showing(page, "notes.txt");

        // Refresh shows what changed on disk.
        new File(docs, "late.txt").createNewFile();
        // The refresh item is sent straight to the fragment, which lists the folder from disk
        // again.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.explorer_fragment_menu_refresh));
        showing(page, "late.txt");

        // Back goes up, and at the top it is the activity's again.
        back(activity);
        showing(page, "Docs");
        assertEquals(storage(1001).getPath(), page.getPath());
        // At the storage root, onBack still reports true, keeps the path and does not finish the
        // activity.
        assertTrue(page.onBack());
        assertEquals(storage(1001).getPath(), page.getPath());
        assertFalse(activity.isFinishing());

        // The scroll position of a folder is kept when coming back to it.
        File many = folder(storage(1001), "Many");
        // Zero-padded names keep alphabetical order equal to numeric order, so f149 is last.
        for (int i = 0; i < 150; i++)
            new File(many, String.format("f%03d", i)).createNewFile();
        // A forced refresh makes the new Many folder appear in the storage listing.
        page.onRefresh(true);
        showing(page, "Many");
        tap(page, "Many");
        showing(page, "f149");
        list(page).scrollToPosition(120);
        // Layout has to run before the first visible position reflects the scroll.
        laidOut(list(page));
        int first = ((LinearLayoutManager) list(page).getLayoutManager()).findFirstVisibleItemPosition();
        // Over 60 means the list really moved, so a restored position cannot be confused with the
        // top.
        assertTrue(first > 60);
        back(activity);
        tap(page, "Many");
        showing(page, "f149");
        laidOut(list(page));
        // Leaving and re-entering Many brings back the same first visible row.
        assertEquals(first, ((LinearLayoutManager) list(page).getLayoutManager()).findFirstVisibleItemPosition());

        // The last folder feeds the "history" start shortcut.
        tapText(laidOut(path), "/");
        tap(page, "Docs");
        showing(page, "notes.txt");
        // The last folder opened is stored under the key last.
        assertEquals(docs.getPath(), StateStorage.get().get("last"));
        Bundle history = new Bundle();
        history.putString("shortcut", "history");
        // A second activity, started with the history shortcut extra, opens that stored folder.
        ExplorerActivity restarted = start(history);
        ExplorerFragment restored = explorer(restarted);
        showing(restored, "notes.txt");
        assertEquals(docs.getPath(), restored.getPath());
    }

    @Test
    public void aListingThatFinishesAfterItsPageClosedIsDropped() throws Exception {
        ExplorerActivity activity = start(null);
        ExplorerFragment page = explorer(activity);
        folder(storage(1001), "Letters", "Old/");
        // Sets the path directly, since this page has not been refreshed to show the new folder.
        page.setPath(storage(1001).getPath());
        tap(page, "Letters");
        showing(page, "Old");
        // Back lists the storage again, scrolling to Letters; the page is closed after the listing
        // finished but before its result reached the main thread.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Real time passes while the main looper is not run, so the background listing can finish
        // but its result stays queued.
        Thread.sleep(1000);
        ExplorerActivity.closePage(page);
        // Running the main looper now delivers the queued result to the page that was already
        // closed.
        idle(1200);
        assertEquals(1, pages(activity).getPageCount());
        // A null view shows the closed page stayed torn down after the late result arrived.
        assertNull(page.getView());
    }
}
