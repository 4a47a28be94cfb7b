/*
 * Opens the first selected folder in a new tab. The current fragment is copied, an explorer copy
 * is pointed at the folder, and the copy is sent with the tab-open event through the original
 * fragment. The tool shows only when exactly one entry was collected and it is a directory.
 */
package com.dorrelor.explorer.file.interactions;

import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.IsDirectoryDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.utility.interfaces.Applicable;
import com.zenvitec.SimpleFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class OpenNewInteraction extends InteractionLoader.FileInteraction
{
    @Override
    public String getName() {
        return getContext().getString(R.string.file_open_new);
    }

    @Override
    public void onSelect()
    {
        Applicable app = getApplicable();
        // Only a SimpleFragment host can raise the event; any other applicable ends here.
        if(!(app instanceof SimpleFragment))
            return;

        SimpleFragment fragment = (SimpleFragment)app;

        try
        {
            //We create a copy of the fragment and pass it to callActivity() below
            SimpleFragment frag = (SimpleFragment)Applicable.copy(app,true);
            // A failed copy ends without opening a tab.
            if(frag == null)
                return;

            // A copy that is not an explorer fragment is opened as it is, with no path change.
            if(frag instanceof ExplorerFragment)
            {
                ExplorerFragment explorerFrag = (ExplorerFragment)frag;

                ArrayList<File> files = getSelectedFiles();
                if(files == null || files.size() <= 0) //If there are no selected files
                    return;

                File file = files.get(0);
                if(file == null) //If the index does not exist. This shouldnt happen
                    return;

                // Points the copy, not the visible fragment, at the selected folder.
                explorerFrag.setPath(file.getPath(),false);
            }

            // Sends the open-tab event with the copy as content and the original fragment as the
            // last argument.
            fragment.callActivity(EventRegistry.EVENT_OPEN_TAB,null,frag,app);
        }
        catch (Throwable t) {t.printStackTrace();}
    }

    @Override
    public void  equipDataCollector(FileDataCollector coll) {
        super.equipDataCollector(coll);
        if(coll == null)
            return;

        coll.addCollector(new IsDirectoryDataCollector());
    }

    @Override
    public boolean canShowTool(File file, List<FileItem> files, HashMap<File, Bundle> collectedData) {
        try {
            // Exactly one entry is required. Its isDirectory flag defaults to false, so missing
            // data hides the tool, and errors are printed and also hide it.
            if(collectedData != null && collectedData.size() == 1)  {
                Collection<Bundle> col = collectedData.values();
                Bundle data = col.iterator().next();
                return data != null && data.getBoolean("isDirectory",false);
            }
        }
        catch (Throwable t) {t.printStackTrace();}

        return false;
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_open_folder;
    }
}
