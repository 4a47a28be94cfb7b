/*
 * Decides which tool menu entries are shown for the current file selection. Entries carrying an
 * "interaction" argument pass only if the interaction accepts the selection size, the current path
 * and per-file data from a FileDataCollector; other entries pass. When the collector's data is
 * stale, filter starts a background Loader that equips the interactions and collects data, then
 * requests a delayed update so the menu is filtered again with fresh data. Subclasses supply the
 * selection through getSelections.
 */
package com.dorrelor.explorer.filter;

import android.os.Bundle;

import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.utility.interfaces.Listener;
import com.dorrelor.utility.tools.BackgroundTask;
import com.zenvitec.container.SimpleFilter;
import com.zenvitec.container.SimpleMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ToolFilter extends SimpleFilter<SimpleMenuItem, Void>
{
    private static final long UPDATE_DELAY = 200;

    /**
     * One collector shared by every ToolFilter and created on first use; a dataCollector set on an
     * instance takes its place.
     */
    private static FileDataCollector collector;

    private FileDataCollector dataCollector;
    private File currentPath;

    private Loader dataLoader;
    private List<SimpleMenuItem> menuItems;
    private Listener updateListener;



    private static FileDataCollector getCollector()
    {
        if (collector == null)
            collector = new FileDataCollector();

        return collector;
    }

    /**
     * Replaces only a missing or the shared collector, so calling it twice keeps the first own
     * collector.
     */
    public ToolFilter useOwnDataCollector()
    {
        return (dataCollector == null || dataCollector == getCollector()) ? setDataCollector(new FileDataCollector()) : this;
    }

    public ToolFilter setDataCollector(FileDataCollector collector)
    {
        dataCollector = collector;
        return this;
    }

    public void setCurrentPath(File path)
    {
        this.currentPath = path;
    }



    @Override
    public boolean filter(SimpleMenuItem item)
    {
        try {
            if (item.containsArgument("interaction"))
            {
                InteractionLoader.FileInteraction interaction = getFileInteraction(item);
                if (interaction == null)
                    return false;

                List<FileItem> fillList = getSelections();
                if (fillList == null)
                    return false;

                int maxFiles = interaction.getMaxSelectedFiles();
                // A negative limit means no limit; e.g. a limit of 1 with 2 files selected hides
                // the tool.
                if (maxFiles >= 0 && maxFiles < fillList.size())
                    return false;

                FileDataCollector collector = ToolFilter.getCollector();
                if (dataCollector != null)
                    collector = dataCollector;

                // A new Loader starts only when none is running; data is stale when the collector
                // holds a different number of entries than the selection or wouldUpdate reports
                // it.
                boolean isWorking = dataLoader != null && dataLoader.isRunning() && !dataLoader.isCancelled();
                if (!isWorking && collector != null)
                {
                    boolean updateRequired = (collector.getDataMap().size() != fillList.size()) || collector.wouldUpdate(fillList);
                    if (updateRequired)
                    {
                        this.dataLoader = new Loader(fillList);
                        dataLoader.start();
                    }
                }

                // The interaction always gets a non-null map, which is empty when nothing has been
                // collected yet.
                HashMap<File, Bundle> dataMap = new HashMap<>();
                if (collector != null)
                    dataMap = collector.getDataMap();

                if (dataMap == null)
                    dataMap = new HashMap<>();

                if (!interaction.canShowTool(currentPath, fillList, dataMap))
                    return false;
            }
        }
        catch (Exception ignored) {}

        // An exception anywhere in the check leaves the entry visible.
        return true;
    }

    private InteractionLoader.FileInteraction getFileInteraction(SimpleMenuItem item)
    {
        if (item == null)
            return null;

        try {
            return (InteractionLoader.FileInteraction) item.getArgument("interaction");
        }
        catch (Exception ignored) {}

        return null;
    }

    /**
     * Reuses one Listener: any pending run is cancelled and its runnables cleared before a single
     * update runnable is scheduled after UPDATE_DELAY milliseconds, so loads that finish close
     * together lead to one update.
     */
    private void callUpdate()
    {
        if (updateListener != null)
            updateListener.cancel();

        if (updateListener == null)
            this.updateListener = new Listener();

        updateListener.reload();
        updateListener.clearListeners();
        updateListener.addListener(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });

        updateListener.runDelayed(UPDATE_DELAY);
    }



    public abstract List<FileItem> getSelections();



    /**
     * Background job that fills the collector for a fixed selection; onFinish calls callUpdate so
     * the menu is filtered again with the new data.
     */
    private class Loader extends BackgroundTask<Void>
    {
        private List<FileItem> selectedFileItems;



        public Loader(List<FileItem> selectedItems)
        {
            super();
            setSelectedFileItems(selectedItems);
        }



        public void setSelectedFileItems(List<FileItem> selectedItems)
        {
            // A null selection is rejected here so onLoad can call size on it without a check.
            if (selectedItems == null)
                throw new NullPointerException("No files attached");

            this.selectedFileItems = selectedItems;
        }



        @Override
        protected void onLoad(ArrayList<Void> processedResources)
        {
            FileDataCollector collector = ToolFilter.getCollector();
            if (dataCollector != null)
                collector = dataCollector;

            if (collector == null)
                return;

            // An empty selection clears the old data before collect runs.
            if (selectedFileItems.size() <= 0)
                collector.clearData();

            List<SimpleMenuItem> currentItems = getList();
            // Interactions are equipped with the collector only when the menu list differs from
            // the one last seen, so an unchanged list is not equipped again.
            if (menuItems == null || !menuItems.equals(currentItems))
            {
                menuItems = currentItems;
                if (currentItems != null)
                    for (SimpleMenuItem item : currentItems)
                    {
                        if (item == null)
                            continue;

                        InteractionLoader.FileInteraction interaction = getFileInteraction(item);
                        if (interaction == null)
                            continue;

                        try {
                            interaction.equipDataCollector(collector);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }

            collector.collect(this.selectedFileItems, false, false);
        }

        @Override
        protected void onFinish(int resultCode, ArrayList<Void> processedResources)
        {
            callUpdate();
        }

    }
}
