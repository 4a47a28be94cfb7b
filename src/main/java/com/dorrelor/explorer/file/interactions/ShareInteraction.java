/*
 * Offers sharing the selected files with other apps through an AppShareFileDialog that is allowed
 * to use default apps. equipDataCollector adds read-access and readability collectors, and
 * canShowTool requires each file with a non-null Bundle to report both canRead and isFileReadable
 * as true.
 */
package com.dorrelor.explorer.file.interactions;

import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.IsReadableDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.sheets.picker.AppShareFileDialog;
import com.dorrelor.explorer.file.InteractionLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareInteraction extends InteractionLoader.FileInteraction{

    public ShareInteraction() {}

    @Override
    public String getName() {
        return getContext().getString(R.string.file_share);
    }

    @Override
    public void onSelect() {
        ArrayList<File> selectedFiles = getSelectedFiles();
        // A null or empty selection shows no share dialog.
        if(selectedFiles == null || selectedFiles.size() <= 0) return;
        AppShareFileDialog dialog = new AppShareFileDialog(getContext(), selectedFiles);
        dialog.setAllowDefaultApps(true);
        dialog.show();
    }

    @Override
    public void equipDataCollector(FileDataCollector file_dataCollector) {
        super.equipDataCollector(file_dataCollector);
        if(file_dataCollector == null) return;

        file_dataCollector.addCollector(new ReadAccessDataCollector());
        file_dataCollector.addCollector(new IsReadableDataCollector());
    }

    @Override
    public boolean canShowTool(File headedDir, List<FileItem> items, HashMap<File, Bundle> file_data) {
        // Any exception while reading the Bundles falls through to return false.
        try {
            if (file_data != null) {
                boolean readable, isShareable;
                for (Map.Entry<File, Bundle> entry : file_data.entrySet()) {
                    File file = entry.getKey();
                    Bundle data = entry.getValue();
                    if (file == null || data == null) continue;

                    // Both flags default to false when absent, so a file missing either key hides
                    // the tool.
                    readable = data.getBoolean("canRead", false);
                    if(!readable) return false;
                    isShareable = data.getBoolean("isFileReadable", false);
                    if(!isShareable) return false;
                }
                // Reached when no file failed a check, including when the map is empty or every
                // entry was skipped for a null key or Bundle.
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_share;
    }
}
