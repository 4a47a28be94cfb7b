/*
 * Tests drive two tools through the Device harness: deleting a file and a folder after a
 * confirmation dialog, and renaming one file through an editable list. Each test first writes
 * files under the device's storage root and taps the tool on a selection. It then answers the
 * AlertDialog and waits in awaitIdle until the request service has stopped. Only after that does
 * it check the disk, so every file check sees the finished result.
 */
package com.dorrelor.explorer.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.file.Interactions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Delete and rename one file from the tools menu, run in RequestHandlerService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteRenameTest {

    /**
     * Depth-first search of the view tree, the view itself included, that returns the first
     * EditText it meets or null if there is none. Because of this, the rename test does not depend
     * on how deeply the row layout nests its field.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void deleteAsksWithCountAndSize() throws Exception {
        Device d = new Device();
        // The dir folder is not written directly; the two writes below create it and its sub
        // folder.
        File one = d.write("work/one.txt", "123"), dir = new File(d.root, "work/dir");
        d.write("work/dir/x.txt", "12345");
        d.write("work/dir/sub/y.txt", "12");
        File keep = d.write("work/keep.txt", "k");
        // The selection is one.txt and the dir folder, with work as the current folder; keep.txt
        // is left out on purpose.
        d.tool(Interactions.DELETE, one.getParentFile(), one, dir);
        AlertDialog question = d.dialog(null);
        assertEquals("Delete the selected files?", ((TextView) question.findViewById(R.id.question_dialog_title)).getText().toString());
        // The subtitle fills in later, so await retries the check. It counts 5 entries: one.txt,
        // dir, x.txt, sub and y.txt, folders included. The size is 3 + 5 + 2 = 10 bytes.
        d.await(() -> assertEquals("5 files, 10 bytes", ((TextView) question.findViewById(R.id.question_dialog_subtitle)).getText().toString()));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.awaitIdle();
        assertFalse(one.exists());
        assertFalse(dir.exists());
        // keep.txt surviving shows the delete touched only the selected entries.
        assertTrue(keep.exists());
    }

    @Test
    public void renameOneFile() throws Exception {
        Device d = new Device();
        File old = d.write("work/old.txt", "R");
        d.tool(Interactions.RENAME, old.getParentFile(), old);
        AlertDialog dialog = d.dialog(null);
        RecyclerView list = dialog.findViewById(R.id.rename_files_dialog_list);
        // Rows are bound only after layout, so this waits for exactly one row, one per selected
        // file.
        d.await(() -> assertEquals(1, list.getChildCount()));
        EditText name = editText(list.getChildAt(0));
        assertEquals("old.txt", name.getText().toString());
        name.setText("new.txt");
        // Runs queued work for 300 ms after the edit so it is handled before the rename is
        // confirmed.
        d.pump(300);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.awaitIdle();
        assertFalse(old.exists());
        // The content "R" moved with the file to its new name.
        assertEquals("R", d.read("work/new.txt"));
    }
}
