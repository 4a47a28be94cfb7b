/*
 * Matches .zip and .rar items only when they are archive entries or ArchiveHolder confirms the
 * file is an archive, then gives them the package icon.
 */
package com.dorrelor.explorer.modification.modifications;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.ArchiveFileItem;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.holder.ArchiveHolder;
import com.dorrelor.explorer.modification.ModificationLoader;

public class ArchiveModification extends ModificationLoader.Modification {
    @Override
    public void init() {
        addExtension("zip");
        addExtension("rar");
    }

    @Override
    public boolean isExtensionModifiable(FileItem item, String extension) {

        // Items that are already archive entries are accepted without checking their content.
        try {
            if(item != null && item instanceof ArchiveFileItem){
                return true;
            }
        }catch (Exception ignored){}


        try {
            if(getContext() != null && item != null) {
                return ArchiveHolder.isArchive(getContext(), item);
            }
        }catch (Exception ignored){}

        // Without a context, or if the check throws, the extension alone decides and the item is
        // accepted.
        return true;
    }

    @Override
    public boolean load(FileItem item) {

        if(!item.isDirectory()) {
            item.setImageById(R.mipmap.ic_package);
        }

        return true;
    }
}
