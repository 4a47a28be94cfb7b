/*
 * Decides which file items a listing shows: hidden items are dropped unless showing them is
 * enabled, and while a search is active only items whose name contains the search text remain. The
 * search text is stored trimmed and lower-cased so filter can compare against it directly.
 */
package com.dorrelor.explorer.filter;

import com.dorrelor.explorer.container.fileitems.FileItem;
import com.zenvitec.container.SimpleFilter;

public class ExplorerFilter extends SimpleFilter<FileItem, Void>
{
    private boolean showHiddenFiles;

    private String search;



    @Override
    public boolean filter(FileItem item)
    {
        if (item.isHidden() && !showHiddenFiles)
            return false;

        if (search != null && search.length() > 0)
        {
            // The display name is preferred, with the plain name as fallback; e.g. search "doc"
            // keeps "My Docs ". An exception while matching, such as both names being null, falls
            // through and keeps the item.
            String name = item.getDisplayName();
            if (name == null)
                name = item.getName();

            try {
                return name.trim().toLowerCase().contains(search);
            }
            catch (Exception ignored) {}
        }

        return true;
    }

    public void searchFor(String name, boolean forceUpdate)
    {
        // Repeating the current search, ignoring case, changes nothing and skips the reload.
        boolean isLikeCurrent = (search == null && name == null) || (search != null && name != null && search.equalsIgnoreCase(name));
        if (isLikeCurrent)
            return;

        try {
            search = (name != null) ? name.trim().toLowerCase() : null;
        }
        catch (Exception ex) {
            search = null;
        }

        if (forceUpdate)
            reload();
    }

    public void stopSearch(boolean force) {
        if (search == null) return;

        search = null;
        if (force) reload();
    }

    public boolean isShowingHiddenFiles()
    {
        return showHiddenFiles;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles)
    {
        this.showHiddenFiles = showHiddenFiles;
    }
}
