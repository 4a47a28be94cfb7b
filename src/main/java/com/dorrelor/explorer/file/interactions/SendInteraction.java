/*
 * Offers sending the selected files through a TransferSenderDialog. equipDataCollector adds a
 * read-access collector, canShowTool shows the tool only when every file with a non-null Bundle
 * has canRead true, and onSelect hands the selection to the dialog.
 */
package com.dorrelor.explorer.file.interactions;

import android.content.Context;
import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.transfer.dialogs.TransferSenderDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendInteraction extends InteractionLoader.FileInteraction{

    @Override
    public String getName() {
        return getContext().getString(R.string.file_send);
    }

    @Override
    public void onSelect() {
        ArrayList<File> selectedFiles = getSelectedFiles();
        // Unlike the rename and share actions, an empty list is not rejected here; only a null
        // list or a null context stops the dialog.
        if(selectedFiles == null) return;
        Context context = getContext();
        if(context == null) return;

        TransferSenderDialog transferSenderDialog = new TransferSenderDialog(context);
        transferSenderDialog.setFiles(selectedFiles);
        transferSenderDialog.show();
    }

    @Override
    public void equipDataCollector(FileDataCollector file_dataCollector) {
        super.equipDataCollector(file_dataCollector);
        if(file_dataCollector == null) return;

        file_dataCollector.addCollector(new ReadAccessDataCollector());
    }

    @Override
    public boolean canShowTool(File headedDir, List<FileItem> items, HashMap<File, Bundle> file_data) {
        try {
            // A null map hides the tool, while an empty map returns true because the loop never
            // runs.
            if (file_data != null) {
                boolean readable;
                for (Map.Entry<File, Bundle> entry : file_data.entrySet()) {
                    File file = entry.getKey();
                    Bundle data = entry.getValue();
                    // Entries with a null file or Bundle are skipped rather than hiding the tool.
                    if (file == null || data == null) continue;

                    readable = data.getBoolean("canRead", false);
                    if(!readable) return false;
                }
                return true;
            }
        } catch (Exception ex) {
        }
        // Also reached when anything in the check throws, since the exception is swallowed.
        return false;
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_upload;
    }
}
