/*
 * One test changes sorting, hidden files and view mode from the drawer's quick settings. It checks
 * that a page with another settings type keeps its own view mode. It then uses the toolbar search
 * to narrow the listing and back to leave the search. quickSetting opens the start drawer, expands
 * Quick settings when needed and returns the wanted row. choose picks a position in a selection
 * dialog and accepts it.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.find;
import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.AppStart.until;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.file.LinearFileAdapter;
import com.dorrelor.explorer.adapter.file.TileFileAdapter;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.states.ViewState;
import com.dorrelor.explorer.storages.SortStateStorage;
import com.dorrelor.explorer.storages.ViewStateStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    static View quickSetting(ExplorerActivity activity, String name) {
        DrawerLayout drawer = activity.findViewById(R.id.explorer_activity_drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        RecyclerView items = activity.findViewById(R.id.material_drawer_recycler_view);
        // Taps Quick settings only when the row is not already listed, so later calls with the
        // section open skip the tap.
        if (find(laidOut(items), name) == null)
            tapText(laidOut(items), "Quick settings");
        View row = find(laidOut(items), name);
        // The drawer closes without animation; the row is returned for the caller to tap.
        drawer.closeDrawer(Gravity.START, false);
        return row;
    }

    /** Picks the choice at the position in a selection dialog and accepts it. */
    private static void choose(int position, int listId) {
        Dialog dialog = dialog();
        RecyclerView choices = laidOut(dialog.findViewById(listId));
        // The tap goes to the item's selection image, not to the whole row.
        choices.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.selection_item_image).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the accepted choice reach the page before the caller checks it.
        idle(1200);
    }

    @Test
    public void viewSortHiddenFilesAndSearchComeFromTheDrawerAndTheToolbar() throws Exception {
        ExplorerActivity activity = start(null);
        // .secret is a hidden file and zeta/ is a folder.
        folder(storage(1001), "Mix", "b.txt", "a.txt", "c.log", ".secret", "zeta/");
        ExplorerFragment page = explorer(activity);
        page.onRefresh(true);
        tap(page, "Mix");
        showing(page, "a.txt");
        // Default order puts the folder first and then files alphabetically; .secret stays hidden.
        assertEquals("zeta a.txt b.txt c.log", names(page));

        // Sort order, from the drawer's quick settings.
        tapText(laidOut(quickSetting(activity, "Sorting")), "Sorting");
        // Position 1 is reverse alphabetical order, stored under @default as the check below
        // shows.
        choose(1, R.id.sorting_chooser_dialog_sorting_list);
        // Even in reverse order the folder stays first.
        until(() -> names(page).equals("zeta c.log b.txt a.txt"));
        assertEquals(SortState.REVERSE_ALPHABET, SortStateStorage.get().get("@default"));

        // Hidden files.
        ((View) quickSetting(activity, "Show hidden files").getParent()).findViewById(R.id.material_drawer_switch).performClick();
        showing(page, ".secret");
        // In reverse order .secret comes last, because "." sorts before the letters.
        assertEquals("zeta c.log b.txt a.txt .secret", names(page));

        // View mode: tiles, kept for the default settings type only.
        tapText(laidOut(quickSetting(activity, "View")), "View");
        // Position 6 selects small tiles, as the stored state below confirms.
        choose(6, R.id.view_chooser_dialog_sorting_list);
        assertTrue(adapter(page) instanceof TileFileAdapter);
        assertTrue(list(page).getLayoutManager() instanceof GridLayoutManager);
        // Switching the view keeps the sort order and the hidden-file setting.
        assertEquals("zeta c.log b.txt a.txt .secret", names(page));
        assertEquals(ViewState.TILES_SMALL, ViewStateStorage.get().get("@default"));

        // Another settings type keeps its own view: the images library page.
        ViewStateStorage.get().put("Images", ViewState.LIST_SMALL);
        ((ViewPager) activity.findViewById(R.id.explorer_activity_view_pager)).setCurrentItem(0, false);
        // Opening the Images library creates another explorer page.
        tapText(laidOut(activity.findViewById(R.id.navigation_fragment_library_list)), "Images");
        ExplorerFragment images = explorer(activity);
// The stored LIST_SMALL for Images gives a linear adapter, even though @default is now tiles.
assertTrue(images != page && adapter(images) instanceof LinearFileAdapter);
        assertEquals("Images", ((Toolbar) activity.findViewById(R.id.explorer_activity_toolbar)).getTitle().toString());
        ((ViewPager) activity.findViewById(R.id.explorer_activity_view_pager)).setCurrentItem(pages(activity).indexOfObject(page), false);
        // Lets the pager switch back to the first page before searching in it.
        idle(1200);

        // Search: a tap on the toolbar opens the search field, which narrows the listing by name.
        activity.findViewById(R.id.explorer_activity_toolbar).performClick();
        EditText search = page.getView().findViewById(R.id.explorer_fragment_search_field);
        assertTrue(search.isShown());
        // "B.T" matches only b.txt, so the filter ignores case.
        search.setText("B.T");
        idle(1200);
        assertEquals("b.txt", names(page));
        // Back closes the search field and restores the full listing without leaving the folder.
        back(activity);
        assertTrue(!search.isShown());
        assertEquals("zeta c.log b.txt a.txt .secret", names(page));
        assertEquals(storage(1001).getPath() + "/Mix", page.getPath());
    }
}
