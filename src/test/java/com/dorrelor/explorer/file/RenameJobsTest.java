package com.dorrelor.explorer.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RenameJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private AlertDialog rename;

    /** Starts the app in a folder holding the named files, selects them all and opens rename. */
    private File[] openRename(String... names) throws Exception {
        File dir = tmp.newFolder("files");
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++)
            (files[i] = new File(dir, names[i])).createNewFile();
        activity = AppStart.start(dir.getPath()).get();
        Jobs.tapTool(activity, dir, Interactions.RENAME, files);
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        return files;
    }

    /** Opens the dialog of the toolbar item and types text into its field. */
    private AlertDialog type(int menuItem, int field, String text) throws Exception {
        Jobs.menu(rename, menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        AppStart.idle(300);
        return dialog;
    }

    private void fill(int menuItem, int field, String text) throws Exception {
        Jobs.accept(type(menuItem, field, text));
        AppStart.idle(700);
    }

    /** The names the rename list shows, each with its error after a '!' when it is flagged. */
    private List<String> rows() {
        RecyclerView list = rename.findViewById(R.id.rename_files_dialog_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextInputLayout row = (TextInputLayout) list.getChildAt(i);
            CharSequence error = row.getError();
            rows.add(row.getEditText().getText() + (error != null ? "!" + error : ""));
        }
        return rows;
    }

    /** Waits until the rows show the expected names and flags (the checks run on other threads), then compares them. */
    private void assertRows(String... expected) {
        try {
            AppStart.until(() -> rows().equals(List.of(expected)));
        } catch (AssertionError timedOut) {}
        assertEquals(List.of(expected), rows());
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(text(((ViewGroup) view).getChildAt(i))).append('|');
        return text.toString();
    }

    private static String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void renameAppliesAPatternToTheSelectedFiles() throws Exception {
        File dir = openRename("a.txt", "b.txt", "c.jpg")[0].getParentFile();
        fill(R.id.rename_files_menu_pattern, R.id.pattern_dialog_edit, "/count/_/name/");
        Jobs.accept(rename);
        Jobs.runRequests(activity);

        assertArrayEquals(new String[]{"0_a.txt", "1_b.txt", "2_c.jpg"}, names(dir));
    }

    @Test
    public void patternRules() throws Exception {
        File dir = openRename("report.tar.gz", "notes", "b.txt")[0].getParentFile();

        // name and extension parts: the extension is what follows the last dot
        fill(R.id.rename_files_menu_pattern, R.id.pattern_dialog_edit, "/ext-no-dot/-/name-no-ext//ext/ (/name/)");
        assertRows("gz-report.tar.gz (report.tar.gz)", "-notes (notes)", "txt-b.txt (b.txt)");

        // a flag tapped in the suggestions at the cursor changes the value
        AlertDialog pattern = type(R.id.rename_files_menu_pattern, R.id.pattern_dialog_edit, "/name:/");
        ((EditText) pattern.findViewById(R.id.pattern_dialog_edit)).setSelection(6);
        AppStart.idle(800);
        RecyclerView suggestions = pattern.findViewById(R.id.pattern_dialog_suggestion_list);
        for (int i = 0; i < suggestions.getChildCount(); i++)
            if (text(suggestions.getChildAt(i)).contains(activity.getString(R.string.pattern_suggestion_upper_case)))
                suggestions.getChildAt(i).performClick();
        Jobs.accept(pattern);
        AppStart.idle(700);
        assertRows("REPORT.TAR.GZ", "NOTES", "B.TXT");

        // the counter starts at the offset and grows by the step; the position counts from 1
        fill(R.id.rename_files_menu_pattern, R.id.pattern_dialog_edit, "/count/./pos/");
        assertRows("0.1", "1.2", "2.3");
        fill(R.id.rename_files_menu_pattern_attributes, R.id.pattern_attribute_dialog_edit_offset, "10");
        fill(R.id.rename_files_menu_pattern_attributes, R.id.pattern_attribute_dialog_edit_step, "-5");
        assertRows("10.1", "5.2", "0.3");
        // the chosen order (by name) decides which file gets which counter
        Jobs.menu(rename, R.id.rename_files_menu_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RecyclerView) sort.findViewById(R.id.sorting_chooser_dialog_sorting_list)).getChildAt(0).findViewById(R.id.selection_item_image).performClick();
        Jobs.accept(sort);
        fill(R.id.rename_files_menu_pattern, R.id.pattern_dialog_edit, "/count/_/name/");
        assertRows("10_b.txt", "5_notes", "0_report.tar.gz");

        // a name that exists on disk is flagged, and equal names are; then nothing is renamed
        String duplicate = activity.getString(R.string.prompt_duplication_error), exists = activity.getString(R.string.file_exists);
        new File(dir, "same.gz").createNewFile();
        fill(R.id.rename_files_menu_pattern, R.id.pattern_dialog_edit, "same/ext/");
        assertRows("same.txt", "same", "same.gz!" + exists);
        fill(R.id.rename_files_menu_pattern, R.id.pattern_dialog_edit, "same");
        assertRows("same!" + duplicate, "same!" + duplicate, "same!" + duplicate);
        Jobs.accept(rename);
        Jobs.runRequests(activity);
        assertArrayEquals(new String[]{"b.txt", "notes", "report.tar.gz", "same.gz"}, names(dir));
    }
}
