/*
 * Group that also carries an ordered list of ContentFile items, a flag that decides isSavable, and
 * a selected index. applyTo copies these fields onto another ContentGroup after the base Group
 * fields. applySavable uses that copy and then strips the context, images and update listener,
 * leaving a copy that holds only data. The selected index is clamped into the list's range
 * whenever it is read, and subclasses supply copySavable.
 */
package com.dorrelor.viewer.utility.container;

import android.content.Context;

import com.dorrelor.explorer.container.Group;
import com.dorrelor.utility.storages.Storage;

import java.util.ArrayList;

public abstract class ContentGroup extends Group implements Storage.Savable
{
    /**
     * Every constructor calls init, so the list is non-null once construction finishes.
     */
    protected ArrayList<ContentFile> contentFiles;
    protected boolean save;
    /**
     * May be set out of range; getSelectedFile and getSelectedPos clamp it and write the clamped
     * value back.
     */
    protected int selectedPos;

    public ContentGroup(Context context)
    {
        super(context);
        init();
    }

    public ContentGroup(Context context, boolean save)
    {
        super(context);
        this.save = save;

        init();
    }

    public ContentGroup(Group from)
    {
        super(from);

        init();
    }

    private void init()
    {
        if(contentFiles == null)
            contentFiles = new ArrayList<>();
    }

    @Override
    public void applyTo(Group to) {
        applyTo(to, true);
    }

    @Override
    public void applyTo(Group to, boolean run)
    {
        // Base fields are copied first, and the ContentGroup fields follow only when the target is
        // itself a ContentGroup.
        super.applyTo(to, run);

        if(to == null)
            return;

        try
        {
            if (to instanceof ContentGroup)
            {
                ContentGroup group = (ContentGroup) to;
                group.save = save;

                if(contentFiles != null)
                {
                    if(group.contentFiles == null)
                        group.contentFiles = new ArrayList<>();

                    // The target list is cleared and refilled with the same ContentFile objects,
                    // skipping null entries. An exception is swallowed, so the target may be left
                    // partly copied.
                    group.contentFiles.clear();

                    for (ContentFile contentFile : contentFiles)
                        if (contentFile != null)
                            group.contentFiles.add(contentFile);
                }

                group.selectedPos = selectedPos;
            }
        }catch (Exception ignore){}
    }

    @Override
    public boolean isSavable() {
        return save;
    }

    public void setContentFiles(ArrayList<ContentFile> contentFiles)
    {
        try
        {
            if (contentFiles != null) {
                // ArrayList.equals compares element by element using ContentFile.equals, that is,
                // by path, so update() runs only when the paths or their order differ. Equal lists
                // still replace the reference but without an update, and a null argument empties
                // the current list in place.
                if (!this.contentFiles.equals(contentFiles)) {
                    this.contentFiles = contentFiles;
                    update();
                } else
                    this.contentFiles = contentFiles;
            } else
                this.contentFiles.clear();
        }catch (Exception ignore){}
    }

    public boolean hasContentFiles()
    {
        return contentFiles != null && contentFiles.size() > 0;
    }

    public ArrayList<ContentFile> getContentFiles() {
        return contentFiles;
    }

    public ContentFile getSelectedFile()
    {
        try
        {
            // Example: with 3 files, a selectedPos of 5 becomes 2; with an empty list it becomes
            // -1 and then 0, so the range check fails and the method returns null.
            if(selectedPos >= contentFiles.size())
                selectedPos = contentFiles.size() - 1;

            if(selectedPos < 0)
                selectedPos = 0;

            if(selectedPos >= 0 && selectedPos < contentFiles.size())
                return contentFiles.get(selectedPos);

        }catch (Exception ignore){}

        return null;
    }

    public int getSelectedPos()
    {
        // Same clamping as getSelectedFile, but an empty list gives 0 even though no file exists
        // at that index.
        if(selectedPos >= contentFiles.size())
            selectedPos = contentFiles.size() - 1;

        if(selectedPos < 0)
            selectedPos = 0;

        return selectedPos;
    }

    public void setSelectedPos(int selectedPos) {
        setSelectedPos(selectedPos, false);
    }
    /**
     * Only with update set to true does the change call update().
     */
    public void setSelectedPos(int selectedPos, boolean update) {
        this.selectedPos = selectedPos;

        if(update)
            update();
    }

    public void applySavable(ContentGroup savable)
    {
        // The fields are copied with run false, and the copy is then stripped of its Context,
        // image, bitmap and update listener.
        applyTo(savable, false);

        savable.setContext(null);
        savable.setImage(null);
        savable.setBitmap(null);

        savable.removeUpdateListener();
    }

    public abstract ContentGroup copySavable();
}
