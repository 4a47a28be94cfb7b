/*
 * Checks that the private storage folder, kept under the app's data directory, is locked by the
 * PIN while the explorer itself is not. The folder is opened two ways: through the navigation
 * drawer, and by starting the app at the folder's path. Each time the PIN prompt is expected
 * first. showsPrivate judges success by looking for an explorer page whose path equals the folder.
 * Between the two parts the first activity is fully destroyed, so the second start is a new
 * launch.
 */
package com.dorrelor.general.security;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.general.security.Lock.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.storages.PrivateStorage;
import com.dorrelor.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrivateStorageTest {

    /**
     * True when any attached fragment is an ExplorerFragment whose path string equals the folder's
     * path exactly. Otherwise, including when no fragments are attached, it is false.
     */
    private static boolean showsPrivate(Activity activity, File folder) {
        for (Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (page instanceof ExplorerFragment && folder.getPath().equals(((ExplorerFragment) page).getPath()))
                return true;
        return false;
    }

    private static void tapPrivate(Activity activity) throws Exception {
        // Opens the drawer without animation so its rows are laid out at once, then taps the row
        // by its label text. The drawer is closed again and the idle lets the navigation settle.
        DrawerLayout drawer = activity.findViewById(R.id.explorer_activity_drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        tapText(activity.findViewById(R.id.material_drawer_recycler_view), activity.getString(R.string.storage_private));
        drawer.closeDrawer(Gravity.START, false);
        AppStart.idle(500);
    }

    @Test
    public void privateStorageOpensOnlyWithThePin() throws Exception {
        ActivityController<? extends Activity> explorer = AppStart.start(null);
        Activity activity = explorer.get();
        // The folder's location comes from the private storage; the assertion checks it lies
        // inside the app's data directory.
        File folder = new PrivateStorage(activity, "folder").getDirectory();
        assertTrue(folder.getPath().startsWith(activity.getDataDir().getPath()));

        // A PIN; the private storage protected, the explorer not.
        ActivityController<SettingsActivity> settings = openSettings(explorer);
        choosePin(settings, "1234");
        // One call toggles both areas by their label resources, with the PIN passed alongside.
        toggleAreas(settings, "1234", R.string.area_private_storage, R.string.area_explorer);
        closeSettings(settings, explorer);
        assertNull(dialog());

        // The drawer's private item asks first: refused without the PIN, opened with it.
        tapPrivate(activity);
        assertEquals("Enter your PIN", prompt());
        // A wrong PIN followed by cancel must leave no dialog open and no private page shown.
        pin("9999");
        cancel();
        assertNull(dialog());
        assertFalse(showsPrivate(activity, folder));
        // A second tap asks again, since the earlier refusal does not stick; the right PIN then
        // opens the folder.
        tapPrivate(activity);
        pin("1234");
        assertTrue(showsPrivate(activity, folder));

        // Started at the private storage (a volume of type 501), the app asks as well.
        explorer.pause().stop().destroy();
        AppStart.idle(1500);
        // The folder's path is the start location; the prompt must appear before the page with
        // that path exists.
        activity = AppStart.start(folder.getPath()).get();
        assertEquals("Enter your PIN", prompt());
        assertFalse(showsPrivate(activity, folder));
        pin("1234");
        assertTrue(showsPrivate(activity, folder));
    }
}
