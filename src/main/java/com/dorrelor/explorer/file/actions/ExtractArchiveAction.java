/*
 * Offers archive extraction as an executable action. execute checks that the given file resolves
 * to a readable archive known to ArchiveHolder and, if so, opens an extraction dialog for it. The
 * context and the canLoad flag are the only state. applyTo, newInstance and newInstanceFallback
 * carry both values into other instances, so copies behave the same way.
 */
package com.dorrelor.explorer.file.actions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.ExtractFilesDialog;
import com.dorrelor.explorer.holder.ArchiveHolder;
import com.dorrelor.explorer.interfaces.Executable;
import com.dorrelor.explorer.tools.ArchiveFile;
import com.dorrelor.utility.interfaces.Applicable;

import java.io.File;

public class ExtractArchiveAction implements Executable
{
    private Context context;
    /**
     * When false, execute first requires ArchiveHolder.hasArchive to accept the file before going
     * on; when true, that check is skipped.
     */
    private boolean canLoad = false;
    public ExtractArchiveAction(Context context,boolean canLoad)
    {
        this.context = context;
        this.canLoad = canLoad;
    }

    @Override
    public void applyTo(Object o)
    {
        // Only another ExtractArchiveAction receives the state; any other object is left
        // untouched.
        if(!(o instanceof ExtractArchiveAction))
            return;

        ExtractArchiveAction ext = (ExtractArchiveAction)o;
        ext.context = this.context;
        ext.canLoad = this.canLoad;
    }

    @Override
    public Object newInstance()
    {
        // Builds the copy through the two-argument constructor, matched by its Context and boolean
        // parameter types.
        return Applicable.newInstance(this,new Class[]{Context.class,boolean.class},new Object[]{context,canLoad});
    }

    @Override
    public Object newInstanceFallback()
    {
        return new ExtractArchiveAction(this.context,this.canLoad);
    }

    @Override
    public Drawable getImageDrawable()
    {
        return ContextCompat.getDrawable(context,R.mipmap.ic_extract);
    }

    @Override
    public boolean willModify()
    {
        return false;
    }

    @Override
    public boolean switchOnClick()
    {
        return false;
    }

    @Override
    public boolean execute(File file, Bundle extra)
    {
        if(file == null)
            return false;

        if(!canLoad)
            if(!ArchiveHolder.get().hasArchive(context,file,true))
                return false;

        try {
            // A failing getFile override leaves the original file in place instead of aborting.
            file = getFile(file);
        } catch (Exception ignored) {}

        try {
            File archive = ArchiveHolder.getArchiveFile(context,file);
            // The method returns true only once the dialog is shown. An unreadable or unresolved
            // archive, a failed lookup or any exception ends in false.
            if(archive != null && archive.canRead()) {
                ArchiveFile arcFile = ArchiveHolder.get().findArchiveByFile(context,file,false,false);
                if(arcFile == null)
                    return false;

                ExtractFilesDialog extractor = new ExtractFilesDialog(context,arcFile);
                extractor.setTitle(context.getString(R.string.extract_files));
                extractor.show();

                return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Public hook that lets a subclass map the clicked file to the one to extract; here it returns
     * its input unchanged.
     */
    public File getFile(File file)
    {
        return file;
    }
}
