/*
 * Copying happens in two steps. Selecting the tool copies nothing; it registers a pending paste
 * action in ActionHolder that holds the selected files. When that action later runs with a target
 * folder, it hands the files and the target to RequestActionHelper.copy. The tool is shown when
 * each collected entry with data reports read access.
 */
package com.dorrelor.explorer.file.interactions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.explorer.holder.ActionHolder;
import com.dorrelor.explorer.interfaces.Executable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CopyInteraction extends InteractionLoader.FileInteraction
{
    @Override
    public String getName() {
        return getContext().getString(R.string.file_copy);
    }

    @Override
    public void onSelect() {
        // The pending action pastes this list, not whatever is selected when it runs.
        final ArrayList<File> selectedFiles = getSelectedFiles();

        if(selectedFiles == null || selectedFiles.size() <= 0)
            return;

        // Loaded once here, so the pending action returns the same paste icon each time it is
        // asked.
        final Drawable drawable = ContextCompat.getDrawable(getContext(),R.mipmap.ic_paste);
        ActionHolder.get().setAction(new Executable() {
            @Override
            public Drawable getImageDrawable() {
                return drawable;
            }

            @Override
            public boolean willModify() {
                return true;
            }

            @Override
            public boolean switchOnClick() {
                return true;
            }

            @Override
            public boolean execute(File file,Bundle extra) {
                // A null target returns true without copying, the same result as a request that
                // was issued.
                if(file == null)
                    return true;

                // The context is fetched at paste time; without one nothing is copied, but true is
                // still returned.
                Context context = getContext();
                if(context != null)
                    RequestActionHelper.copy(context,selectedFiles,file,true);
                return true;
            }
        });
    }

    @Override
    public void equipDataCollector(FileDataCollector coll) {
        super.equipDataCollector(coll);
        if(coll == null)
            return;

        // Provides the canRead flag that canShowTool checks.
        coll.addCollector(new ReadAccessDataCollector());
    }

    @Override
    public boolean canShowTool(File file, List<FileItem> files, HashMap<File, Bundle> collectedData) {
        try {
            if(collectedData == null)
                return false;

            // Entries with a null file or data are skipped. A missing canRead flag counts as
            // denied, and an empty map shows the tool.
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
            return false;
        }
    }

    @Override
    public int getImageId()
    {
        return R.mipmap.ic_copy;
    }
}
