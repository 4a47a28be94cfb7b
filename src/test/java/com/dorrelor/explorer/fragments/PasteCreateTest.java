/*
 * Copies a file from one folder into another through the selection's Copy tool and the paste
 * action button, runs the queued copy request in a service built by hand, then uses the same
 * button to create a folder. Src and Dst are made in the type 1001 storage, and Src gets doc.txt
 * with known content so the copy can be compared byte for byte. The static ActionHolder carries
 * the pending paste between the two folders, and the action button's result depends on whether it
 * holds one.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.until;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.holder.ActionHolder;
import com.dorrelor.handler.RequestHandlerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PasteCreateTest {

    @Test
    public void pastesACopyIntoAnotherFolderAndCreatesAFolder() throws Exception {
        ExplorerActivity activity = start(null);
        File src = folder(storage(1001), "Src");
        File dst = folder(storage(1001), "Dst");
        try (FileWriter writer = new FileWriter(new File(src, "doc.txt"))) { writer.write("content"); }
        ExplorerFragment page = explorer(activity);
        page.onRefresh(true);
        tap(page, "Src");

        // Copy holds a paste action; each folder that takes it shows it on the action button.
        item(page, "doc.txt").performLongClick();
        idle(1200);
        // SelectionTest.tool clicks the bottom bar entry whose text is Copy.
        SelectionTest.tool(page, "Copy");
        assertTrue(ActionHolder.get().hasAction());
        // Back from Src returns to the parent folder, where Dst is listed.
        back(activity);
        tap(page, "Dst");
        android.view.View action = page.getView().findViewById(R.id.explorer_fragment_action);
        assertTrue(action.isShown());
        action.performClick();
        idle(1200);
        // The click consumes the pending action, so ActionHolder is empty afterwards, although the
        // copy itself has not run yet.
        assertTrue(!ActionHolder.get().hasAction());
        // The copy runs in the request service, as the app starts it; its refresh event shows it.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent the app started is replayed in a Robolectric-built service, with startCommand
        // given flags 0 and start id 1.
        Robolectric.buildService(RequestHandlerService.class, request).create().startCommand(0, 1);
        showing(page, "doc.txt");
        assertEquals("content", new String(java.nio.file.Files.readAllBytes(new File(dst, "doc.txt").toPath())));
        // The source is still there, so this was a copy and not a move.
        assertTrue(new File(src, "doc.txt").exists());

        // Without a pending action, the button creates a file or folder here.
        action.performClick();
        Dialog dialog = dialog();
        // Picks the folder option before naming, so the positive button makes a directory, which
        // the isDirectory wait below checks.
        dialog.findViewById(R.id.create_file_dialog_folder).performClick();
        ((EditText) dialog.findViewById(R.id.create_file_dialog_name)).setText("Made");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> new File(dst, "Made").isDirectory());
        showing(page, "Made");
        // Made is listed before doc.txt.
        assertEquals("Made doc.txt", names(page));
    }
}
