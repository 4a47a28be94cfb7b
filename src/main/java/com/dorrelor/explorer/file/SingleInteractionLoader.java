/*
 * An InteractionLoader for a single file: setItem stores the item and its folder, getSelections
 * returns it as the only selection, and onUnselect forgets it.
 */
package com.dorrelor.explorer.file;

import android.content.Context;

import com.dorrelor.explorer.container.fileitems.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SingleInteractionLoader
        extends InteractionLoader
{
    private FileItem item;

    public SingleInteractionLoader(Context context)
    {
        // The current path stays null until setItem is called.
        super(context, null);
    }

    public void setItem(File currentPath, FileItem fileItem) {
        setCurrentPath(currentPath);
        this.item = fileItem;
    }

    @Override
    public List<FileItem> getSelections() {
        try
        {
            List<FileItem> items = new ArrayList<>();
            FileItem fileItem = this.item;
            if(fileItem != null)
                items.add(fileItem);
            return items;
        } catch(Exception ignored) {}
        return null;
    }

    @Override
    public void onUnselect(List<FileItem> items) {
        // Clearing the item makes later menu taps see an empty selection and do nothing until
        // setItem is called again.
        item = null;
    }
}
