/*
 * Builds each dialog on a freshly set-up AppCompatActivity whose ColorManager is initialised
 * first. It shows the dialog and drives its buttons through the AlertDialog that ShadowDialog
 * reports as latest. The main looper is idled after each click so the work it posted has run
 * before callbacks and isShowing are checked.
 */
package com.dorrelor.explorer.dialogs.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogTest {

    /**
     * ColorManager is initialised with this activity before any dialog is built on it.
     */
    private static Activity activity() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ColorManager.init(activity);
        return activity;
    }

    @Test
    public void questionDialogShowsItsLayoutAndItsButtonsAct() {
        // Single-element arrays let the anonymous subclass's overrides update counts that the test
        // then reads.
        int[] accepted = {0}, denied = {0};
        // Arguments are the toolbar title, the question text and an empty subtitle, and the empty
        // subtitle leaves its view hidden.
        QuestionDialog dialog = new QuestionDialog(activity(), "Delete", "Delete 3 files?", "") {
            @Override
            public void onAccept() { accepted[0]++; }

            @Override
            public void onDeny() { denied[0]++; }
        };
        dialog.show();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        TextView title = dialog.findViewById(R.id.question_dialog_title);
        assertTrue(title.isShown());
        assertEquals("Delete 3 files?", title.getText().toString());
        assertFalse(dialog.findViewById(R.id.question_dialog_subtitle).isShown());
        assertEquals("Delete", ((Toolbar) dialog.findViewById(R.id.dialog_toolbar_bar)).getTitle().toString());

        // The positive button reads OK; one click counts one accept, no deny, and closes the
        // dialog.
        assertEquals("OK", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, accepted[0]);
        assertEquals(0, denied[0]);
        assertFalse(shown.isShowing());

        // Shown again it is the same dialog; the cancel button denies.
        dialog.show();
        // The deny count rises to 1 while accepts stay at 1 from the first round.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, denied[0]);
        assertFalse(shown.isShowing());
    }

    @Test
    public void inputDialogCommitsTheTypedTextOnAccept() {
        String[] committed = {null};
        // The third argument is the text the edit field starts with.
        InputDialog dialog = new InputDialog(activity(), "Rename", "old.txt") {
            @Override
            public void onCommit(String text) { committed[0] = text; }
        };
        dialog.show();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edit_dialog_text);
        assertEquals("old.txt", edit.getText().toString());

        edit.setText("new.txt");
        // Accept hands the field's current text, not the initial one, to onCommit.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new.txt", committed[0]);
        assertFalse(shown.isShowing());
    }
}
