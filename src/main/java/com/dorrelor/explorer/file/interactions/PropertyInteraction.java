/*
 * Shows file details for the selection. One file opens a PropertyDialog, and several open a
 * PropertiesDialog covering all of them. The tool is offered when each collected entry with data
 * reports read access.
 */
package com.dorrelor.explorer.file.interactions;

import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.PropertiesDialog;
import com.dorrelor.explorer.dialogs.custom.PropertyDialog;
import com.dorrelor.explorer.file.InteractionLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyInteraction extends InteractionLoader.FileInteraction
{
    @Override
    public String getName() {
        return getContext().getString(R.string.file_property);
    }

    @Override
    public void onSelect() {
        ArrayList<File> files = getSelectedFiles();

        try {
            // An empty selection opens nothing; a null list throws, and the catch below swallows
            // it.
            if (files.size() == 1)
            {
                File file = files.get(0);

                PropertyDialog propertyDialog = new PropertyDialog(getContext(),file);
                propertyDialog.show();
            }
            else if(files.size() > 1)
            {
                PropertiesDialog propertiesDialog = new PropertiesDialog(getContext(),files);
                propertiesDialog.show();
            }
        }
        catch (Exception ignored) {}
    }

    @Override
    public void equipDataCollector(FileDataCollector coll) {
        super.equipDataCollector(coll);
        if(coll == null)
            return;

        // Provides the canRead flag used by canShowTool.
        coll.addCollector(new ReadAccessDataCollector());
    }

    @Override
    public boolean canShowTool(File file, List<FileItem> files, HashMap<File, Bundle> collectedData) {
        try {
            if(collectedData == null)
                return false;

            // Entries with a null file or data are skipped; a missing canRead flag counts as
            // false, and an empty map shows the tool.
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
            // Any error while reading the flags hides the tool.
            return false;
        }
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_information;
    }
}
