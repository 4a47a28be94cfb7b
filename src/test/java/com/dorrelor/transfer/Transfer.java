/*
 * Shared setup for the transfer tests. It writes three files of seeded random bytes, then opens
 * the receiver from the drawer, names it "Desk" and points its location at the inbox folder. It
 * waits for the receiver's title to show a numeric key. Next it opens the sender for the "send"
 * folder and c.txt and waits until the sender lists exactly one receiver. Tests then call send
 * with a key and compare results through bytes.
 */
package com.dorrelor.transfer;

import static com.dorrelor.AppStart.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.AppStart;
import com.dorrelor.Host;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.file.Interactions;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * A receiver and a sender of the same app, in one process, over loopback (LoopbackNsd): the receiver
 * opened from the drawer item shows its key; the "Send" tool on a folder and a file lists it.
 */
class Transfer {
    final Activity activity;
    final Host host;
    /**
     * b lies in a nested folder (send/docs), so a full transfer must recreate subfolders under the
     * inbox.
     */
    final File root, inbox, a, b, c;
    final Dialog receiver, sender;
    final String key;

    Transfer() throws Exception {
        activity = AppStart.start(null).get();
        host = new Host(activity);
        root = Environment.getExternalStorageDirectory();
        inbox = new File(root, "inbox");
        a = write(new File(root, "send/a.txt"), 10);
        b = write(new File(root, "send/docs/b.bin"), 300000);
        c = write(new File(root, "c.txt"), 7);
        inbox.mkdirs();

        DrawerLayout drawer = activity.findViewById(R.id.explorer_activity_drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        RecyclerView items = activity.findViewById(R.id.material_drawer_recycler_view);
        // The receive item is the drawer's last entry. Scrolling there first lets tapText find its
        // row, since a RecyclerView only builds views for rows in view.
        items.scrollToPosition(items.getAdapter().getItemCount() - 1);
        host.await(() -> tapText(items, activity.getString(R.string.transfer_receive)));
        drawer.closeDrawer(Gravity.START, false);
        receiver = host.dialog(null);
        ((EditText) receiver.findViewById(R.id.transfer_receiver_dialog_name_input)).setText("Desk");
        receiver.findViewById(R.id.transfer_receiver_dialog_location_input).performClick();
        host.choose(host.dialog(receiver), "inbox");
        TextView title = receiver.findViewById(R.id.transfer_receiver_dialog_connect_title);
        // await repeats the check until the title holds 4 or 5 digits, the form of the key that
        // the tests type back in.
        host.await(() -> assertTrue(title.getText().toString(), title.getText().toString().matches("[0-9]{4,5}")));
        key = title.getText().toString();

        // The tool runs with root as the current folder and both the send folder and c.txt picked.
        // Files should therefore land as inbox/send/... and inbox/c.txt.
        Host.tool(activity, Interactions.SEND, root, new File(root, "send"), c);
        sender = host.dialog(receiver);
        host.await(() -> assertEquals(1, list().getAdapter().getItemCount()));
    }

    RecyclerView list() {
        return sender.findViewById(R.id.transfer_sender_dialog_receiver_list);
    }

    /** Types the key into the receiver's row and sends with the keyboard's action. */
    void send(String key) {
        host.await(() -> assertNotNull(list().getChildAt(0)));
        // Row 0 is the single receiver the constructor waited for.
        EditText row = list().getChildAt(0).findViewById(R.id.text_edit_item_input);
        row.setText(key);
        // The keyboard's done action on the row is what starts the send; no button is pressed.
        row.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Read failures, such as a file not yet written, surface as AssertionError like the
            // asserts around them, and callers need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives each file fixed content. a (10 bytes) and c (7 bytes)
        // differ in length, so a swapped file fails the comparison.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
