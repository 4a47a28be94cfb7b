/*
 * Opens a single selected file. The item first gets the chance to handle the tap itself, and the
 * file reaches an app picker only when the item's handler returns true. Items that can't be read
 * directly are loaded through TempStorage first. Both paths meet in one Execution callback, which
 * shows either the picker or an error toast. The tool is shown only for readable non-directories.
 */
package com.dorrelor.explorer.file.interactions;

import android.os.Bundle;
import android.widget.Toast;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.IsDirectoryDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.sheets.picker.AppOpenFileDialog;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.storages.TempStorage;
import com.dorrelor.utility.interfaces.Execution;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenInteraction extends InteractionLoader.FileInteraction
{
    public OpenInteraction() {
        super();
        setMaxSelectedFiles(1); //We dont want open multiple files at once
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.file_open);
    }

    @Override
    public void onSelect()
    {
        ArrayList<FileItem> selected = getSelectedFileItems();
        // Exactly one item must be selected; zero or several return without action.
        if(selected == null || selected.size() > 1 || selected.size() <= 0) //Not possible error but we still check all possibilities
            return;

        final FileItem item = selected.get(0);
        if(item == null)
            return;

        Runnable onTap = new Runnable() {
            @Override
            public void run() {
                final Execution onFinish = new Execution() {
                    @Override
                    public void onFinish(boolean success, Object[] result) {
                        // A successful result with a File first opens the picker; other successful
                        // results do nothing, and a failure shows an error toast.
                        if (success) {
                            if (result.length >= 1 && result[0] instanceof File) {
                                File file = (File) result[0];

                                AppOpenFileDialog dialog = new AppOpenFileDialog(getContext(), file, "*/*");
                                dialog.setAllowDefaultApps(false);

                                dialog.show();
                            }
                        } else
                            Toast.makeText(getContext(), getContext().getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();
                    }
                };

                // Unreadable items are loaded through TempStorage, which reports to onFinish; if
                // no storage is available, nothing opens. Readable items go straight to the same
                // callback as a success.
                if (!item.isFileReadable()) {
                    TempStorage storage = TempStorage.get(getContext());
                    if (storage != null)
                        storage.load(getContext(), item, onFinish);
                } else
                    onFinish.finish(true,item);
            }
        };

        //Important that files that can be handled in the app dont get opened outside the app
        try {
            // onTap runs here only when handleClick returns true; the item also receives onTap.
            // The item must exist and be readable.
            if(item != null && item.exists() && item.canRead() && item.handleClick(getContext(),onTap))
                onTap.run();
        }
        catch (Exception ignored) {}
    }

    @Override
    public void equipDataCollector(FileDataCollector coll) {
        super.equipDataCollector(coll);
        if(coll == null)
            return;

        coll.addCollector(new ReadAccessDataCollector());
        // Adds the isDirectory flag so that folders can be excluded.
        coll.addCollector(new IsDirectoryDataCollector());
    }

    @Override
    public boolean canShowTool(File file, List<FileItem> files, HashMap<File, Bundle> collectedData) {
        try {
            if(collectedData == null)
                return false;

            for (Map.Entry<File,Bundle> entry : collectedData.entrySet()) {
                File key = entry.getKey();
                Bundle data = entry.getValue();

                if(key == null || data == null)
                    continue;

                if(!data.getBoolean("canRead",false))
                    return false;

                // The flag defaults to true, so an entry without isDirectory counts as a folder
                // and hides the tool.
                if(data.getBoolean("isDirectory",true))
                    return false;
            }

            return true;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_open;
    }
}
