/*
 * Opens the sorting dialog from its quick setting and picks Date by clicking the image in the Date
 * column, then checks that the stored default sort state becomes NEWEST_EDIT. Before the click,
 * the column must lie wholly within its visible window area, so the click lands on something
 * inside the dialog. The fixed 360x640 dp xhdpi screen gives the dialog the same width on every
 * run.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.find;
import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.explorer.fragments.Ui.laidOut;
import static com.dorrelor.explorer.fragments.Ui.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.storages.SortStateStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Alone in its JVM: the sort order it picks stays stored for the rest of this process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SortingDialogTest {

    @Test
    public void dateIsPickedInTheSortDialogByATapWithinIt() throws Exception {
        ExplorerActivity activity = start(null);
        // DisplayTest.quickSetting returns the Sorting entry's view, which is laid out before
        // tapText looks for the label.
        tapText(laidOut(DisplayTest.quickSetting(activity, "Sorting")), "Sorting");
        Dialog dialog = dialog();

        // The Date column, its title and its first choice, is tapped where it lies: wholly inside the dialog.
        View column = (View) find(dialog.getWindow().getDecorView(), "Date").getParent();
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when nothing of the column is visible. A visible width
        // equal to the full width means no part is clipped sideways.
        assertTrue("the Date column lies past the dialog's edge", column.getGlobalVisibleRect(shown) && shown.width() == column.getWidth());
        column.findViewById(R.id.selection_item_image).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1200);
        // The default order is read back through a fresh SortStateStorage under the "@default"
        // key.
        assertEquals(SortState.NEWEST_EDIT, new SortStateStorage(activity).get("@default"));
    }
}
