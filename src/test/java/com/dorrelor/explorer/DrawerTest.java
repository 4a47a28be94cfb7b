package com.dorrelor.explorer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import androidx.appcompat.widget.Toolbar;

import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.fragments.NavigationFragment;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Alone in its JVM: the quick settings it switches stay on for the rest of this process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerTest extends StartedApp {

    /** Taps the drawer items and waits for the page they add, as the last page, and shown. */
    private void opens(int count, int... names) throws Exception {
        tapDrawer(names);
        until(() -> pages.getPageCount() == count && pager.getCurrentItem() == count - 1);
    }

    @Test
    public void drawerItemsOpenWhatTheyName() throws Exception {
        start(null);
        opens(3, R.string.page_navigation);
        assertTrue(page(2) instanceof NavigationFragment);

        opens(4, R.string.storages, R.string.storage_root);
        assertEquals(StorageHolder.getStorageVolumeByTypeAsPath(1, 0), ((ExplorerFragment) page(3)).getPath());
        opens(5, R.string.storage_internal);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ((ExplorerFragment) page(4)).getPath());
        opens(6, R.string.storage_private);
        assertEquals(StorageHolder.get().getPrivateStorage().getPath(), ((ExplorerFragment) page(5)).getPath());
        // Each library page by its title; the apps page lists the installed (user) apps.
        int[][] library = {{R.string.library_images, R.string.library_images}, {R.string.library_music, R.string.library_music},
                {R.string.library_videos, R.string.library_videos}, {R.string.library_applications, R.string.library_applications_user}};
        opens(7, R.string.library, library[0][0]);
        for (int i = 1; i < library.length; i++)
            opens(7 + i, library[i][0]);
        for (int i = 0; i < library.length; i++)
            assertEquals(activity.getString(library[i][1]), pages.getPageTitle(6 + i).toString());

        // Frames follow the clock, as a display's vsync does: the receive dialog's text inputs ask for
        // a new layout after each measure, and unpaused frames would then never let the looper idle.
        ShadowChoreographer.setPaused(true);
        tapDrawer(R.string.transfer_receive);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.transfer_receiver_dialog_layout) != null);
        ShadowDialog.getLatestDialog().dismiss();

        tapDrawer(R.string.quick_settings, R.string.settings_startup_as_root, R.string.settings_show_hidden_files);
        assertTrue(GlobalStorage.get().getBoolean("startup_root", false));
        assertTrue(GlobalStorage.get().getBoolean("show_hidden", false));
        for (int[] item : new int[][]{{R.string.settings_view_selector, R.string.choose_view}, {R.string.settings_sorting_selector, R.string.choose_sorting}}) {
            tapDrawer(item[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(item[1]), ((Toolbar) dialog.findViewById(R.id.dialog_toolbar_bar)).getTitle().toString());
            dialog.dismiss();
        }
        tapDrawer(R.string.settings_color_selector);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        tapDrawer(R.string.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
