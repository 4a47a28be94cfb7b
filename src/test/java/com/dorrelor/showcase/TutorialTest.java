/*
 * Checks that the app picker sheet shows its tap-target tutorial on the first share and never on
 * the second. An app that accepts shared text is registered with the shadow package manager, so
 * the sheet has an entry to list. A one-line text file is shared through an InteractionLoader
 * whose selection is fixed to that file. Tap targets are found as separate window roots through
 * WindowManagerGlobal, and each step is closed with a back key press before the test waits for the
 * next one.
 */
package com.dorrelor.showcase;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.WindowManagerGlobal;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.file.Interactions;
import com.dorrelor.general.registry.KeyRegistry;
import com.dorrelor.general.storages.GlobalStorage;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The app picker's tutorial: its tap targets over the sheet the first time, never again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialTest {

    /** The tap target on screen (a window of its own), or null. */
    private static TapTargetView tapTarget() {
        // Scans every root window rather than the activity's view tree and returns the first root
        // that is a TapTargetView.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
            if (windows.getRootView(name) instanceof TapTargetView)
                return (TapTargetView) windows.getRootView(name);
        return null;
    }

    /** Shares the file from the explorer's tools menu and waits for the picker sheet with its apps. */
    private static Dialog share(Activity activity, File file) throws InterruptedException {
        // The anonymous loader stands in for an explorer selection: the file is its only selection
        // and unselecting does nothing, so the share acts on exactly this file.
        InteractionLoader tools = new InteractionLoader(activity, file.getParentFile()) {
            @Override
            public List<FileItem> getSelections() {
                return Collections.singletonList(new FileItem(file));
            }

            @Override
            public void onUnselect(List<FileItem> items) {}
        };
        tools.create(null);
        // The share entry is picked by the position of SHARE among the Interactions constants.
        tools.getMenuItems().get(Interactions.SHARE.ordinal()).click();
        // A showing dialog is not enough; its set-as-default view must also be visible before the
        // sheet counts as ready.
        until(() -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            return sheet != null && sheet.isShowing() && sheet.findViewById(R.id.app_pick_sheet_dialog_as_default).isShown();
        });
        // Fetches the latest dialog again, since the one seen inside the lambda is not kept.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void appPickerTutorialShowsOnce() throws Exception {
        Activity activity = AppStart.start(null).get();
        // An installed app that receives shared text, and a file to share.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Receive");
        // The receiving app needs both an activity record with its application info and an intent
        // filter. The filter takes ACTION_SEND in the default category with a text type, which a
        // .txt file matches.
        ActivityInfo info = new ActivityInfo();
        info.packageName = notes.getPackageName();
        info.name = notes.getClassName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(notes, filter);
        GlobalStorage.init(activity).setBoolean(KeyRegistry.KEY_USE_MEDIA_URI, false);
        File file = new File(Environment.getExternalStorageDirectory(), "a.txt");
        // The file is written with content before the share.
        Files.write(file.toPath(), "A".getBytes());

        // First time: the three steps, each left with the back key.
        Dialog sheet = share(activity, file);
        // Waits for the first step before counting, so a tutorial that appears late is not counted
        // as zero steps.
        until(() -> tapTarget() != null);
        int steps = 0;
        // Counts steps until no tap target remains. Each back press, a down event and then an up
        // event, must replace the current target before the next one is read.
        for (TapTargetView step; (step = tapTarget()) != null; steps++) {
            step.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            step.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // A final copy of step, so the lambda can capture it and wait for a different
            // instance.
            TapTargetView left = step;
            until(() -> tapTarget() != left);
        }
        // Three steps in a row make up the tutorial.
        assertEquals(3, steps);
        // Dismissing the sheet lets the second share open a fresh dialog for the wait in share.
        sheet.dismiss();

        // Second time: the sheet alone.
        share(activity, file);
        // There is no condition to wait for when nothing should appear, so a fixed idle comes
        // before the check.
        AppStart.idle(1000);
        assertNull(tapTarget());
    }
}
