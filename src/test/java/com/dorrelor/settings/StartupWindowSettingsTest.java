/*
 * Adds internal storage as a startup tab through the selector dialog on the Startup tabs page. It
 * then starts the app anew and checks that the first pager page shows the external storage
 * directory. Leaving these settings must restart nothing, so the tab appears only because the new
 * start reads what was saved.
 */
package com.dorrelor.settings;

import static com.dorrelor.AppStart.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.zenvitec.pager.FragmentPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupWindowSettingsTest {

    @Test
    public void addedStartupPageOpensAtNextStart() throws Exception {
        SettingsActivity settings = SettingsDrive.openSettings();
        SettingsDrive.click(settings, "Startup tabs");
        settings.findViewById(R.id.preferences_startup_window_add).performClick();
        AppStart.idle(300);
        // The selector is the latest dialog, and it is browsed in two taps: the Storages group
        // first, then the storage itself.
        Dialog selector = ShadowDialog.getLatestDialog();
        tapText(selector.getWindow().getDecorView(), "Storages");
        tapText(selector.getWindow().getDecorView(), "Internal storage");
        assertNull(SettingsDrive.leave(settings));

        Activity app = AppStart.start((String) null).get();
        ViewPager pager = app.findViewById(R.id.explorer_activity_view_pager);
        // Page 0 is the first tab; its fragment must be an ExplorerFragment, or the cast fails.
        ExplorerFragment page = (ExplorerFragment) ((FragmentPagerAdapter) pager.getAdapter()).getPageSafelyAt(0).getFragment();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), page.getPath());
    }
}
