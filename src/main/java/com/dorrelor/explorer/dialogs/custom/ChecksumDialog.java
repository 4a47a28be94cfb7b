/*
 * Shows a dialog that computes several checksums of one file in the background, lists each one as
 * a table row, and lets the user copy a result or compare a typed or pasted value against all of
 * them. The constructor marks the dialog showable only when the file exists and can be read.
 * create builds the list, the input field and the buttons, then calls fillAdapter, which puts
 * placeholder rows into the adapter and starts a BackgroundTask that fills in each row's text. The
 * loaded flag is cleared when the task starts and set when it finishes, and verifyInput will not
 * compare until it is set. Dismissing the dialog stops the task.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.TableAdapter;
import com.dorrelor.explorer.container.Entry;
import com.dorrelor.explorer.container.TableRow;
import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.tools.ChecksumBuilder;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.tools.BackgroundTask;
import com.zenvitec.container.SimpleMenuItem;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class ChecksumDialog extends CustomMaterialDialog {

    /**
     * Kept so onDismissDialog can stop the computation; it stays null until fillAdapter gets past
     * its early returns.
     */
    private BackgroundTask<Map.Entry<ChecksumBuilder.Checksum, TableRow>> task;

    private RecyclerView checksumList;
    private TableAdapter checksumAdapter;
    private LinearLayoutManager checksumLayoutManager;
    private TextInputLayout checkEditTextLayout;
    private TextInputEditText checkEditTextView;
    private Button checkPasteButton;
    private Button checkVerifyButton;

    /**
     * These stay null if setupColors cannot build them, and create passes them to
     * ColorListHelper.apply as they are.
     */
    private ColorStateList iconTintList = null;
    private ColorStateList borderTintList = null;
    private ColorStateList descriptionTextTintList = null;
    private ColorStateList floatingDescriptionTextTintList = null;

    /**
     * False from the task's onStart until its onFinish; verifyInput refuses to compare while it is
     * false, so rows still showing the loading placeholder are never matched.
     */
    private boolean loaded = false;

    private File file;

    /**
     * Only the accept button is enabled. A null, missing or unreadable file makes the dialog not
     * showable.
     */
    public ChecksumDialog(Context context, File file) {
        super(context, R.layout.checksum_dialog);

        this.file = file;

        setTitle(getContext().getString(R.string.file_checksum));
        setCancelable(true);
        negativeButton = false;
        positiveButton = true;
        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);
        setShowable(file != null && file.exists() && file.canRead());
    }

    /**
     * Each lookup has its own guard, so one failure does not block the rest. A missing context
     * leaves theme null for ColorBuilder.withTheme, and a failed ColorManager lookup leaves color
     * at 0.
     */
    private void setupColors() {
        Resources.Theme theme = null;

        try {
            Context context = getContext();

            if(context != null)
                theme = context.getTheme();
        }catch(Throwable ignored){}

        int color = 0;

        try {
            color = ColorManager.init(getContext()).getCurrentColor();
        }catch(Throwable ignored) {
            ignored.printStackTrace();
        }

        try {
            ColorBuilder builder = ColorBuilder.withTheme(theme);

            iconTintList = ColorListHelper.getIconList(builder, color);
            borderTintList = ColorListHelper.getBorderList(builder, color);
            descriptionTextTintList = ColorListHelper.getDescriptionTextList(builder);
            floatingDescriptionTextTintList = ColorListHelper.getFloatingDescriptionTextTintList(builder, color);
        }catch(Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Stops the background task if fillAdapter started one; before that, task is null and nothing
     * happens.
     */
    @Override
    public void onDismissDialog() {
        if(task != null)
            task.stop();
    }

    /**
     * setupColors must run before ColorListHelper.apply below, because apply reads the tint lists
     * it fills. fillAdapter runs last inside a catch, so a failure there leaves an empty list but
     * the rest of the dialog still works.
     */
    @Override
    public void create(View v) {
        setToolbarById(R.id.dialog_toolbar_bar);
        setupColors();

        checksumList = findViewById(R.id.checksum_dialog_list);
        checksumLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        checksumList.setLayoutManager(checksumLayoutManager);

        checksumAdapter = new TableAdapter();
        checksumList.setAdapter(checksumAdapter);

        checkEditTextLayout = findViewById(R.id.checksum_dialog_check_field_layout);
        checkEditTextView = findViewById(R.id.checksum_dialog_check_field);
        checkEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's Done action runs the same check as the verify button. Returning
                // false leaves the action unconsumed, so the default editor handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                    verifyInput();

                return false;
            }
        });

        ColorListHelper.apply(checkEditTextLayout, iconTintList, borderTintList, descriptionTextTintList, floatingDescriptionTextTintList);

        checkPasteButton = findViewById(R.id.checksum_dialog_check_field_paste);
        checkVerifyButton = findViewById(R.id.checksum_dialog_check_field_verify);

        checkPasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteInput();
            }
        });

        checkVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyInput();
            }
        });

        try {
            fillAdapter(checksumAdapter);
        }catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Pairs each ChecksumBuilder.Checksum constant by index with a display name from getNames. For
     * example, values[0] gets names[0] as its header. Each row starts with the loading text and
     * gets a copy menu item. The rows are shown at once, and then a background task replaces each
     * row's text with the computed checksum.
     */
    private void fillAdapter(TableAdapter adapter) {

        final String copy = getContext().getString(R.string.action_copy);
        final String copied = getContext().getString(R.string.prompt_copied);
        final String loading = getContext().getString(R.string.loading);
        final String stillLoading = getContext().getString(R.string.still_loading);

        String[] names = getNames(getContext());
        if(names == null)
            return;

        final ChecksumBuilder.Checksum[] values = ChecksumBuilder.Checksum.values();

        if(values == null)
            return;

        ArrayList<Map.Entry<ChecksumBuilder.Checksum, TableRow>> rows = new ArrayList<>();

        for(int i = 0; i < values.length; i++) {

            final ChecksumBuilder.Checksum value = values[i];

            // The loop stops at the first null constant, so no rows are created after it.
            if(value == null)
                break;

            // If there are more constants than names, the extra rows get an empty header.
            final String name = names != null && i < names.length ? names[i] : "";

            // The loading string acts as a placeholder; the copy action checks for it to tell when
            // a row is still unfinished.
            final TableRow row = new TableRow(name, loading);

            // The Entry links the algorithm to its row, so the background task knows which row
            // each result belongs to.
            rows.add(new Entry(value, row));

            row.addMenuItem(new SimpleMenuItem(copy, new Runnable() {
                @Override
                public void run() {

                    try {
                        String text = row.getText();

                        if (text == null || text.length() <= 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The comparison ignores case, and computed results are upper-cased. A row
                        // still showing the placeholder gives a still-loading notice instead of
                        // being copied.
                        if(text.equalsIgnoreCase(loading))
                            Toast.makeText(getContext(), stillLoading, Toast.LENGTH_SHORT).show();
                        else {
                            setClipboardChecksum(getContext(), text);
                            Toast.makeText(getContext(), copied, Toast.LENGTH_SHORT).show();
                        }

                    }catch(Exception ignored){}
                }
            }));
        }

        // Clearing first means a repeated call replaces the rows instead of appending a second
        // set.
        adapter.getList().clear();

        for(Map.Entry<ChecksumBuilder.Checksum, TableRow> row : rows) {
            if(row == null || row.getValue() == null)
                continue;

            adapter.getList().add(row.getValue());
        }

        // Shows the placeholder rows before any checksum is computed.
        adapter.update();

        // The task gets the same rows list, so it writes its results straight into the TableRow
        // objects the adapter holds.
        task = new BackgroundTask<Map.Entry<ChecksumBuilder.Checksum, TableRow>>(rows) {
            @Override
            public void onStart() {
                loaded = false;
            }

            @Override
            protected void onLoad(ArrayList<Map.Entry<ChecksumBuilder.Checksum, TableRow>> checksums) {
                for(Map.Entry<ChecksumBuilder.Checksum, TableRow> entry : checksums) {

                    if(entry == null)
                        continue;

                    final ChecksumBuilder.Checksum checksum = entry.getKey();
                    final TableRow row = entry.getValue();

                    if(checksum != null && row != null) {
                        String currentChecksum = null;
                        if(file != null) {

                            InputStream is = null;

                            try {
                                currentChecksum = null;
                                // Files that are FilePointer instances are read through a stream
                                // opened with the context. is stays null for any other file, and
                                // the finally block closes whatever was opened even when build
                                // throws.
                                if (file instanceof FilePointer)
                                    currentChecksum = checksum.build(is = ((FilePointer) file).openInputStream(getContext()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                SessionHelper.closeWithoutFail(is);
                            }

                            // Falls back to building from the File itself when the stream path was
                            // skipped, failed or returned null.
                            if (currentChecksum == null) {
                                try {
                                    currentChecksum = checksum.build(file);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Upper-casing keeps the displayed and copied text consistent; verifyInput
                        // ignores case, so matching does not depend on it.
                        if(currentChecksum != null)
                            currentChecksum = currentChecksum.toUpperCase();

                        // A failed or blank result becomes empty text, so the row no longer shows
                        // the loading placeholder.
                        if(currentChecksum != null && currentChecksum.trim().length() > 0) {
                            row.setText(currentChecksum);
                        } else {
                            row.setText("");
                        }
                    }
                }
            }

            @Override
            protected void onFinish(int i, ArrayList<Map.Entry<ChecksumBuilder.Checksum, TableRow>> checksums) {
                // The adapter is reloaded here only when onFinish reports code 2. With any other
                // code the row texts change but no reload happens here, and loaded is set to true
                // in every case.
                if(i == 2)
                    adapter.reload();

                loaded = true;
            }
        };

        task.start();
    }

    private void setClipboardChecksum(Context context, String checksum) {
        // Every copied checksum uses the fixed clip label "checksum".
        final String label = "checksum";

        setClipboard(context, label, checksum);
    }

    /**
     * Any exception is swallowed; the copy action shows its copied toast whatever happens here.
     */
    private void setClipboard(Context context, String label, String value) {
        try {

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, value);
            clipboard.setPrimaryClip(clip);

        }catch (Exception ignored) {}
    }

    /**
     * Takes the text of the first item of the primary clip. An empty clipboard, a null clip or
     * non-text content throws, and the field is then cleared to an empty string.
     */
    private void pasteInput() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            String text = item.getText().toString();

            if(checkEditTextView != null)
                checkEditTextView.setText(text);

        }catch(Exception ignored) {
            if(checkEditTextView != null)
                checkEditTextView.setText("");
        }
    }

    private void verifyInput() {
        try {
            if (!loaded) {
                Toast.makeText(getContext(), getContext().getString(R.string.still_loading), Toast.LENGTH_SHORT).show();
                return;
            }

            if (checksumAdapter == null || checkEditTextView == null)
                return;

            // All spaces are removed, so input typed in groups such as "AB CD" is compared as
            // "ABCD".
            String inputChecksum = checkEditTextView.getText().toString();
            if (inputChecksum != null)
                inputChecksum = inputChecksum.replace(" ", "").trim();

            // Empty input is reported as not matching instead of being compared.
            if (inputChecksum == null || inputChecksum.length() <= 0) {
                Toasty.error(getContext(), getContext().getString(R.string.prompt_not_matching), Toast.LENGTH_SHORT).show();
                return;
            }

            boolean found = false;
            String checksum;
            String name;

            // Every row is checked, and each match shows its own success toast with "@n" replaced
            // by that row's header. For example, input "abcd" matches a row whose text is "ABCD"
            // because equalsIgnoreCase is used. The error toast appears only if no row matched.
            for (TableRow cs : checksumAdapter.getList()) {
                if (cs == null)
                    continue;

                try {
                    // A row whose header or text is null throws when trimmed and is skipped by the
                    // catch below.
                    name = cs.getHeader().trim();
                    checksum = cs.getText().trim();

                    if (name == null || name.length() <= 0)
                        name = "";

                    if (checksum == null || checksum.length() <= 0)
                        checksum = "";

                    if (inputChecksum.equalsIgnoreCase(checksum)) {
                        found = true;

                        String msg = getContext().getString(R.string.prompt_matching);

                        if (msg != null && msg.length() > 0)
                            Toasty.success(getContext(), msg.replace("@n", name), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {
                }
            }

            if (!found)
                Toasty.error(getContext(), getContext().getString(R.string.prompt_not_matching), Toast.LENGTH_SHORT).show();
        }catch(Exception ignored) {}
    }

    /**
     * fillAdapter matches these names by index with ChecksumBuilder.Checksum.values(), so this
     * order decides which header each computed checksum is shown under.
     */
    private static String[] getNames(Context context) {
        return new String[] {
                context.getString(R.string.checksum_md5),
                context.getString(R.string.checksum_sha1),
                context.getString(R.string.checksum_sha256),
                context.getString(R.string.checksum_sha512)
        };
    }
}
