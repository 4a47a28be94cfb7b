/*
 * Builds a menu list of SimpleMenuItems, one for each Interactions constant, whose actions apply
 * the matching FileInteraction to the current selection. Subclasses supply that selection through
 * getSelections. They are told through onUnselect when an interaction asks for the selection to be
 * cleared. Each enum constant owns a single FileInteraction, so the context, path, selection and
 * applicable stored in it are shared by all loaders and overwritten by the latest call.
 */
package com.dorrelor.explorer.file;

import android.content.Context;
import android.os.Bundle;

import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.utility.interfaces.Applicable;
import com.zenvitec.container.SimpleMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class InteractionLoader
{
    private Context context;

    private ArrayList<SimpleMenuItem> menuItems;

    private File currentPath;

    public InteractionLoader(Context context, File currentPath)
    {
        this.context = context;
        this.currentPath = currentPath;

        menuItems = new ArrayList<>();
    }

    public void create(Applicable applicable)
    {
        // Clearing first makes repeated calls rebuild the list rather than append to it; an
        // exception stops the loop and keeps only the items made so far.
        menuItems.clear();
        try
        {
            for(Interactions content : Interactions.values())
            {
                SimpleMenuItem item = createItem(content.getInteraction(), applicable);
                menuItems.add(item);
            }
        } catch(Exception ignored) {}
    }

    private SimpleMenuItem createItem(FileInteraction interaction, Applicable applicable)
    {
        Context context = this.context;
        // A null loader context leaves whatever context the shared interaction already holds.
        if(context != null)
            interaction.context = context;

        SimpleMenuItem item =
                new SimpleMenuItem(interaction.getName(), interaction.getImageId(),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The selection is copied when the item is tapped, not when it was
                                // built; a null or failing getSelections counts as empty, and then
                                // nothing runs.
                                ArrayList<FileItem> items = new ArrayList<>();
                                try { items.addAll(getSelections()); } catch (Exception ignored) {}
                                if (items.size() <= 0) return;

                                // onUnselect runs only when select returns true, which is what
                                // unselectOnClick returns by default.
                                if (interaction.select(currentPath, items, applicable))
                                    try { onUnselect(items); } catch (Exception ignored) {}
                            }
                        });
        item.putArgument("interaction", interaction);
        return item;
    }

    public abstract List<FileItem> getSelections();

    public abstract void onUnselect(List<FileItem> items);

    public Context getContext() {
        return context;
    }

    public ArrayList<SimpleMenuItem> getMenuItems() {
        return menuItems;
    }
    
    public void setCurrentPath(File currentPath) {
        this.currentPath = currentPath;
    }
    

    public static abstract class FileInteraction
    {
        private File currentPath;
        private ArrayList<FileItem> selectedFiles = new ArrayList<>();

        /**
         * -1 stays the value until setMaxSelectedFiles is called.
         */
        private int maxSelectedFiles = -1;

        private Context context;

        private Applicable applicable;

        public boolean select(File currentPath, ArrayList<FileItem> selectedFiles, Applicable applicable)
        {
            this.currentPath = currentPath;

            // The caller's list is copied, so later changes to it do not reach this interaction.
            this.selectedFiles.clear();
            this.selectedFiles.addAll(selectedFiles);

            this.applicable = applicable;

            // A failure in onSelect is swallowed, and unselectOnClick still decides the result.
            try { onSelect(); } catch(Exception ignored) {}
            return unselectOnClick();
        }

        public abstract void onSelect();

        public boolean unselectOnClick(){
            return true;
        }

        public abstract String getName();

        public abstract int getImageId();

        public void setContext(Context context)
        {
            this.context = context;
        }

        public Context getContext()
        {
            return context;
        }

        public File getCurrentPath()
        {
            return currentPath;
        }

        public ArrayList<FileItem> getSelectedFileItems() {
            return selectedFiles;
        }

        public ArrayList<File> getSelectedFiles()
        {
            ArrayList<File> files = new ArrayList<>();
            // FileItem is a File subtype, so each call copies the items as Files into a new list.
            try { files.addAll(getSelectedFileItems()); } catch(Exception ignored) {}
            return files;
        }

        public Applicable getApplicable()
        {
            return applicable;
        }

        public int getMaxSelectedFiles()
        {
            return maxSelectedFiles;
        }

        public void setMaxSelectedFiles(int maxSelectedFiles)
        {
            this.maxSelectedFiles = maxSelectedFiles;
        }

        /**
         * By default the tool shows whenever at least one item is given; the path and check points
         * are ignored here.
         */
        public boolean canShowTool(File currentPath, List<FileItem> fileItems, HashMap<File, Bundle> checkPoints)
        {
            try
            {
                return fileItems != null && fileItems.size() > 0;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        public void equipDataCollector(FileDataCollector collector) {}
    }
}
