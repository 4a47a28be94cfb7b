/*
 * One test drives the properties dialog for a single file. It checks the size, copies the location
 * to the clipboard and opens the checksum dialog from the Checksum row. There it verifies one
 * matching and one non-matching pasted value. It then opens properties for a file plus a folder
 * and checks the totals. The row, value and action helpers locate rows by header text in the
 * table-style RecyclerViews these dialogs use.
 */
package com.dorrelor.explorer.fileops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Properties of one file and of several, with copy-path and the checksum dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PropertiesChecksumTest {

    /** The row of a table list whose header reads so. */
    private static View row(RecyclerView list, String header) {
        // Only children that are currently laid out are searched, not adapter positions, so a row
        // that was never bound counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView h = list.getChildAt(i).findViewById(R.id.table_row_header);
            if (h != null && header.equals(h.getText().toString())) return list.getChildAt(i);
        }
        // Throws instead of returning null, so a missing header fails the test with its name.
        throw new AssertionError("no row " + header);
    }

    /**
     * Reads the text cell of the row found by its header.
     */
    private static String value(RecyclerView list, String header) {
        return ((TextView) row(list, header).findViewById(R.id.table_row_text)).getText().toString();
    }

    /** Taps the n-th button of a row's menu. */
    private static void action(RecyclerView list, String header, int n) {
        ((RecyclerView) row(list, header).findViewById(R.id.table_row_menu)).getChildAt(n).performClick();
    }

    @Test
    public void propertiesCopyPathAndChecksum() throws Exception {
        Device d = new Device();
        File file = d.write("docs/abc.txt", "abc");
        // The clipboard is read after the copy action and written before the paste action below.
        ClipboardManager clipboard = (ClipboardManager) d.app.getSystemService(Context.CLIPBOARD_SERVICE);

        d.tool(Interactions.PROPERTY, file.getParentFile(), file);
        AlertDialog dialog = d.dialog(null);
        // For a single selection, the dialog's title field shows the file name.
        assertEquals("abc.txt", ((TextView) dialog.findViewById(R.id.sorting_chooser_dialog_text)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.property_dialog_file_properties);
        // The size is filled in later; three bytes come from the three characters written above.
        d.await(() -> assertEquals("3 bytes", value(list, "Size")));
        // Button 1 of the Location row's menu is the one that puts the absolute path on the
        // clipboard, as the next line asserts.
        action(list, "Location", 1);
        assertEquals(file.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        action(list, "Checksum", 0);
        // The checksum dialog opens over the properties dialog, which is passed in here.
        AlertDialog checksum = d.dialog(dialog);
        RecyclerView sums = checksum.findViewById(R.id.checksum_dialog_list);
        // Waits until the SHA-512 row holds 128 hex characters (64 bytes) before reading the other
        // rows.
        d.await(() -> assertEquals(128, value(sums, "SHA-512").length()));
        // Each expected value is the uppercase hex digest of the three bytes written to abc.txt.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", value(sums, "SHA-256"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", value(sums, "MD5"));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", value(sums, "SHA-1"));
        assertEquals(128, value(sums, "SHA-512").length());

        // a pasted value is verified against the four sums
        clipboard.setText("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
        // Paste copies the clipboard into the check field, and verify compares it with the four
        // sums. The lowercase text still matches the uppercase SHA-256, so the comparison ignores
        // case.
        checksum.findViewById(R.id.checksum_dialog_check_field_paste).performClick();
        checksum.findViewById(R.id.checksum_dialog_check_field_verify).performClick();
        d.pump(100);
        // The toast names the algorithm whose sum matched.
        assertEquals("SHA-256 matches", ShadowToast.getTextOfLatestToast());
        ((TextView) checksum.findViewById(R.id.checksum_dialog_check_field)).setText("00ff");
        // A value that equals none of the four sums gives the no-match toast.
        checksum.findViewById(R.id.checksum_dialog_check_field_verify).performClick();
        d.pump(100);
        assertEquals("No checksum matches", ShadowToast.getTextOfLatestToast());

        // several files: totals
        File other = d.write("docs/sub/xy.txt", "12345");
        // The second selection is abc.txt plus the sub folder that holds xy.txt.
        d.tool(Interactions.PROPERTY, file.getParentFile(), file, other.getParentFile());
        AlertDialog totals = d.dialog(checksum);
        assertEquals("Multiple files", ((TextView) totals.findViewById(R.id.sorting_chooser_dialog_text)).getText().toString());
        RecyclerView rows = totals.findViewById(R.id.property_dialog_file_properties);
        // Totals: 3 + 5 = 8 bytes, two files (abc.txt and xy.txt) and one folder (sub).
        d.await(() -> assertEquals("8 bytes", value(rows, "Size")));
        assertEquals("2", value(rows, "Files"));
        assertEquals("1", value(rows, "Folders"));
    }
}
