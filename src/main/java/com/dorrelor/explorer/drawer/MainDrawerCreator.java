/*
 * Builds the navigation drawer of a file explorer and rebuilds it on demand. Every rebuild clears
 * the drawer, then adds entries in a fixed order, separated by dividers: home, storage volumes,
 * private storage, media library, transfer receive, quick settings, and two sticky footer entries.
 * Click handlers create fragments and hand them to the abstract addPage, so each subclass decides
 * how a page is shown. The storage section records how many volumes it saw, and checkForUpdate
 * compares that number with the current count to decide whether to rebuild. Quick settings write
 * their values to GlobalStorage and then ask ExplorerActivity to refresh its pages or colors.
 */
package com.dorrelor.explorer.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.mikepenz.fastadapter.ISubItem;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.onegravity.colorpicker.ColorPickerDialog;
import com.onegravity.colorpicker.ColorPickerListener;
import com.onegravity.colorpicker.SetColorPickerListenerEvent;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.SortingChooserDialog;
import com.dorrelor.explorer.dialogs.custom.ViewChooserDialog;
import com.dorrelor.explorer.drawer.items.AdvancedSwitchDrawerItem;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.fragments.NavigationFragment;
import com.dorrelor.explorer.helper.ColorApplyHelper;
import com.dorrelor.explorer.helper.StorageLoadingHelper;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.states.LibraryState;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.states.ViewState;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.settings.SettingsActivity;
import com.dorrelor.transfer.dialogs.TransferReceiverDialog;
import com.dorrelor.utility.helper.ContextHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply addPage and closePage; this class calls only addPage, from its item click
 * handlers. The full drawer is built once during construction.
 */
public abstract class MainDrawerCreator
{
    // // // // // // // // // // // // // Main
    private Activity activity;
    private Drawer drawer;

    /**
     * ColorApplyHelper.init runs before equipDrawer, so the helper is set up before any drawer
     * item is created.
     */
    public MainDrawerCreator(Activity activity, Drawer drawer)
    {
        this.activity = activity;
        this.drawer = drawer;

        ColorApplyHelper.init(activity, false);

        equipDrawer();
    }
    // // // // // // // // // // // // // // // /////////////////////



    // // // // // // // // // // // // // UTILITY
    public Context getActivity()
    {
        return activity;
    }

    public Drawer getDrawer()
    {
        return drawer;
    }
    // // // // // // // // // // // // // // // /////////////////////



    // // // // // // // // // // // // // CHECK
    private int lastStorageCount = 0;

    /**
     * Reports whether the number of storage volumes changed since the last build, and rebuilds
     * only when apply is true. Example: the last build saw 2 volumes and 3 are now mounted, so the
     * method returns true; with apply set, equipDrawer runs and addStorages records 3. If reading
     * the count throws, needsUpdate stays false, so a failure never triggers a rebuild. With apply
     * false, callers can query the state without touching the drawer.
     */
    public boolean checkForUpdate(boolean apply)
    {
        // StorageHolder is initialised before StorageHolder.get() is read below.
        StorageHolder.init(getActivity());

        boolean needsUpdate = false;
        int count = 0;

        try
        {
            count = StorageHolder.get().getVolumeCount();
            needsUpdate = lastStorageCount != count;
        }
        catch(Exception ign) {}

        // Rebuilding through equipDrawer also refreshes lastStorageCount, so the next call
        // compares against the new count.
        if(apply && needsUpdate)
            equipDrawer();

        return needsUpdate;
    }
    // // // // // // // // // // // // // // // /////////////////////



    // // // // // // // // // // // // // EQUIP
    public void equipDrawer()
    {
        // Public entry point for a full rebuild, used by the constructor and by checkForUpdate.
        updateDrawer();
    }
    // // // // // // // // // // // // // ///////////////////////////



    // // // // // // // // // // // // // UPDATES
    private void updateDrawer()
    {
        // Any exception thrown by a step is swallowed, and the steps after it are skipped, so the
        // drawer can end up holding only the sections added before the failure.
        try
        {
            // Both the item list and the sticky footer are cleared first, so the steps below
            // always start from an empty drawer.
            drawer.removeAllItems();
            drawer.removeAllStickyFooterItems();

            addDevicemanager();
            addHome();

            // Identifiers follow a fixed layout: 0 device entry, 1 home, 2 divider, 3 storages, 4
            // divider, 5 private storage, 6 divider, 7 library, 8 divider, 9 transfer, 10 divider,
            // 11 quick settings. Footer entries use 2000 and 2001. Each section removes its
            // identifier before adding, so a given identifier is added at most once per rebuild.
            drawer.removeItem(2);
            drawer.addItem(new DividerDrawerItem().withIdentifier(2));
            addStorages();

            drawer.removeItem(6);
            drawer.addItem(new DividerDrawerItem().withIdentifier(6));
            addMedia();

            drawer.removeItem(8);
            drawer.addItem(new DividerDrawerItem().withIdentifier(8));
            addTools();

            drawer.removeItem(10);
            drawer.addItem(new DividerDrawerItem().withIdentifier(10));
            addQuickSettings();

            addBottomItems();
        }
        catch(Exception e) {}
    }

    /**
     * Only clears identifier 0 and adds no item.
     */
    private void addDevicemanager()
    {
        drawer.removeItem(0);
    }

    private void addHome()
    {
        //HOME
        drawer.removeItem(1);
        // Not selectable, so the drawer keeps no highlighted entry. Each click opens a new
        // navigation page.
        PrimaryDrawerItem item = new PrimaryDrawerItem().withIdentifier(1).withSelectable(false)
                .withName(getActivity().getString(R.string.page_navigation))
                .withIcon(ColorManager.apply(R.mipmap.ic_home))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                    {
                        try
                        {
                            NavigationFragment fragment = new NavigationFragment();
                            addPage(fragment);
                        }
                        catch(Exception ign) {}

                        // Returning false leaves the event unconsumed, so the drawer continues its
                        // default click handling.
                        return false;
                    }
                });
        drawer.addItem(item);
    }

    /**
     * Collects one row per listed volume, then places them according to how many there are, and
     * adds the private storage entry separately.
     */
    private void addStorages()
    {
        //STORAGE INIT
        StorageHolder.init(getActivity());




        //STORAGE COUNT
        try
        {
            // This count includes every volume reported, including a private one that gets no row
            // in the list. If the call throws, the previous value is kept.
            lastStorageCount = StorageHolder.get().getVolumeCount();
        }
        catch(Exception ign) {}




        //STORAGE
        drawer.removeItem(3);
        List<IDrawerItem> items = new ArrayList<>();
        File secStorage = null;

        Iterator<StorageHolder.Volume> itt = StorageHolder.getVolumeIterator(0);
        while(itt.hasNext())
        {
            StorageHolder.Volume vol = itt.next();
            // Null volumes from the iterator are skipped without creating an item.
            if(vol == null) continue;

            // volumes of this type are opened through the private storage entry
            if(vol.getType() == StorageHolder.Volume.PRIVATE_STORAGE)
            {
                // If more than one volume of this type is reported, the last one found wins.
                secStorage = vol.getVolume();
                continue;
            }

            // Created at level 2 on the assumption that it will be nested under the storages
            // group. If it ends up being the only row, the code below lifts it to level 1.
            PrimaryDrawerItem tmp = new PrimaryDrawerItem().withLevel(2).withSelectable(false);
            items.add(tmp);


            String name = StorageLoadingHelper.getStorageName(getActivity(), vol.getVolume(), false, 0);
            int image = StorageLoadingHelper.getStorageImage(getActivity(), vol.getVolume(), 0);

            // A null or empty storage name falls back to the generic "undefined" string, so no row
            // is left without a label.
            if(name == null || (name != null && name.length() <= 0))
                name = getActivity().getString(R.string.storage_undefined);

            tmp.withName(name);
            tmp.withDescription(vol.getName());
            tmp.withIcon(ColorManager.apply(image));
            tmp.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
            {
                @Override
                public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                {
                    try
                    {
                        ExplorerFragment fragment = new ExplorerFragment();

                        // A null absolute path still opens an explorer page, just without a start
                        // path set.
                        String path = vol.getAbsolutePath();
                        if(path != null)
                        {
                            fragment.setPath(path);
                            fragment.setStartupPath(path);
                        }
                        addPage(fragment);
                    }
                    catch(Exception ign) {}

                    return false;
                }
            });
        }





        //STORAGE REFRESH
        if(items.size() > 1)
        {
            ExpandableDrawerItem sitem = new ExpandableDrawerItem().withIdentifier(3).withSelectable(false)
                    .withName(getActivity().getString(R.string.storages))
                    .withIcon(ColorManager.apply(R.mipmap.ic_storage)).withSubItems(items);
            drawer.addItem(sitem);
        }
        else if(items.size() == 1)
        {
            ISubItem tmp = items.get(0);
            // Every entry added to items above is a PrimaryDrawerItem, so this branch runs
            // whenever exactly one row exists.
            if(tmp instanceof PrimaryDrawerItem)
            {
                PrimaryDrawerItem ptmp = (PrimaryDrawerItem) tmp;
                ptmp.withIdentifier(3);
                ptmp.withSelectable(false);
                ptmp.withLevel(1);
                drawer.addItem(ptmp);
            }
        }





        //SECONDARY STORAGE
        drawer.removeItem(4);
        // Divider 4 is added even when no private storage exists, so it then sits directly before
        // the library divider.
        drawer.addItem(new DividerDrawerItem().withIdentifier(4));

        drawer.removeItem(5);
        if(secStorage != null)
        {
            // Copied into a final local so the anonymous listener can capture it.
            final File privatePath = secStorage;

            //Secondary storage
            PrimaryDrawerItem iteme = new PrimaryDrawerItem().withIdentifier(5).withSelectable(false)
                    .withName(getActivity().getString(R.string.storage_private))
                    .withIcon(ColorManager.apply(R.mipmap.ic_lock))
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                    {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                        {
                            try
                            {
                                if(privatePath != null)
                                {
                                    ExplorerFragment fragment = new ExplorerFragment();
                                    fragment.setPath(privatePath.getPath(), true);
                                    addPage(fragment);
                                }
                            }
                            catch(Exception ign) {}

                            return false;
                        }
                    });
            drawer.addItem(iteme);
        }
        //////////////////////////////////////////////
    }

    /**
     * Adds one sub-entry per LibraryState value, in enum order, inside an expandable "library"
     * group with identifier 7.
     */
    private void addMedia()
    {
        drawer.removeItem(7);
        final List<IDrawerItem> items = new ArrayList<>();

        for(final LibraryState state : LibraryState.values())
        {
            try
            {
                // If building an entry throws, for example while reading the state's text or
                // image, only that entry is dropped from the group.
                PrimaryDrawerItem tmp = new PrimaryDrawerItem().withLevel(2).withSelectable(false).withName(state.getText(activity)).withIcon(state.getImage(activity));
                tmp.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                    {
                        try
                        {
                            Fragment fragment = state.create(activity);
                            // A state whose create returns null opens nothing.
                            if(fragment != null)
                                addPage(fragment);
                        }
                        catch(Exception ign) {}
                        return false;
                    }
                });
                items.add(tmp);
            }
            catch(Exception ign) {}
        }

        ExpandableDrawerItem item = new ExpandableDrawerItem().withIdentifier(7).withSelectable(false)
                .withName(getActivity().getString(R.string.library))
                .withIcon(ColorManager.apply(R.mipmap.ic_media))
                .withSubItems(items);
        drawer.addItem(item);
    }

    /**
     * Adds the transfer receive entry with identifier 9.
     */
    private void addTools()
    {
        //TRANSFER
        drawer.removeItem(9);
        PrimaryDrawerItem itemt = new PrimaryDrawerItem().withIdentifier(9).withSelectable(false)
                .withName(getActivity().getString(R.string.transfer_receive))
                .withIcon(ColorManager.apply(R.mipmap.ic_download))
                .withOnDrawerItemClickListener((view, position, drawerItem) -> {

                    try {
                        // The receiver dialog is shown on the main thread 500 ms after the click.
                        // Any Throwable thrown while showing it is printed instead of being
                        // raised.
                        ContextHelper.runOnMainDelayed(activity, () -> {
                            try {
                                new TransferReceiverDialog(activity).show();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }, 500);
                    }
                    catch(Exception ign) {}

                    return false;
                });
        drawer.addItem(itemt);
    }

    /**
     * All five quick-setting entries are built inside one try block. If one throws, that entry and
     * those after it are missing, but the group with identifier 11 is still added with the entries
     * built so far.
     */
    private void addQuickSettings()
    {
        //QUICK-SETTINGS
        drawer.removeItem(11);
        List<IDrawerItem> itemSettings = new ArrayList<>();
        try
        {
            // The switch starts from the stored "startup_root" flag, defaulting to false.
            boolean startupRoot = GlobalStorage.get().getBoolean("startup_root", false);
            SwitchDrawerItem item1 = (SwitchDrawerItem) new AdvancedSwitchDrawerItem().withLevel(2).withSelectable(false)
                    .withChecked(startupRoot).withName(getActivity().getString(R.string.settings_startup_as_root))
                    .withIcon(ColorManager.apply(R.mipmap.ic_home)).withOnCheckedChangeListener(
                            new OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked)
                                {
                                    try
                                    {
                                        // The new switch state is saved before the refresh, so the
                                        // reloaded pages read the updated value.
                                        GlobalStorage.get().setBoolean("startup_root", isChecked);
                                        ExplorerActivity.callPageUpdate();
                                    }
                                    catch(Exception ign) {}
                                }
                            });
            itemSettings.add(item1);


            // Same pattern as the startup switch above, using the "show_hidden" key.
            boolean showHidden = GlobalStorage.get().getBoolean("show_hidden", false);
            AdvancedSwitchDrawerItem item2 = (AdvancedSwitchDrawerItem) new AdvancedSwitchDrawerItem().withLevel(2).withSelectable(false)
                    .withChecked(showHidden).withName(getActivity().getString(R.string.settings_show_hidden_files))
                    .withIcon(ColorManager.apply(R.mipmap.ic_file_hidden)).withOnCheckedChangeListener(
                            new OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked)
                                {
                                    try
                                    {
                                        GlobalStorage.get().setBoolean("show_hidden", isChecked);
                                        ExplorerActivity.callPageUpdate();
                                    }
                                    catch(Exception ign) {}
                                }
                            });
            itemSettings.add(item2);


            PrimaryDrawerItem item3 = (PrimaryDrawerItem) new PrimaryDrawerItem().withLevel(2).withSelectable(false)
                    .withName(getActivity().getString(R.string.settings_view_selector))
                    .withIcon(ColorManager.apply(R.mipmap.ic_list_view))
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                    {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                        {
                            // The dialog's selection callback ignores the chosen ViewState and
                            // only asks open pages to refresh.
                            ViewChooserDialog dialog = new ViewChooserDialog(activity)
                            {
                                @Override
                                public void onSelectView(ViewState state) {
                                    try
                                    {
                                        ExplorerActivity.callPageUpdate();
                                    }
                                    catch(Exception ign) {}
                                }
                            };
                            dialog.show();

                            return false;
                        }
                    });
            itemSettings.add(item3);


            PrimaryDrawerItem item4 = (PrimaryDrawerItem) new PrimaryDrawerItem().withLevel(2).withSelectable(false)
                    .withName(getActivity().getString(R.string.settings_sorting_selector))
                    .withIcon(ColorManager.apply(R.mipmap.ic_sort))
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                    {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                        {
                            // The sorting callback likewise ignores the chosen SortState and only
                            // requests a page refresh.
                            SortingChooserDialog dialog = new SortingChooserDialog(activity)
                            {
                                @Override
                                public void onSelectSorting(SortState state)
                                {
                                    try
                                    {
                                        ExplorerActivity.callPageUpdate();
                                    }
                                    catch(Exception ign) {}
                                }
                            };
                            dialog.show();

                            return false;
                        }
                    });
            itemSettings.add(item4);


            PrimaryDrawerItem item5 = (PrimaryDrawerItem) new PrimaryDrawerItem().withLevel(2).withSelectable(false)
                    .withName(getActivity().getString(R.string.settings_color_selector))
                    .withIcon(ColorManager.apply(R.mipmap.ic_colors))
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                    {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                        {
                            // The picker starts from the stored "main_color" value, or from the
                            // color currently in use if nothing is stored.
                            final int startColor = GlobalStorage.get().getColor("main_color", ColorManager.get().getCurrentColor());

                            ColorPickerDialog cpDialog = new ColorPickerDialog(getActivity(), startColor, false);
                            // The listener is attached to the dialog instance returned by show().
                            SetColorPickerListenerEvent.setListener(cpDialog.show(), new ColorPickerListener()
                            {
                                // Tracks the most recently previewed color, so the value in effect
                                // when the dialog closes can be saved.
                                private int currentColor = startColor;

                                @Override
                                public void onDialogClosing()
                                {
                                    // Closing the dialog saves the last previewed color and
                                    // applies it again. If the user changed nothing, this writes
                                    // the starting color back.
                                    setColor(currentColor);
                                }

                                @Override
                                public void onColorChanged(int color)
                                {
                                    // Each change is applied immediately as a live preview but not
                                    // stored. Example: starting from red, the user moves to blue,
                                    // then to green, and closes the dialog; only green is written
                                    // under "main_color".
                                    currentColor = color;
                                    try
                                    {
                                        ColorManager.get().setColor(color);
                                        ExplorerActivity.callColorUpdate();
                                    }
                                    catch(Exception ign) {}
                                }

                                private void setColor(final int color)
                                {
                                    try
                                    {
                                        GlobalStorage.get().setColor("main_color", color);
                                        ColorManager.get().setColor(color);
                                        ExplorerActivity.callColorUpdate();
                                    }
                                    catch(Exception ign) {}
                                }
                            });

                            return false;
                        }
                    });
            itemSettings.add(item5);
        }
        catch(Exception ign) {}

        // The group is added even when itemSettings is empty, for example if building the first
        // entry threw.
        ExpandableDrawerItem item = new ExpandableDrawerItem().withIdentifier(11).withSelectable(false)
                .withName(getActivity().getString(R.string.quick_settings))
                .withIcon(ColorManager.apply(R.mipmap.ic_settings))
                .withSubItems(itemSettings);
        drawer.addItem(item);
    }

    private void addBottomItems()
    {
        // Clears the footer again, so this method also works when called on a drawer that was not
        // emptied first.
        drawer.removeAllStickyFooterItems();

        //UPDATE NOTICE
        final String updateTitle = Config.getUpdateTitle(activity);
        final String updateMessage = Config.getUpdateMessage(activity);
        // The update entry appears only when both the title and the message are non-null and
        // non-empty.
        if((updateTitle != null && updateTitle.length() > 0) && (updateMessage != null && updateMessage.length() > 0))
        {
            PrimaryDrawerItem itemUpdate = new PrimaryDrawerItem().withIdentifier(2000).withSelectable(false)
                    .withName(updateTitle)
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                    {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                        {
                            Config.showUpdateMessage(activity);
                            return false;
                        }
                    });
            // Added before the settings entry, so the update notice is listed first in the footer.
            drawer.addStickyFooterItem(itemUpdate);
        }



        // SETTINGS
        PrimaryDrawerItem item = new PrimaryDrawerItem().withIdentifier(2001).withSelectable(false)
                .withName(getActivity().getString(R.string.settings))
                .withIcon(ColorManager.apply(R.mipmap.ic_settings))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
                {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                    {
                        try
                        {
                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                            // getActivity() returns this same field, so the intent is built from
                            // it and started only when it is non-null.
                            if(activity != null)
                                activity.startActivity(intent);
                        }
                        catch(Exception ign) {}

                        return false;
                    }
                });
        drawer.addStickyFooterItem(item);
    }
    /////////////////////////////////////////////////////////////////////////////////





    // ABSTRACT METHODS
    public abstract void addPage(Fragment page);
    public abstract void closePage(Fragment page);

}
