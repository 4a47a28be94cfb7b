/*
 * Cut works as a deferred move. Selecting the tool registers a pending paste action in
 * ActionHolder holding the selected files, and running that action on a target folder passes them
 * to RequestActionHelper.move. Unlike copy, the tool needs both read and write access on each
 * collected entry that has data.
 */
package com.dorrelor.explorer.file.interactions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.collector.filedata.WriteAccessDataCollector;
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

public class CutInteraction extends InteractionLoader.FileInteraction
{
    @Override
    public String getName()
    {
        return getContext().getString(R.string.file_cut);
    }

    @Override
    public void onSelect()
    {
        // The pending move uses this list, not whatever is selected when it runs.
        final ArrayList<File> selectedFiles = getSelectedFiles();

        if(selectedFiles == null || selectedFiles.size() <= 0)
            return;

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
            public boolean execute(File file, Bundle extra) {
                // No target means no move, yet true is still returned.
                if(file == null)
                    return true;

                Context context = getContext();
                // The context is resolved when pasting; if none is available, the move is skipped
                // silently.
                if(context != null)
                    RequestActionHelper.move(context,selectedFiles,file,true);
                return true;
            }
        });
    }

    @Override
    public void equipDataCollector(FileDataCollector coll) {
        super.equipDataCollector(coll);
        if(coll == null)
            return;

        coll.addCollector(new ReadAccessDataCollector());
        // Supplies the canWrite flag that, together with canRead, decides visibility below.
        coll.addCollector(new WriteAccessDataCollector());
    }

    @Override
    public boolean canShowTool(File file, List<FileItem> files, HashMap<File, Bundle> collectedData) {
        try {
            if(collectedData == null)
                return false;

            // One entry lacking either flag hides the tool. A missing flag counts as false, null
            // entries are skipped, and an empty map shows the tool.
            for (Map.Entry<File,Bundle> entry : collectedData.entrySet()) {
                File key = entry.getKey();
                Bundle data = entry.getValue();

                if(key == null || data == null)
                    continue;

                if(!data.getBoolean("canRead",false))
                    return false;

                if(!data.getBoolean("canWrite",false))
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
        return R.mipmap.ic_cut;
    }
}
