/*
 * Turns the quick drawer setting on, starts the app and works through the end-side drawer's list
 * of open pages. Tapping the navigation row switches the pager to index 0 and closes the drawer.
 * Long-pressing the other row closes that page, leaving the navigation page as the only page and
 * tab.
 */
package com.dorrelor.explorer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.fragments.NavigationFragment;
import com.dorrelor.general.storages.GlobalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Alone in its JVM: the quick drawer setting stays on for the rest of this process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuickDrawerTest extends StartedApp {

    @Test
    public void theQuickDrawerListsTheOpenPagesAndSwitchesOrClosesThem() throws Exception {
        // Written before start so the activity finds the setting while it builds its drawers.
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_quick_drawer", true);
        start(null);
        drawers.openDrawer(Gravity.END);
        until(() -> drawers.isDrawerOpen(Gravity.END));
        RecyclerView list = activity.findViewById(R.id.quick_drawer_list);
        // Two rows, one per open page: the navigation page and the default folder page.
        until(() -> list.getChildCount() == 2);
        row(list, R.id.check_text, activity.getString(R.string.page_navigation)).performClick();
        until(() -> pager.getCurrentItem() == 0 && !drawers.isDrawerOpen(Gravity.END));

        drawers.openDrawer(Gravity.END);
        until(() -> drawers.isDrawerOpen(Gravity.END));
        // Row 1 is the folder page; the long press closes it, and the tab strip drops to a single
        // tab with it.
        list.getChildAt(1).performLongClick();
        until(() -> pages.getPageCount() == 1);
        assertTrue(page(0) instanceof NavigationFragment);
        assertEquals(1, tabs().getChildCount());
    }
}
