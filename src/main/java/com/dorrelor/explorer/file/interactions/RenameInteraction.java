/*
 * Offers renaming of the selected files as a file action: equipDataCollector registers read-access
 * and write-access collectors, canShowTool then decides from the per-file Bundles whether the
 * action is offered, and onSelect opens a RenameFilesDialog for the current selection. The tool is
 * offered only when the map is non-null and every file with a non-null Bundle reports both canRead
 * and canWrite as true.
 */
package com.dorrelor.explorer.file.interactions;

import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.collector.filedata.WriteAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.RenameFilesDialog;
import com.dorrelor.explorer.file.InteractionLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenameInteraction extends InteractionLoader.FileInteraction{

    public RenameInteraction() {}

    @Override
    public String getName() {
        return getContext().getString(R.string.file_rename);
    }

    @Override
    public void onSelect() {
        ArrayList<File> selectedFiles = getSelectedFiles();
        // A null or empty selection opens no dialog.
        if(selectedFiles == null || selectedFiles.size() <= 0) return;
        RenameFilesDialog dialog = new RenameFilesDialog(getContext());
        dialog.setTitle(getContext().getText(R.string.action_file_rename_title));
        dialog.setFiles(selectedFiles, false);
        dialog.show();
    }

    @Override
    public void equipDataCollector(FileDataCollector file_dataCollector) {
        // Called before the null check so the inherited setup runs even for a null collector; only
        // the extra collectors need a non-null one.
        super.equipDataCollector(file_dataCollector);
        if(file_dataCollector == null) return;

        file_dataCollector.addCollector(new ReadAccessDataCollector());
        file_dataCollector.addCollector(new WriteAccessDataCollector());
    }

    @Override
    public boolean canShowTool(File headedDir, List<FileItem> items, HashMap<File, Bundle> file_data) {
        try {
            if (file_data != null) {
                boolean readable, writable;
                // Stops at the first file lacking either flag; an empty map leaves the loop unrun
                // and returns true.
                for (Map.Entry<File, Bundle> entry : file_data.entrySet()) {
                    File file = entry.getKey();
                    Bundle data = entry.getValue();
                    if (file == null || data == null) continue;

                    // A missing key counts as false, so a file whose Bundle lacks the flag hides
                    // the tool.
                    readable = data.getBoolean("canRead", false);
                    if(!readable) return false;
                    writable = data.getBoolean("canWrite", false);
                    if(!writable) return false;
                }
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_rename;
    }
}
