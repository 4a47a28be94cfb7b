/*
 * Adds two callbacks to FileLoader's list copying: once addElementsToList has filled the target, a
 * non-saving copy hands the target list to onLoadList and a saving copy hands the work list to
 * onSaveList. Each callback runs while holding that list's lock.
 */
package com.dorrelor.explorer.loader;

import android.content.Context;

import com.dorrelor.explorer.container.fileitems.FileItem;

import java.util.List;

public abstract class SimpleFileLoader extends FileLoader
{
    public SimpleFileLoader() {
        super();
    }

    public SimpleFileLoader(Context context) {
        super(context);
    }

    @Override
    public void applyTo(Object obj) {
        super.applyTo(obj);
    }

    @Override
    protected final void addElementsToList(List<FileItem> workList, List<FileItem> targetList, boolean save) {
        super.addElementsToList(workList, targetList, save);
        try
        {
            if(!save) {
                if(targetList != null)
                {
                    synchronized (targetList)
                    {
                        onLoadList(targetList);
                    }
                }
            } else {
                if(workList != null)
                {
                    synchronized (workList)
                    {
                        onSaveList(workList);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called with the target list after a list has been filled
     * without saving
     * */
    public void onLoadList(List<FileItem> list) {}

    /**
     * Called with the work list when a list is saved
     * */
    public void onSaveList(List<FileItem> list) {}
}
