/*
 * Checks copy and cut followed by paste as whole jobs: a selection is marked with a file tool,
 * pasted through ActionHolder, and the request service carries the work out. Results are read back
 * from disk, from the notifications the jobs post, and from the dialogs those notifications open.
 * The tests cover a name clash answered by skip or replace, cancelling from the progress sheet, a
 * failure shown in the result viewer, and a move that renames within one file system but copies
 * then deletes across two. The helper object d holds the app, the activity and a root folder, and
 * every path below is relative to that root.
 */
package com.dorrelor.explorer.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.file.Interactions;
import com.dorrelor.explorer.holder.ActionHolder;
import com.dorrelor.handler.dialogs.RequestProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Copy and cut, then paste, through the request path and RequestHandlerService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CopyMoveTest {

    /**
     * Reads a TextView's text from a dialog; the cast fails if the id names another kind of view.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** An existing target asks through the event and FileRequestDialog: skip keeps it, replace overwrites it. */
    @Test
    public void copyAsksSkipOrReplace() throws Exception {
        Device d = new Device();
        File a = d.write("src/a.txt", "A"), b = d.write("src/b.txt", "B");
        // An existing dst/a.txt makes the paste of a.txt clash, while b.txt has no target yet and
        // copies straight through.
        d.write("dst/a.txt", "old");
        File dst = new File(d.root, "dst");

        d.tool(Interactions.COPY, a.getParentFile(), a, b);
        // The paste runs into dst, and the clash is reported as an event notification that names
        // the file.
        ActionHolder.get().execute(dst);
        d.await(() -> assertNotNull(d.event("a.txt already exists")));
        // Tapping the notification opens the question as a dialog, which here names the target
        // folder.
        d.tap(d.event("a.txt already exists").contentIntent);
        AlertDialog dialog = d.dialog(null);
        assertTrue(text(dialog, R.id.file_request_dialog_text).startsWith("A file with this name is already in " + dst.getPath()));
        // The negative button skips: the old target stays, and the rest of the job goes on.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        d.awaitIdle();
        assertEquals("old", d.read("dst/a.txt"));
        assertEquals("B", d.read("dst/b.txt"));
        // A copy leaves the source in place.
        assertEquals("A", d.read("src/a.txt"));
        // a skip is no failure and leaves no prompt behind
        assertTrue(d.notifications("event_channel").isEmpty());

        d.tool(Interactions.COPY, a.getParentFile(), a);
        ActionHolder.get().execute(dst);
        d.await(() -> assertNotNull(d.event("a.txt already exists")));
        // The same question can be answered from the notification itself; its second action must
        // be the one titled Replace.
        Notification.Action replace = d.event("a.txt already exists").actions[1];
        assertEquals("Replace", replace.title.toString());
        // Answered without opening the dialog, replace overwrites the old content with the source.
        d.tap(replace.actionIntent);
        d.awaitIdle();
        assertEquals("A", d.read("dst/a.txt"));
        assertTrue(d.notifications("event_channel").isEmpty());
    }

    /** The progress sheet opens from the task notification with its progress and cancels the copy. */
    @Test
    public void progressSheetCancelsAndFailureShowsResult() throws Exception {
        Device d = new Device();
        File a = d.write("src/a.txt", "A"), b = d.write("src/b.txt", "B"), c = d.write("src/c.txt", "C");
        // The clash on the first file holds the job at a.txt with nothing copied yet, leaving time
        // to inspect the sheet.
        d.write("dst/a.txt", "old");
        File dst = new File(d.root, "dst");

        d.tool(Interactions.COPY, a.getParentFile(), a, b, c);
        ActionHolder.get().execute(dst);
        d.await(() -> assertNotNull(d.event("a.txt already exists")));
        Notification task = d.task();
        assertEquals("Copying files", String.valueOf(task.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The task notification reports progress on a scale of 0 to 100 and is posted to a
        // low-importance channel.
        assertEquals(100, task.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(NotificationManager.IMPORTANCE_LOW, d.app.getSystemService(NotificationManager.class).getNotificationChannel(task.getChannelId()).getImportance());
        d.tap(task.contentIntent);
        RequestProgressDialog sheet = null;
        // The sheet is found among the activity's fragments after the notification is tapped; if
        // several match, the last one is kept.
        for (Fragment f : ((FragmentActivity) d.activity).getSupportFragmentManager().getFragments())
            if (f instanceof RequestProgressDialog) sheet = (RequestProgressDialog) f;
        assertNotNull(sheet);
        View view = sheet.getDialog().getWindow().getDecorView();
        assertEquals("Copying files", ((TextView) view.findViewById(R.id.progress_sheet_dialog_title)).getText().toString());
        // Held at the clash, the sheet shows the first file and a progress of 0.
        assertEquals("Copying: a.txt", ((TextView) view.findViewById(R.id.progress_sheet_dialog_text)).getText().toString());
        assertEquals(0, ((NumberProgressBar) view.findViewById(R.id.progress_sheet_dialog_progress)).getProgress());
        // Cancelling stops the whole job: no later file is written, the clash prompt goes away and
        // no failure is reported.
        view.findViewById(R.id.progress_sheet_dialog_cancel).performClick();
        d.awaitIdle();
        assertEquals("old", d.read("dst/a.txt"));
        assertFalse(new File(dst, "b.txt").exists());
        assertFalse(new File(dst, "c.txt").exists());
        assertNull(d.event("a.txt already exists"));
        assertNull(d.event("Task failed"));

        // a source gone before the paste fails, and the result event opens the result dialogs
        File x = d.write("src/x.txt", "X");
        d.tool(Interactions.COPY, x.getParentFile(), x);
        // The source is deleted after it was marked but before the paste, so the paste fails for
        // that file.
        x.delete();
        ActionHolder.get().execute(dst);
        d.await(() -> assertNotNull(d.event("Task failed")));
        // The dialog shown before the tap is remembered so the dialog the tap opens can be told
        // apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        d.tap(d.event("Task failed").contentIntent);
        AlertDialog results = d.dialog(before);
        RecyclerView list = results.findViewById(R.id.tree_dialog_tree);
        // The result tree fills asynchronously, so the test waits for its single row before
        // opening it.
        d.await(() -> assertEquals(1, list.getChildCount()));
        list.getChildAt(0).performClick();
        AlertDialog viewer = d.dialog(results);
        assertEquals("x.txt", text(viewer, R.id.result_viewer_current_result_text));
        // The viewer names the failed file and the reason it could not be copied.
        assertEquals("The file cannot be read", text(viewer, R.id.result_viewer_current_result_sub_text));
    }

    /** Cut then paste renames on one file system and copies then deletes across file systems. */
    @Test
    public void moveRenamesElseCopiesThenDeletes() throws Exception {
        Device d = new Device();
        File dir = new File(d.root, "src/dir"), g = d.write("src/g.txt", "G");
        d.write("src/dir/f.txt", "F");
        d.write("src/dir/sub/h.txt", "H");
        // The inode is taken before the move so that an equal inode at the target proves the file
        // was renamed rather than copied.
        Object inode = Files.getAttribute(g.toPath(), "unix:ino");
        // A folder with a nested subfolder and a file are cut together, and the whole tree must
        // arrive intact.
        d.tool(Interactions.CUT, dir.getParentFile(), dir, g);
        ActionHolder.get().execute(new File(d.root, "dst"));
        d.awaitIdle();
        assertEquals("F", d.read("dst/dir/f.txt"));
        assertEquals("H", d.read("dst/dir/sub/h.txt"));
        assertEquals("G", d.read("dst/g.txt"));
        // renamed: the same file, not a copy
        assertEquals(inode, Files.getAttribute(new File(d.root, "dst/g.txt").toPath(), "unix:ino"));
        // A cut removes the sources once the paste is done.
        assertFalse(dir.exists());
        assertFalse(g.exists());

        // another file system (tmpfs), where a rename cannot move the file
        File other = Files.createTempDirectory(new File("/dev/shm").toPath(), "move").toFile();
        // Guards the premise: if both folders shared a store, the cross-file-system branch would
        // go untested.
        assertNotEquals(Files.getFileStore(other.toPath()), Files.getFileStore(d.root.toPath()));
        File k = d.write("src/k.txt", "K");
        d.tool(Interactions.CUT, k.getParentFile(), k);
        ActionHolder.get().execute(other);
        d.awaitIdle();
        // The content arrives by copy and the source is then deleted.
        assertEquals("K", new String(Files.readAllBytes(new File(other, "k.txt").toPath())));
        assertFalse(k.exists());
        // This folder lies outside the helper's root, so the test removes the file and the folder
        // itself.
        new File(other, "k.txt").delete();
        other.delete();
    }
}
