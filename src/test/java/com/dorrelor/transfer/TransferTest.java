/*
 * Runs a transfer with the right key and checks that each of the three files arrives byte for byte
 * in the inbox, keeping the sent folder layout. It then stops the receiver and expects the
 * sender's list to empty, and stops the sender and expects its dialog to close.
 */
package com.dorrelor.transfer;

import static com.dorrelor.transfer.Transfer.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void sendsFilesAndFoldersWithTheKeyAndStopsOnBothSides() throws Exception {
        Transfer t = new Transfer();
        t.send(t.key);
        // All three comparisons sit in one await block, so they are retried together. bytes fails
        // with AssertionError while any file is still missing.
        t.host.await(() -> {
            assertArrayEquals(bytes(t.a), bytes(new File(t.inbox, "send/a.txt")));
            assertArrayEquals(bytes(t.b), bytes(new File(t.inbox, "send/docs/b.bin")));
            assertArrayEquals(bytes(t.c), bytes(new File(t.inbox, "c.txt")));
        });

        // Stop on the receiver withdraws it from the sender's list; Stop on the sender closes it.
        ((AlertDialog) t.receiver).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        t.host.await(() -> assertEquals(0, t.list().getAdapter().getItemCount()));
        ((AlertDialog) t.sender).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        t.host.await(() -> assertFalse(t.sender.isShowing()));
    }
}
