/*
 * Starts the app and turns advanced access on from the drawer's profile header. It then opens the
 * root storage and compares the page's file names with this machine's own "/" listing. listed
 * reads the FileAdapter of whichever page the pager currently shows. Both sides are sorted
 * TreeSets rendered as strings, so listing order does not matter.
 */
package com.dorrelor.explorer.drawer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.helper.AdvancedAccessHelper;
import com.dorrelor.general.storages.GlobalStorage;
import com.zenvitec.pager.FragmentPagerAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.TreeSet;

/** The drawer's profile header turns advanced (root) access on; the root storage then lists this machine's "/". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdvancedAccessTest {

    /** The names the current page lists, sorted. */
    private static String listed(Activity activity) {
        // The page is taken at the pager's current index, so the helper follows page switches.
        ViewPager pager = activity.findViewById(R.id.explorer_activity_view_pager);
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getPageAtOrThrow(pager.getCurrentItem())
                .getFragment().getView().findViewById(R.id.explorer_fragment_file_list);
        TreeSet<String> names = new TreeSet<>();
        FileAdapter adapter = (FileAdapter) list.getAdapter();
        // A list with no adapter yet yields "[]", which keeps until polling.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            names.add(adapter.getAtAdapterPos(i).getName());
        return names.toString();
    }

    @Test
    public void advancedAccessOnListsTheRoot() throws Exception {
        Activity activity = AppStart.start(null).get();
        DrawerUi.open(activity);
        // Tapping the header brings up the entries that DrawerUi.tap then searches, after 300 ms
        // of idling.
        activity.findViewById(R.id.material_drawer_account_header).performClick();
        AppStart.idle(300);
        DrawerUi.tap(activity, activity.getString(R.string.app_advanced_access_subtitle));
        // Both the in-memory flag and the value stored under ADVANCED_ACCESS_KEY must be on.
        until(() -> AdvancedAccessHelper.advancedAccessEnabled);
        assertTrue(GlobalStorage.get().getBoolean(AdvancedAccessHelper.ADVANCED_ACCESS_KEY, false));

        TreeSet<String> root = new TreeSet<>();
        // Names starting with "." are left out of the expected set, so the page must omit them
        // too.
        for (String name : new File("/").list())
            if (!name.startsWith("."))
                root.add(name);
        DrawerUi.open(activity);
        DrawerUi.tap(activity, activity.getString(R.string.storages));
        DrawerUi.tap(activity, activity.getString(R.string.storage_root));
        until(() -> root.toString().equals(listed(activity)));
        assertEquals(root.toString(), listed(activity));
    }
}
