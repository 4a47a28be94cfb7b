/*
 * Holds one pending rename: the current file and the requested new name, and carries it out.
 * getNewFile builds the target as a sibling in the same parent folder, and canRename checks that
 * target before anything is done. rename delegates to renameTo, which tries a plain File rename
 * first and then a DocumentFile rename obtained through DocFileFetcher. After each successful
 * renameTo the stored file points at the new path, so later calls start from the renamed file.
 */
package com.dorrelor.explorer.file.tools;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.tools.DocFileFetcher;
import com.dorrelor.utility.files.AdvancedFile;

import java.io.File;

public class RenameItem
{
    /**
     * Prefixes tried in order to build a temporary name when only the letter case changes, e.g.
     * "Readme" to "README" first goes to "_README".
     */
    private static final String[] ALT_PREFIX_LIST = new String[]{"_", ".", "temp."};

    private final Context context;

    private File file;
    /**
     * Requested new name, volatile so other threads read the latest setName value; null or blank
     * means no rename has been asked for.
     */
    private volatile String name;



    public RenameItem(Context context, File file)
    {
        this.context = context;
        this.file = file;
    }

    public RenameItem(Context context, File file, String name)
    {
        this.context = context;
        this.file = file;
        this.name = name;
    }

    public String getPrevName() {
        return file != null ? file.getName() : null;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns true only when the stored name really changes; the check is case-sensitive, so "a"
     * to "A" counts as a change while null to null does not.
     */
    public boolean setName(String name)
    {
        boolean changed = (this.name == null && name != null) || (this.name != null && !this.name.equals(name));
        this.name = name;
        return changed;
    }



    public File getPrevFile()
    {
        return file;
    }

    public File getNewFile() {
        return getNewFile(null);
    }

    /**
     * A blank argument falls back to the stored name, and the result is null when both are blank
     * or no file is held; e.g. "/sdcard/a.txt" with "b.txt" gives "/sdcard/b.txt".
     */
    public File getNewFile(String name) {
        if (name == null || name.trim().length() <= 0) {
            name = this.name;
        }

        File file = null;
        if (name != null && name.trim().length() > 0 && this.file != null)
        {
            String parent = this.file.getParent();

            if (this.file instanceof AdvancedFile)
            {
                // An AdvancedFile is asked for an instance of its own kind first; a null result
                // falls back to a plain File below.
                file = ((AdvancedFile) this.file).createWith(parent, name);
            }

            if (file == null)
                file = new File(parent, name);
        }

        return file;
    }



    public boolean exists()
    {
        return file != null && file.exists();
    }

    public boolean isFile()
    {
        return file != null && file.isFile();
    }

    public boolean isFolder()
    {
        return file != null && file.isDirectory();
    }

    /**
     * Blank means null or only whitespace; the catch returns true, so any failure counts as no
     * name.
     */
    public boolean isEmpty() {
        try {
            return name == null || name.trim().length() <= 0;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * False when no target can be built, the name is blank or unchanged, or the target already
     * exists; a case-only change is allowed even when the target reports that it exists.
     */
    public boolean canRename()
    {
        String newName = name;
        File newFile = getNewFile();
        File file = this.file;

        if (file == null || newFile == null) {
            return false;
        }

        String oldName = file.getName();

        boolean canRename = !isEmpty() && !oldName.equals(newName);

        return canRename ? oldName.equalsIgnoreCase(newName) || !newFile.exists() : canRename;
    }

    /**
     * Returns true at once when the name equals the current one, and false when no file or no name
     * is set or every attempt fails.
     */
    public synchronized boolean rename() throws Exception
    {
        if (file == null)
            return false;

        String prevName = file.getName();

        if (name != null && name.length() > 0)
        {
            boolean hasChanged = !name.equals(prevName);
            boolean differenceInCase = hasChanged && name.equalsIgnoreCase(prevName);

            if (!hasChanged)
                return true;

            if (!differenceInCase)
            {
                return renameTo(name);
            }
            else
            {
                // A change in case only goes through a temporary name first
                for (String prefix : ALT_PREFIX_LIST)
                {
                    // Each prefix is tried until the move to the temporary name succeeds; if the
                    // second step returns false the file is moved back to prevName and the next
                    // prefix is tried, and if it throws the file is moved back and the exception
                    // is rethrown.
                    if (prefix != null && renameTo(prefix + name))
                    {
                        boolean renamed;
                        try {
                            renamed = renameTo(name);
                        }
                        catch (Exception ex) {
                            try {
                                renameTo(prevName);
                            }
                            catch (Throwable ignored) {}
                            throw ex;
                        }

                        if (renamed)
                            return true;

                        try {
                            renameTo(prevName);
                        }
                        catch (Throwable ignored) {}
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only the last path segment of the target reaches the DocumentFile rename; the first
     * exception is kept and thrown only when neither way succeeds.
     */
    public synchronized boolean renameTo(String name) throws Exception
    {
        File oldFile = file;
        File newFile = getNewFile(name);

        if (oldFile == null || newFile == null) {
            return false;
        }

        Exception exception = null;

        try
        {
            if (oldFile.renameTo(newFile))
            {
                // Storing the new path lets the second step of a case-only rename, and any
                // restore, start from the temporary file.
                this.file = newFile;
                return true;
            }
        }
        catch (Exception ex)
        {
            exception = ex;
        }

        try
        {
            DocumentFile df = DocFileFetcher.getSafe(context, oldFile, false);

            if (df != null && df.renameTo(newFile.getName()))
            {
                this.file = newFile;
                return true;
            }
        }
        catch (Exception ex)
        {
            if (exception == null)
                exception = ex;
        }

        if (exception != null)
            throw exception;

        return false;
    }



    /**
     * Gives e.g. "'a.txt' to 'b.txt'", just "'a.txt'" when no name is set, and the Object form
     * when no file is held.
     */
    @Override
    public String toString()
    {
        try {
            File file = this.file;
            String name = this.name;

            if (file == null) {
                return super.toString();
            }

            String textOldName = "'" + file.getName() + "'";
            return name != null && name.length() > 0 ? textOldName + " to '" + name + "'" : textOldName;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
