/*
 * Provides an APK file's own icon as a drawable when the base adapter calls load. The package
 * manager parses the archive at the item's path, and both source directories are set to that path
 * so loadIcon can read the icon resources from the uninstalled archive. Missing files, directories
 * and archives the parser rejects give null.
 */
package com.dorrelor.explorer.modification.modifications;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.drawable.adapter.BaseDrawableAdapter;
import com.zenvitec.tools.ImageTools;

class ApkIconDrawableAdapter extends BaseDrawableAdapter {

    private final AppModification modification;
    private final FileItem item;

    ApkIconDrawableAdapter(AppModification modification, FileItem item){
        super();
        this.modification = modification;
        this.item = item;
    }

    @Override
    protected Drawable load() {

        // Uses the context last stored on the shared AppModification, so that modification must
        // have been dispatched at least once.
        PackageManager pm = modification.getContext().getPackageManager();
        Drawable icon = null;
        if (item.exists() && item.isFile()) {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(item.getAbsolutePath(), 0);
            if (packageInfo == null) return null;
            packageInfo.applicationInfo.sourceDir = item.getAbsolutePath();
            packageInfo.applicationInfo.publicSourceDir = item.getAbsolutePath();

            icon = packageInfo.applicationInfo.loadIcon(pm);

            if(icon != null){
                icon = ImageTools.copyDrawable(icon);
            }
        }

        return icon;
    }

    @Override
    protected void recycle(Drawable drawable) {
        // Let Android handle that for us
    }
}
