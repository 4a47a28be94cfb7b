/*
 * Shows a properties dialog for one File: an optional icon and name header, then a table of
 * label/value rows, with the size and the file and folder counts refreshed live by a MemoryLoader.
 * The constructor stores the file and sets the button setup. create() binds the views and calls
 * fillAdapter to build the TableAdapter's row list. It then finds the rows tagged "size",
 * "file_count" and "folder_count" and, if any exist, starts a loader whose callbacks write into
 * those row objects. The loader is kept in a field so a later create() or onDismissDialog() can
 * stop it, and most steps swallow exceptions so one failing part leaves the rest shown.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.TableAdapter;
import com.dorrelor.explorer.container.TableRow;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.tools.ByteFormatter;
import com.dorrelor.utility.calculators.MemoryLoader;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.container.SimpleMenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PropertyDialog extends CustomMaterialDialog {

    /**
     * The file being described; when it is a FileItem it also supplies the icon, the name and
     * extra property rows.
     */
    private File file;
    private ImageView fileImage;
    private TextView fileText;
    private RecyclerView fileInfoList;
    private TableAdapter fileInfoAdapter;
    private LinearLayoutManager fileInfoManager;
    /**
     * Background size calculator. It stays null until create() finds a size or count row, is
     * stopped before a replacement is made, and is stopped again on dismiss.
     */
    private MemoryLoader memoryLoader;

    public PropertyDialog(Context context, File file) {
        super(context, R.layout.property_dialog);

        this.file = file;

        setTitle(getContext().getString(R.string.file_property));
        setCancelable(true);

        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);

        // Flags for the base dialog: the negative button is off and the positive one is on, even
        // though both labels are set.
        negativeButton = false;
        positiveButton = true;
    }


    @Override
    public void create(View view) {
        // Binds the header views, fills the property table and then starts live size counting for
        // the rows that need it.
        setToolbarById(R.id.dialog_toolbar_bar);


        fileImage = (ImageView)findViewById(R.id.property_dialog_file_image);
        fileText = (TextView)findViewById(R.id.sorting_chooser_dialog_text);

        // Icon header, shown only for a FileItem. A loaded bitmap is used unless it was recycled.
        // Otherwise the resource id is drawn, untinted when the item has an image id and is not
        // colorable, and tinted by ColorManager in every other case.
        try {
            if(file instanceof FileItem) {
                if (fileImage.getVisibility() != View.VISIBLE)
                    fileImage.setVisibility(View.VISIBLE);
                FileItem fileItem = (FileItem)file;
                // A recycled Bitmap can no longer be drawn, so this falls back to the resource
                // icon.
                if (fileItem.hasImage() && !fileItem.getImage().isRecycled()) {
                    fileImage.setImageBitmap(fileItem.getImage());
                    // Bitmaps are shown in their own colors, so both ColorManager's tint and the
                    // view's color filter are cleared.
                    ColorManager.clear(fileImage);
                    fileImage.clearColorFilter();
                } else {
                    int imageId = fileItem.getImageId();
                    fileImage.setImageResource(imageId);
                    if (fileItem.hasImageId() && !fileItem.isColorable()) {
                        ColorManager.clear(fileImage);
                        fileImage.clearColorFilter();
                    } else {
                        ColorManager.apply(fileImage);
                    }
                }
            }
            else {
                if (fileImage.getVisibility() == View.VISIBLE)
                    fileImage.setVisibility(View.GONE);
            }
        } catch(Exception ex) {

        }

        // The name header follows the same rule: visible with the item's name for a FileItem,
        // hidden for a plain File.
        try {
            if(file instanceof FileItem) {
                if (fileText.getVisibility() != View.VISIBLE)
                    fileText.setVisibility(View.VISIBLE);

                FileItem fileItem = (FileItem)file;
                fileText.setText(fileItem.getName());
            }
            else {
                if (fileText.getVisibility() == View.VISIBLE)
                    fileText.setVisibility(View.GONE);
            }
        } catch(Exception ex) {

        }

        fileInfoList = (RecyclerView)findViewById(R.id.property_dialog_file_properties);
        // Vertical list of rows; the adapter's single-line mode is turned off for the property
        // values.
        fileInfoManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        fileInfoList.setLayoutManager(fileInfoManager);
        fileInfoAdapter = new TableAdapter();
        fileInfoAdapter.setSingleLine(false);
        fileInfoList.setAdapter(fileInfoAdapter);

        // This must run before the row lookups below, because they scan the list that this call
        // builds.
        fillAdapter(fileInfoAdapter, file);

        // Stops a loader left from an earlier create(). Otherwise it would keep writing into rows
        // that the fill above has just replaced.
        try {
            if(memoryLoader != null)
                memoryLoader.stop();
        } catch(Exception ex) {

        }

        // Find the rows that get live updates from the memory loader
        TableRow foundSizeRow = null;
        // Each lookup takes the first row with the id. fillAdapter adds file_count and
        // folder_count only for directories, so those two stay null for a plain file.
        for (TableRow row : fileInfoAdapter.getList()) {
            if (row != null && row.isId("size")) {
                foundSizeRow = row;
                break;
            }
        }
        TableRow foundFileCountRow = null;
        for (TableRow row : fileInfoAdapter.getList()) {
            if (row != null && row.isId("file_count")) {
                foundFileCountRow = row;
                break;
            }
        }
        TableRow foundFolderCountRow = null;
        for (TableRow row : fileInfoAdapter.getList()) {
            if (row != null && row.isId("folder_count")) {
                foundFolderCountRow = row;
                break;
            }
        }

        // Copied into final locals so that the anonymous loader below can capture them.
        final TableRow sizeRow = foundSizeRow;
        final TableRow fileCountRow = foundFileCountRow;
        final TableRow folderCountRow = foundFolderCountRow;

        // fillAdapter adds the size row whenever it completes, so the loader is skipped only when
        // filling failed before any tagged row was added.
        if(sizeRow != null || fileCountRow != null || folderCountRow != null) {
            memoryLoader = new MemoryLoader(file) {
                @Override
                public void onUpdate(int accuracy, long sizeByte, String formattedSize) {
                    try {
                        if(sizeRow != null) {
                            sizeRow.setText(formattedSize);
                            sizeRow.update();
                        }
                    } catch(Exception ignored) {

                    }
                    try {
                        if(fileCountRow != null) {
                            fileCountRow.setText(Integer.toString(PropertyDialog.this.memoryLoader.getCalculatedFileCount()));
                            fileCountRow.update();
                        }
                    } catch(Exception ignored) {
        
                    }
                    try {
                        if(folderCountRow != null) {
                            folderCountRow.setText(Integer.toString(PropertyDialog.this.memoryLoader.getCalculatedFolderCount()));
                            folderCountRow.update();
                        }
                    } catch(Exception ignored) {
                        
                    }
                }

                @Override
                public void onFinish(int accuracy, long sizeByte, String formattedSize) {
                    // The final result is shown exactly like an interim update.
                    onUpdate(accuracy, sizeByte, formattedSize);
                }
            };
            // Started only after the field is assigned, so the callbacks' reads of memoryLoader
            // reach this instance.
            memoryLoader.calculate();
        }
    }


    /**
     * Rebuilds the adapter's list for the file. All labels are loaded first, and if any lookup
     * throws the method returns with the list untouched. Values that cannot be read stay empty
     * strings. The order is type, location, separator, size and date; then, for directories, a
     * separator and the two counts; then any FileItem extra rows; then the read, write and hidden
     * flags; then, for files only, the checksum row.
     */
    private void fillAdapter(final SimpleRecyclerFilterAdapter<TableRow, Void> adapter, final File file) {
        String symbolYes = "", symbolNo = "";
        String symbolFile = "", symbolFolder = "";
        String binType = "", binLocation = "";
        String binSize = "", binLastModified = "";
        String binFileCount = "", binFolderCount = "";
        String binCanRead = "", binCanWrite = "";
        String binIsHidden = "", binChecksum = "";

        try {
            symbolYes = getContext().getString(R.string.yes);
            symbolNo = getContext().getString(R.string.no);

            symbolFile = getContext().getString(R.string.file);
            symbolFolder = getContext().getString(R.string.folder);

            binType = getContext().getString(R.string.file_type);
            binLocation = getContext().getString(R.string.file_location);
            binSize = getContext().getString(R.string.file_size);
            binLastModified = getContext().getString(R.string.file_last_modified);
            binFileCount = getContext().getString(R.string.file_count);
            binFolderCount = getContext().getString(R.string.folder_count);
            binCanRead = getContext().getString(R.string.file_can_read);
            binCanWrite = getContext().getString(R.string.file_can_write);
            binIsHidden = getContext().getString(R.string.file_is_hidden);
            binChecksum = getContext().getString(R.string.file_checksum);
        } catch(Exception ex) {
            return;
        }

        String strPath = "", strSize = "";
        String strLastModified = "";

        try {
            strPath = file.getAbsolutePath();
        } catch(Exception ex) {

        }
        
        try {
            // Initial size text from file.length(). For a directory this is not the total of its
            // contents; the MemoryLoader replaces it with that total later.
            strSize = ByteFormatter.get(ByteFormatter.byteDividers, ByteFormatter.byteUnits).format(file.length());
        } catch(Exception ex) {

        }
        

        try {
            Locale locale = Locale.getDefault();
            // Pattern of day, month and two-digit year. lastModified() returns epoch milliseconds,
            // which SimpleDateFormat.format accepts as a Number.
            strLastModified = new SimpleDateFormat("dd.MM.yy", locale).format(file.lastModified());
        } catch(Exception ex) {

        }
        
        try {
            // Anything that is not a directory is labelled a file, including a path that does not
            // exist.
            boolean isDirectory = file.isDirectory();
            boolean isFile = !isDirectory;
    
            String typeValue = "";
    
            if (isFile)
                typeValue = symbolFile;
            if (isDirectory)
                typeValue = symbolFolder;
    
            TableRow rowType = new TableRow(binType, typeValue);
            TableRow rowLocation = new TableRow(binLocation, strPath);
            TableRow rowSize = new TableRow(binSize, strSize);
            // The ids let create() find these rows again and hand them to the loader.
            rowSize.setId("size");
            TableRow rowLastModified = new TableRow(binLastModified, strLastModified);
    
            // The counts start at 0 and are overwritten by the loader's updates.
            TableRow rowFileCount = new TableRow(binFileCount, Integer.toString(0));
            rowFileCount.setId("file_count");
            TableRow rowFolderCount = new TableRow(binFolderCount, Integer.toString(0));
            rowFolderCount.setId("folder_count");
    
            String strRowCanRead, strRowCanWrite, strRowIsHidden;
            TableRow rowCanRead, rowCanWrite, rowIsHidden;
            TableRow rowChecksum;
    
            strRowCanRead = file.canRead() ? symbolYes : symbolNo;
            rowCanRead = new TableRow(binCanRead, strRowCanRead);
            strRowCanWrite = file.canWrite() ? symbolYes : symbolNo;
            rowCanWrite = new TableRow(binCanWrite, strRowCanWrite);
            strRowIsHidden = file.isHidden() ? symbolYes : symbolNo;
            rowIsHidden = new TableRow(binIsHidden, strRowIsHidden);
            // The checksum row has no value of its own; it serves only as the anchor for its menu
            // action.
            rowChecksum = new TableRow(binChecksum, "");
    
            String txt = getContext().getString(R.string.file_action_copy_path);
            // Two copy actions: the first copies getPath() as the File was given, the second
            // copies the absolute path.
            rowLocation.addMenuItem(new SimpleMenuItem(txt, () -> {
                setClipboardPath(getContext(), file.getPath());
                Toast.makeText(getContext(), getContext().getString(R.string.file_action_result_copied), Toast.LENGTH_SHORT).show();
            }));
    
            txt = getContext().getString(R.string.file_action_copy_full_path);
            rowLocation.addMenuItem(new SimpleMenuItem(txt, () -> {
                setClipboardPath(getContext(), file.getAbsolutePath());
                Toast.makeText(getContext(), getContext().getString(R.string.file_action_result_copied), Toast.LENGTH_SHORT).show();
            }));
    
            // Only files get the checksum action, so a directory's checksum row keeps an empty
            // menu and is left out below.
            if(isFile) {
                txt = getContext().getString(R.string.file_action_show_checksum);
                rowChecksum.addMenuItem(new SimpleMenuItem(txt, () -> {
                    new ChecksumDialog(getContext(), file).show();
                }));
            }
    
            List<TableRow> rowList = new ArrayList<>();
            // Extra rows supplied by a FileItem; if getProperties throws, the table is built
            // without them.
            try {
                if(file instanceof FileItem)
                    rowList.addAll(((FileItem)file).getProperties(getContext()));
            } catch(Exception ignored) {
                
            }
    
            // Cleared first so that a repeated call replaces the rows instead of appending
            // duplicates.
            adapter.getList().clear();
            adapter.getList().add(rowType);
            adapter.getList().add(rowLocation);
            // Rows made with the no-argument or boolean constructor go between groups of real
            // rows.
            adapter.getList().add(new TableRow());
            adapter.getList().add(rowSize);
            adapter.getList().add(rowLastModified);
    
            // Count rows are added only for directories, which matches the rows that create()
            // looks up.
            if (file.isDirectory()) {
                adapter.getList().add(new TableRow());
                adapter.getList().add(rowFileCount);
                adapter.getList().add(rowFolderCount);
            }
    
            if(rowList.size() > 0) {
                adapter.getList().add(new TableRow(true));
                adapter.getList().addAll(rowList);
            }
    
            adapter.getList().add(new TableRow(true));
            adapter.getList().add(rowCanRead);
            adapter.getList().add(rowCanWrite);
            adapter.getList().add(rowIsHidden);
    
            // True only for files, because only they received the checksum menu item.
            if (rowChecksum.getMenuItemCount() > 0) {
                adapter.getList().add(new TableRow(true));
                adapter.getList().add(rowChecksum);
            }
            // The list is edited in place through getList(), so one update() after all changes
            // refreshes the view.
            adapter.update();
        } catch(Exception ex) {
            
        }
    }

    /**
     * Copies a path as plain text under the clip label "path".
     */
    private void setClipboardPath(Context context, String data) {
        String label = "path";
        setClipboard(context, label, data);
    }


    /**
     * Any failure here, such as a missing clipboard service, is swallowed, and the caller still
     * shows its "copied" toast.
     */
    private void setClipboard(Context context, String label, String data) {
        try {
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, data);
            clipboard.setPrimaryClip(clip);
        } catch(Exception ex) {
            
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
    }

    @Override
    public void onDismissDialog() {
        // Stops the live calculation so it does not outlive the dialog.
        super.onDismissDialog();

        try {
            if(memoryLoader != null)
                memoryLoader.stop();
        } catch(Exception ex) {
            
        }
    }

}
