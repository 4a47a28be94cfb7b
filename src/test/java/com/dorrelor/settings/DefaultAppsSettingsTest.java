/*
 * Registers a default pdf viewer through DefaultAppManager, then removes it on the Default apps
 * page by tapping the chip's close icon. The test checks both the stored mapping and the page
 * shown afterwards. The label text is found first, then the code walks up to the chip that owns
 * the close view.
 */
package com.dorrelor.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.DefaultAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultAppsSettingsTest {

    @Test
    public void clearedDefaultAppIsAskedForAgain() throws Exception {
        // Only the package and class name are set on the activity record passed to
        // DefaultAppManager.Data.
        ActivityInfo viewer = new ActivityInfo();
        viewer.packageName = "org.example.viewer";
        viewer.name = "org.example.viewer.ViewActivity";
        DefaultAppManager.setExtension(RuntimeEnvironment.getApplication(), Intent.ACTION_VIEW, "pdf", new DefaultAppManager.Data(viewer));

        SettingsActivity settings = SettingsDrive.openSettings();
        SettingsDrive.click(settings, "Default apps");
        View chip = SettingsDrive.find(settings, "pdf");
        // Climbs parent by parent until a view containing the close icon is reached, which is the
        // chip around the pdf label.
        while (chip.findViewById(R.id.chip_close) == null)
            chip = (View) chip.getParent();
        chip.findViewById(R.id.chip_close).performClick();
        // Gives the removal and the page change time to run.
        AppStart.idle(300);

        // With null as the fallback, a cleared mapping reads back as null.
        assertNull(DefaultAppManager.getExtension(settings, Intent.ACTION_VIEW, "pdf", null));
        // The emptied page closed itself: the general page shows again.
        assertNotNull(SettingsDrive.find(settings, "Dark theme"));
    }
}
