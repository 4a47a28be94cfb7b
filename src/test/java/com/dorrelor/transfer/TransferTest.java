package com.dorrelor.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.AppStart;
import com.dorrelor.Host;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.file.Interactions;
import com.dorrelor.explorer.fragments.ExplorerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A receiver and a sender of the same app, in one process, over loopback (LoopbackNsd). */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void sendsToTheReceiverWithItsKeyOnly() throws Exception {
        Activity activity = AppStart.start(null).get();
        Host host = new Host(activity);
        File root = Environment.getExternalStorageDirectory(), inbox = new File(root, "inbox");
        File a = write(new File(root, "send/a.txt"), 10), b = write(new File(root, "send/docs/b.bin"), 300000), c = write(new File(root, "c.txt"), 7);
        inbox.mkdirs();

        // The receiver: the drawer item, a name, the inbox chosen in the folder chooser; it shows its key.
        DrawerLayout drawer = activity.findViewById(R.id.explorer_activity_drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        RecyclerView items = activity.findViewById(R.id.material_drawer_recycler_view);
        items.scrollToPosition(items.getAdapter().getItemCount() - 1);
        host.pump(100);
        assertTrue(Host.tapText(items, activity.getString(R.string.transfer_receive)));
        drawer.closeDrawer(Gravity.START, false);
        host.pump(1500);
        Dialog receiver = ShadowDialog.getLatestDialog();
        ((EditText) receiver.findViewById(R.id.transfer_receiver_dialog_name_input)).setText("Desk");
        receiver.findViewById(R.id.transfer_receiver_dialog_location_input).performClick();
        host.pump(1000);
        host.choose(ShadowDialog.getLatestDialog(), "inbox");
        host.pump(2500);
        String key = ((TextView) receiver.findViewById(R.id.transfer_receiver_dialog_connect_title)).getText().toString();
        assertTrue(key, key.matches("[0-9]{4,5}"));

        // The sender: the "Send" tool on a folder and a file; the receiver appears under its name.
        tool(activity, Interactions.SEND, root, new File(root, "send"), c);
        host.pump(2500);
        Dialog sender = ShadowDialog.getLatestDialog();
        RecyclerView list = sender.findViewById(R.id.transfer_sender_dialog_receiver_list);
        assertEquals(1, list.getAdapter().getItemCount());

        // A wrong key is refused: the receiver says so and writes nothing.
        send(host, list, key.equals("1234") ? "4321" : "1234");
        assertEquals("Connection failed\nThe key is wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, inbox.list().length);

        // The receiver's key: the folder and the file arrive with the same content.
        send(host, list, key);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(inbox, "send/a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(inbox, "send/docs/b.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(new File(inbox, "c.txt").toPath()));

        // Stop on the receiver withdraws it from the sender's list; Stop on the sender closes it.
        ((AlertDialog) receiver).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.pump(1000);
        assertEquals(0, list.getAdapter().getItemCount());
        ((AlertDialog) sender).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.pump(300);
        assertFalse(sender.isShowing());
    }

    /** Types the key into the receiver's row and sends with the keyboard's action. */
    private static void send(Host host, RecyclerView list, String key) {
        EditText row = list.getChildAt(0).findViewById(R.id.text_edit_item_input);
        row.setText(key);
        row.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pump(5000);
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Taps the tools menu item of the interaction on the selection, as the explorer's menu does. */
    private static void tool(Activity activity, Interactions interaction, File dir, File... selection) {
        ExplorerFragment explorer = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof ExplorerFragment) explorer = (ExplorerFragment) f;
        InteractionLoader loader = new InteractionLoader(activity, dir) {
            @Override
            public List<FileItem> getSelections() {
                List<FileItem> items = new ArrayList<>();
                for (File f : selection) items.add(new FileItem(f));
                return items;
            }

            @Override
            public void onUnselect(List<FileItem> items) {}
        };
        loader.create(explorer);
        loader.getMenuItems().get(interaction.ordinal()).click();
    }
}
