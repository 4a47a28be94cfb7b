/*
 * Checks the drawer's footer entry for the current version: tapping it opens a dialog whose title
 * repeats the entry's text and whose body is the bundled update log asset. The expected log is
 * read straight from the app's assets, so the test follows whatever that file holds.
 */
package com.dorrelor.explorer.drawer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.BuildConfig;
import com.dorrelor.explorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The drawer's footer names this version's update; tapped, it shows the update log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateNoticeTest {

    @Test
    public void footerShowsTheUpdateLog() throws Exception {
        // A null start folder is passed here, as in the colour test, and only the drawer is used.
        Activity activity = AppStart.start(null).get();
        String log;
        // Read as UTF-8 and trimmed, so that blank lines at the start or end of the asset do not
        // break the comparison with the dialog text.
        try (InputStream in = activity.getAssets().open("update/update_log")) {
            log = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        DrawerUi.open(activity);
        // The label is built from the build's version name, so it changes with every release; the
        // tap scrolls the drawer list if the entry is not already visible.
        DrawerUi.tap(activity, "Updated to version " + BuildConfig.VERSION_NAME);
        // The dialog appears asynchronously, so the test waits until one exists and is showing.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Updated to version " + BuildConfig.VERSION_NAME, ((TextView) notice.findViewById(R.id.message_dialog_title)).getText().toString());
        // The subtitle must hold the whole log, compared after the same trim.
        assertEquals(log, ((TextView) notice.findViewById(R.id.message_dialog_subtitle)).getText().toString());
    }
}
