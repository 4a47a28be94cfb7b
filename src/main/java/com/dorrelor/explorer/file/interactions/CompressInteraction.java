/*
 * Opens the compression dialog for the selected files with a suggested archive name and a target
 * folder, and uses collected read-access data to decide whether the tool is shown. onSelect
 * derives the name from the selection, or from the current folder's name if that gives nothing.
 * The target is the current folder, or the first internal storage volume when the current folder
 * is missing or lacks read or write rights. If neither exists, no dialog opens.
 */
package com.dorrelor.explorer.file.interactions;

import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.collector.filedata.WriteAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.CompressFilesDialog;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.utility.tools.TextTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompressInteraction extends InteractionLoader.FileInteraction
{
    @Override
    public String getName() {
        return getContext().getString(R.string.file_compress);
    }

    @Override
    public void onSelect() {
        ArrayList<File> files = getSelectedFiles();
        if(files == null || files.size() <= 0)
            return;

        // One file keeps its name without extension, or its full name when that comes out blank.
        // Several files take their folder's name, so three files inside "Photos" suggest "Photos".
        String fileName = "";
        try
        {
            if(files.size() == 1) { //If there is only one file selected, we will take it's name as result name
                File file = files.get(0);
                String name = file != null ? file.getName() : "";

                fileName = TextTools.getNameWithoutExtension(name);

                if(fileName == null || fileName.trim().length() <= 0) //If the name without extension is empty, we still use the full name
                    fileName = name;
            } else if(files.size() > 1) { //If there is more than one file selected, we will take folder name as default result name
                File file = files.get(0);
                if(file != null) {
                    File parent = file.getParentFile();
                    // A first file without a parent lends its own name instead.
                    fileName = parent != null ? parent.getName() : file.getName();
                }
            }
        }
        catch (Exception ignored) {}

        File currentDir = getCurrentPath();
        // Also covers the case where an exception above left the name empty.
        if(currentDir != null && (fileName == null || fileName.trim().length() <= 0)) //If there is no selected content, give the current folder name as default name
            fileName = currentDir.getName();

        if(currentDir == null || !currentDir.canRead() || !currentDir.canWrite()) { //If no rights on current location, we will try to save in the default storage volume
            File volumeDir = null;
            try {
                // Index 0 asks for the first volume of the internal storage type; any lookup error
                // leaves the target null.
                StorageHolder.Volume volume = StorageHolder.getStorageVolumeByType(StorageHolder.Volume.INTERNAL_STORAGE,0);
                if(volume != null)
                    volumeDir = volume.getVolume();
            } catch (Exception ignored) {}
            currentDir = volumeDir;
        }

        // Without a usable folder the dialog is never opened and the selection is dropped
        // silently.
        if(currentDir == null)
            return;

        CompressFilesDialog compressFilesDialog = new CompressFilesDialog(getContext(),files,currentDir ,fileName) {};
        compressFilesDialog.setTitle(getContext().getString(R.string.compress_files));
        compressFilesDialog.show();
    }

    /**
     * Asks the explorer to scroll to the given file, swallowing any error.
     */
    private void scrollToTarget(File file)
    {
        try {
            EventRegistry.Explorer.scroll(file,false);
        }
        catch (Exception ignored) {}
    }

    @Override
    public void equipDataCollector(FileDataCollector coll) {
        super.equipDataCollector(coll);
        if(coll == null)
            return;

        // Supplies the per-file flags that canShowTool inspects, read access among them.
        coll.addCollector(new ReadAccessDataCollector());
        coll.addCollector(new WriteAccessDataCollector());
    }

    @Override
    public boolean canShowTool(File file, List<FileItem> files, HashMap<File, Bundle> collectedData) {
        try {
            if(collectedData == null)
                return false;

            // Every entry with both a file and data must report canRead. Entries with a null key
            // or value are skipped, a missing flag counts as false, and an empty map shows the
            // tool.
            for (Map.Entry<File,Bundle> entry : collectedData.entrySet()) {
                File key = entry.getKey();
                Bundle data = entry.getValue();

                if(key == null || data == null)
                    continue;

                if(!data.getBoolean("canRead",false))
                    return false;
            }

            return true;
        }
        catch (Exception ignored) {
            // Any failure while reading the data hides the tool.
            return false;
        }
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_compress;
    }
}
