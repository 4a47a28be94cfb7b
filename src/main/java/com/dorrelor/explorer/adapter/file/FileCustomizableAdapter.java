/*
 * Adds two display flags, single-line titles and a "stable" mode, to the file adapter. Each setter
 * returns whether the value really changed and notifies only when it changed and the caller asked
 * for it. A stable change goes through the overridable onUpdateStable hook, which by default
 * refreshes the whole data set. Fast-selection mode is the stable flag with notification on. When
 * settings are copied to another adapter, only singleLine is carried over; the target keeps its
 * own stable value.
 */
package com.dorrelor.explorer.adapter.file;

import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.general.interfaces.FastSelectable;

import java.util.ArrayList;

public abstract class FileCustomizableAdapter extends FileAdapter implements FastSelectable {
    private boolean singleLine;
    private boolean stable;

    public FileCustomizableAdapter() {

    }
    public FileCustomizableAdapter(ArrayList<FileItem> fileItems) {
        super(fileItems);
    }

    @Override
    public void applyTo(FileAdapter fileAdapter, boolean clearList, boolean notify) {
        super.applyTo(fileAdapter, clearList, notify);
        try {
            // Only singleLine is copied, and only when the target is also customizable; stable is
            // left as it is, and any exception here is ignored.
            if(fileAdapter instanceof FileCustomizableAdapter) {
                FileCustomizableAdapter fca = (FileCustomizableAdapter) fileAdapter;
                fca.singleLine = singleLine;
            }
        } catch (Exception ignore) {

        }
    }

    public synchronized boolean isSingleLine() {
        return singleLine;
    }

    /**
     * Returns true only on a real change: with the flag false, passing true returns true and may
     * refresh, while a second identical call returns false and does nothing.
     */
    public synchronized boolean setSingleLine(boolean singleLine, boolean notify) {
        boolean diff = this.singleLine != singleLine;
        this.singleLine = singleLine;

        if(diff && notify)
            notifyDataSetChanged();

        return diff;
    }

    public synchronized boolean isStable() {
        return stable;
    }

    public synchronized boolean setStable(boolean stable, boolean notify) {
        boolean diff = this.stable != stable;
        this.stable = stable;

        // Goes through the hook rather than notifyDataSetChanged directly, so subclasses can
        // restyle rows in place.
        if(diff && notify)
            onUpdateStable();

        return diff;
    }

    /**
     * Called when the "Stable" state changed and a notification was requested
     * Override this function in child class
     */
    protected void onUpdateStable() {
        notifyDataSetChanged();
    }

    @Override
    public void setFastSelection(boolean isSelection) {
        setStable(isSelection, true);
    }
}
