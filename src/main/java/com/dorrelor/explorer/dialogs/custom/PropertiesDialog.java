/*
 * Shows the combined size, file count and folder count of a list of files in a table inside a
 * dialog. The constructor only keeps the list and sets the title and an accept-only button. create
 * builds three table rows, then starts a MemoryLoader over the same list, and its callbacks
 * rewrite those rows as totals come in. The loader is kept in a field so a second create, or the
 * dialog's dismissal, can stop it.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.TableAdapter;
import com.dorrelor.explorer.container.TableRow;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.calculators.MemoryLoader;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.io.File;
import java.util.ArrayList;

/// dialog to show some properties of files ///
public class PropertiesDialog extends CustomMaterialDialog {

    private ImageView fileImage;
    private TextView fileText;
    private RecyclerView fileInfoList;
    private LinearLayoutManager fileInfoManager;
    private TableAdapter fileInfoAdapter;

    /**
     * Running calculation; replaced on each create and stopped on dismiss.
     */
    private MemoryLoader memoryLoader;

    /**
     * Holds the caller's list by reference; the loader is built over this same list.
     */
    private ArrayList<File> fileList;

    /// constructor ///
    public PropertiesDialog(final Context context, ArrayList<File> files) {
        super(context, R.layout.property_dialog);
        fileList = files;

        setTitle(getContext().getString(R.string.file_property));
        setCancelable(true);

        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);

        // Only the positive button is shown.
        negativeButton = false;
        positiveButton = true;
    }
    //////////////////

    /// create ///
    @Override
    public void create(View v) {
        setToolbarById(R.id.dialog_toolbar_bar);

        fileImage = findViewById(R.id.property_dialog_file_image);
        fileText = findViewById(R.id.sorting_chooser_dialog_text);

        try {
            // The icon and label describe multiple files whatever the list size.
            fileImage.setImageResource(R.mipmap.ic_multiple_files);
            ColorManager.apply(fileImage);
        }catch (Exception e) {}

        try {
            String text;
            text = getContext().getString(R.string.multiple_files);

            fileText.setText(text);
        }catch (Exception e) {}

        fileInfoList = findViewById(R.id.property_dialog_file_properties);
        fileInfoManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        fileInfoList.setLayoutManager(fileInfoManager);

        fileInfoAdapter = new TableAdapter();
        // Rows may wrap onto several lines.
        fileInfoAdapter.setSingleLine(false);
        fileInfoList.setAdapter(fileInfoAdapter);

        // Fills rows with the ids size, file_count and folder_count, which the lookups below
        // depend on.
        fillAdapter(fileInfoAdapter, fileList);

        // Stops a loader from an earlier create so two calculations do not write to the rows at
        // once.
        try {
            if (memoryLoader != null)
                memoryLoader.stop();
        }catch (Exception e) {}

        //getting rows to update on callback events //
        TableRow sizeRow = null;
        // Each row is found by its id rather than its position; a missing row stays null and is
        // skipped by the callbacks.
        for (TableRow item:fileInfoAdapter.getList())
            if (item != null && item.isId("size")) {
                sizeRow = item;
                break;
            }
        TableRow fileCountRow = null;
        for (TableRow item:fileInfoAdapter.getList())
            if (item != null && item.isId("file_count")) {
                fileCountRow = item;
                break;
            }
        TableRow folderCountRow = null;
        for (TableRow item:fileInfoAdapter.getList())
            if (item != null && item.isId("folder_count")) {
                folderCountRow = item;
                break;
            }
        //////////////////////////////////////////////

        if (sizeRow != null || fileCountRow != null || folderCountRow != null) {
            // If no row was found, for example because fillAdapter failed, no loader is started.
            // Final copies are needed because the loop variables are reassigned and so cannot be
            // captured by the anonymous loader.
            TableRow finalSizeRow = sizeRow;
            TableRow finalFileCountRow = fileCountRow;
            TableRow finalFolderCountRow = folderCountRow;
            // The callbacks read the counts back through the memoryLoader field, which is assigned
            // here before calculate starts.
            memoryLoader = new MemoryLoader(fileList) {
                @Override
                public void onUpdate(int index, long size, String message) {

                    try {
                        if (finalSizeRow != null) {
                            // The size row shows the loader's message text rather than the raw
                            // size value.
                            finalSizeRow.setText(message);
                            finalSizeRow.update();
                        }
                    }catch (Exception e) {}
                    try {
                        if (finalFileCountRow != null) {
                            finalFileCountRow.setText(Integer.toString(memoryLoader.getCalculatedFileCount()));
                            finalFileCountRow.update();
                        }
                    }catch (Exception e) {}
                    try {
                        if (finalFolderCountRow != null) {
                            finalFolderCountRow.setText(Integer.toString(memoryLoader.getCalculatedFolderCount()));
                            finalFolderCountRow.update();
                        }
                    }catch (Exception e) {}

                }

                @Override
                public void onFinish(int index, long size, String message) {
                    // The last callback reuses onUpdate so the rows end with the final totals.
                    onUpdate(index, size, message);
                }
            };
            memoryLoader.calculate();
        }

    }
    ////////////////

    /// methods ///
    private void fillAdapter(@NonNull SimpleRecyclerFilterAdapter<TableRow, Void> adapter, @NonNull ArrayList<File> files) {

        try {
            String sizeText, fileCountText, folderCountText;
            getContext().getString(R.string.file);
            getContext().getString(R.string.folder);
            sizeText = getContext().getString(R.string.file_size);
            fileCountText = getContext().getString(R.string.file_count);
            folderCountText = getContext().getString(R.string.folder_count);

            // Each row shows "0" until the loader reports.
            TableRow sizeRow = new TableRow(sizeText, Integer.toString(0));
                sizeRow.setId("size");
            TableRow fileCountRow = new TableRow(fileCountText, Integer.toString(0));
                fileCountRow.setId("file_count");
            TableRow folderCountRow = new TableRow(folderCountText, Integer.toString(0));
                folderCountRow.setId("folder_count");

            // Clearing first means repeated calls replace the rows instead of adding duplicates.
            adapter.getList().clear();
            adapter.getList().add(sizeRow);
            adapter.getList().add(fileCountRow);
            adapter.getList().add(folderCountRow);
            adapter.update();
        }catch (Exception e) {}
    }
    //////////////

    /// overrides ///
    @Override
    public void onDismissDialog() {
        super.onDismissDialog();

        try {
            // Stops the calculation when the dialog closes so it no longer updates rows of a
            // dismissed dialog.
            if (memoryLoader != null)
                memoryLoader.stop();
        }catch (Exception e) {}
    }
    ////////////////
}
