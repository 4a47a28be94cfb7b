/*
 * Shows a full-screen dialog for browsing storage directories and picking files or folders, and
 * hands the choice to the abstract onSelect. The constructor fixes the default flags and takes
 * internal storage as both the starting path and home. create() then builds the path bar and the
 * file list. Every way of moving (a path bar tap, enterFile, back(), the storage popup, setLoader)
 * ends in setPath or loadPath. These first store the first visible item of the directory being
 * left in targetPosMap, then ask the FileLoader to load the new directory. The loader callbacks
 * fill the adapter, run exclusion and scroll back to the stored item. The flags loading,
 * longLoading and loaded are shared by those callbacks, the scroll listener and create(), and
 * decide when the list, the progress bar and the scroll target may change.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.adapter.PathAdapter;
import com.dorrelor.explorer.adapter.file.FileCustomizableAdapter;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.dialogs.popup.StorageSelectorPopup;
import com.dorrelor.explorer.filter.ExplorerFilter;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.loader.ExplorerFileLoader;
import com.dorrelor.explorer.loader.FileLoader;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.states.ViewState;
import com.dorrelor.explorer.storages.StateStorage;
import com.dorrelor.explorer.storages.ViewStateStorage;
import com.dorrelor.explorer.strategies.ExclusionStrategy;
import com.dorrelor.explorer.tools.DocFileFetcher;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.explorer.tools.PermissionFetcher;
import com.dorrelor.explorer.tools.excluder.FileItemExcluder;
import com.dorrelor.explorer.tools.sorter.FileItemSorter;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.general.security.AreaHelper;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.utility.files.AdvancedFile;
import com.dorrelor.utility.interfaces.Execution;
import com.dorrelor.utility.interfaces.Listener;
import com.zenvitec.loader.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

/**
 * Subclasses only have to implement onSelect, which receives the current directory and the chosen
 * files when the dialog accepts or finishes on entering.
 */
public abstract class FileChooserDialog extends CustomMaterialDialog
{
    /**
     * Provides the item lists for a directory key. It is set to an ExplorerFileLoader in initPath
     * and can be replaced through setLoader.
     */
    private FileLoader loader;
    /**
     * Created the first time sort runs and reused afterwards; each new run stops the one before
     * it.
     */
    private FileItemSorter sorter;
    /**
     * Created the first time exclude runs and reused afterwards; each run stops the previous one
     * before it posts a new exclusion.
     */
    private FileItemExcluder excluder;

    /**
     * The directory shown now. Its absolute path is also the key for the loader, the view state
     * lookup, the sort state and targetPosMap.
     */
    private File path;
    /**
     * The lowest directory for back() and the first directory on the path bar. It is set from the
     * storage volume that holds the path, or from the volume chosen in the storage popup.
     */
    private File home;

    private RecyclerView pathList;
    private RecyclerView fileList;

    /**
     * When false, onAccept publishes an empty list, and finishing through enterFile publishes only
     * the entered file.
     */
    private boolean multipleSelect;
    /**
     * Controls whether the set-path menu item, which opens the storage popup, is visible.
     */
    private boolean storageChooser;

    /**
     * The selection flags below are pushed into the adapter by updateAdapter; the enter and finish
     * flags are read only by enterFile.
     */
    private boolean canSelectFile;
    private boolean canSelectFolder;
    private boolean selectFileOnClick;
    private boolean selectFolderOnClick;
    /**
     * Passed to the volume lookup in setHome and to StorageSelectorPopup. Changing it later does
     * not recompute home.
     */
    private int storageFlags;
    private boolean canEnterFile;
    private boolean canEnterFolder;
    private boolean canFinishOnEnter;

    private PathAdapter pathAdapter;
    private FileAdapter fileAdapter;
    private LinearLayoutManager pathLayoutManager;

    private StorageSelectorPopup storageSelector;

    private ExclusionStrategy exclusionStrategy;
    private ExplorerFilter fileListFilter;

    /**
     * Maps a directory's absolute path to the absolute path of the item to scroll to when that
     * directory is loaded again. For example "/sdcard" to "/sdcard/Music" brings Music back to the
     * top after the user returns from a subfolder.
     */
    private HashMap<String, String> targetPosMap;

    /**
     * loading is true from the start of a load until onListLoaded. longLoading becomes true when a
     * load is still running 350 ms after a partial list arrives. loaded is set after the first
     * finished load and reset by a forced reload.
     */
    private boolean loading;
    private boolean loaded;
    private boolean longLoading;

    /**
     * Stays hidden except while a long load reports progress strictly between 0 and 100.
     */
    private ProgressBar progressBar;

    /**
     * Single selection, with the storage chooser enabled.
     */
    public FileChooserDialog(Context context, String title)
    {
        this(context, title, false);
    }

    /**
     * Keeps the storage chooser enabled.
     */
    public FileChooserDialog(Context context, String title, boolean multipleSelect)
    {
        this(context, title, multipleSelect, true);
    }

    /**
     * Sets the defaults, then calls init before initPath, because initPath reads the storages and
     * colour manager that init prepares. fileAdapter is still null here, so setPath only records
     * path and home and loads nothing; create() does the first load.
     */
    public FileChooserDialog(Context context, String title, boolean multipleSelect, boolean storageChooser)
    {
        super(context, R.layout.file_chooser_dialog);
        this.multipleSelect = multipleSelect;
        this.storageChooser = storageChooser;

        canSelectFile = true;
        canSelectFolder = true;
        selectFileOnClick = false;
        selectFolderOnClick = false;
        storageFlags = 0;
        canEnterFile = true;
        canEnterFolder = true;
        canFinishOnEnter = true;

        targetPosMap = new HashMap<>();

        setTitle(title);
        setCancelable(true);

        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);

        negativeButton = true;
        positiveButton = true;

        init();
        initPath();
    }

    /**
     * Prepares the global storage, colour and volume holders that initColors, setPath and the
     * volume lookups read.
     */
    private void init()
    {
        GlobalStorage.init(getContext());
        ColorManager.init(getContext());
        StorageHolder.init(getContext());
    }

    /**
     * Applies the saved colour first, creates the default loader, then takes the internal storage
     * volume as the start path and home.
     */
    private void initPath()
    {
        initColors();
        loader = new ExplorerFileLoader(getContext());

        setPath(StorageHolder.Volume.INTERNAL_STORAGE);
    }

    /**
     * Reads the saved "main_color", using the current colour as the default. On any failure the
     * current colour stays unchanged.
     */
    private void initColors()
    {
        try
        {
            int prefColor = GlobalStorage.get().getColor("main_color", ColorManager.get().getCurrentColor());
            ColorManager.get().setColor(prefColor);
        }
        catch (Exception e){}
    }

    /**
     * Pushes the new mode into the adapter without a reload; the toolbar items change on the next
     * updateViews.
     */
    public void setMultipleSelect(boolean multipleSelect)
    {
        this.multipleSelect = multipleSelect;
        updateAdapter(false);
    }

    /**
     * Shows or hides the set-path menu item right away when the toolbar exists.
     */
    public void setStorageChooserEnabled(boolean enabled)
    {
        storageChooser = enabled;
        setupToolbarMenu();
    }

    /**
     * With update true the adapter reloads so the rows show the new selectability at once.
     */
    public void setCanSelectFile(boolean canSelectFile, boolean update)
    {
        this.canSelectFile = canSelectFile;
        updateAdapter(update);
    }

    public void setCanSelectFolder(boolean canSelectFolder, boolean update)
    {
        this.canSelectFolder = canSelectFolder;
        updateAdapter(update);
    }

    public void setSelectFileOnClick(boolean selectFileOnClick)
    {
        this.selectFileOnClick = selectFileOnClick;
        updateAdapter(false);
    }

    public void setSelectFolderOnClick(boolean selectFolderOnClick)
    {
        this.selectFolderOnClick = selectFolderOnClick;
        updateAdapter(false);
    }

    /**
     * The adapter receives the new flags, but home is not looked up again until the path changes
     * with updateHome true.
     */
    public void setStorageFlags(int storageFlags)
    {
        this.storageFlags = storageFlags;
        updateAdapter(false);
    }

    /**
     * Takes effect on the next enterFile call; nothing is reloaded.
     */
    public void setCanEnterFile(boolean can)
    {
        canEnterFile = can;
    }

    public void setCanEnterFolder(boolean can)
    {
        canEnterFolder = can;
    }

    public void setCanFinishOnEnter(boolean can)
    {
        canFinishOnEnter = can;
    }

    /**
     * A null loader is ignored. With isDefaultPath the path becomes the loader's default path
     * while home is kept. A load starts only once the dialog is built; otherwise create() loads
     * later.
     */
    public void setLoader(FileLoader loader, boolean isDefaultPath)
    {
        if(loader != null)
        {
            this.loader = loader;
            if(isDefaultPath)
                path = loader.getDefaultPath();

            if(getContext() != null && isBuild())
            {
                try
                {
                    loadPath(path);
                }
                catch (Exception e){}
            }
        }
    }

    /**
     * Finds the storage volume that holds path and makes its root the home. If no volume matches,
     * or path is not inside it, home keeps its old value.
     */
    public void setHome()
    {
        try
        {
            if(path != null)
            {
                StorageHolder.Volume vol = StorageHolder.getStorageVolumeByFile(path, storageFlags);
                if (vol != null && FileTools.isInside(vol.getVolume(), path, true))
                    setHome(vol.getAbsolutePath());
            }
        }
        catch (Exception e){}
    }

    private void setHome(String directory)
    {
        setHome(FileTools.getFile(directory));
    }

    /**
     * A null directory is ignored. The path bar, when present, is told to start from the new home.
     */
    private void setHome(File directory)
    {
        if(directory != null)
        {
            home = directory;

            if (pathAdapter != null)
                pathAdapter.setShowFrom(directory);
        }
    }

    /**
     * Turns a storage type identifier into a volume, always with flags 0 rather than storageFlags.
     * An unknown type or a failure leaves path unchanged.
     */
    public void setPath(int dirIdentifier)
    {
        try
        {
            StorageHolder.Volume vol = StorageHolder.getStorageVolumeByType(dirIdentifier, 0);
            if (vol != null)
                setPath(vol.getAbsolutePath());
        }
        catch (Exception e){}
    }

    public void setPath(String directory)
    {
        setPath(directory, true);
    }

    /**
     * updateHome true makes the new path's volume root the home.
     */
    public void setPath(String directory, boolean updateHome)
    {
        setPath(FileTools.getFile(directory), updateHome);
    }

    /**
     * The scroll target must be stored before path is replaced, because setTargetPathToPos files
     * it under the current path. Before the dialog is built only path and home change.
     */
    private void setPath(File directory, boolean updateHome)
    {
        if(directory != null)
        {
            try
            {
                if (isBuild() && fileAdapter != null)
                    setTargetPathToPos();
            }
            catch (Exception e) {}

            path = directory;
            if (updateHome)
                setHome();

            if(isBuild() && fileAdapter != null)
                loadPath();
        }
    }

    /**
     * The loader key is the absolute path, or null when there is no path.
     */
    public String getKey()
    {
        String key = null;
        try
        {
            if(path != null)
                key = path.getAbsolutePath();
        }
        catch (Exception e) {}
        return key;
    }

    /**
     * Falls back to File.getPath() only when getAbsolutePath threw; it is null only when there is
     * no path.
     */
    public String getPath()
    {
        String p = null;

        try
        {
            if(path != null)
                p = path.getAbsolutePath();
        }
        catch (Exception e) {}
        try
        {
            if(path != null && p == null)
                p = path.getPath();
        }
        catch (Exception e) {}
        return p;
    }

    /**
     * Reloads the list by default so the new strategy applies at once.
     */
    public void setExclusionStrategy(ExclusionStrategy strategy)
    {
        setExclusionStrategy(strategy, true);
    }

    /**
     * The reload is forced, which clears loaded so create's later check cannot skip it.
     */
    public void setExclusionStrategy(ExclusionStrategy strategy, boolean update)
    {
        exclusionStrategy = strategy;
        if(update && isBuild())
            loadPath(true);
    }

    /**
     * After the base class builds the window, it is asked to go full screen. If the window is
     * missing or refuses, the dialog stays as it is.
     */
    @Override
    public void onBuilt(Dialog dialog)
    {
        super.onBuilt(dialog);

        try
        {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (Exception e) {}
    }

    /**
     * The toolbar and menu must exist before setupToolbarMenu. If home or path could not be
     * resolved, the dialog hides and builds nothing. Otherwise it wires the path bar, creates the
     * file adapter, attaches the listeners and filter, applies the settings and then starts the
     * first load.
     */
    @Override
    public void create(View v)
    {
        setToolbarById(R.id.dialog_toolbar_bar);
        setToolbarMenu(R.menu.file_chooser_menu);

        setupToolbarMenu();

        if (home == null || path == null)
        {
            hide();
            return;
        }

        progressBar = (ProgressBar) findViewById(R.id.file_chooser_dialog_progress);
        progressBar.setVisibility(View.GONE);

        pathList = (RecyclerView) findViewById(R.id.file_chooser_dialog_path_list);

        pathLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);

        pathList.setLayoutManager(pathLayoutManager);

        // A tap on the path bar moves to that directory without changing home, so the bar keeps
        // its starting point.
        pathAdapter = new PathAdapter(path)
        {
            @Override
            public void onSelect(File directory)
            {
                FileChooserDialog.this.setPath(directory, false);
            }
        };

        pathList.setAdapter(pathAdapter);
        pathAdapter.setShowFrom(home);

        try
        {
            HorizontalOverScrollBounceEffectDecorator mDecoratorPath = new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(pathList));
        }
        catch (Exception e){}

        fileList = (RecyclerView) findViewById(R.id.file_chooser_dialog_file_list);

        // Tries first to build the layout and adapter from the view state saved for this path.
        setupFileList();
        try
        {
            // Fallback adapter from the global default view state. If this also fails, create
            // returns below with no listeners and no load.
            if(fileAdapter == null)
            {
                fileAdapter = Config.defaultViewState.getAdapter(getContext());
                if(fileAdapter != null)
                    fileList.setAdapter(fileAdapter);
            }
        }
        catch (Exception e){}

        if(fileAdapter == null)
            return;

        // Only changes of selection mode matter here: they switch the select and inverse menu
        // items.
        fileAdapter.setOnSelectListener(new FileAdapter.OnSelectListener()
        {
            @Override
            public void onSelect(FileItem fileItem, boolean firstSelect, boolean fromUser){}

            @Override
            public void onUnselect(FileItem fileItem, boolean lastSelect, boolean fromUser){}

            @Override
            public void onSelectionsChange(boolean onMode)
            {
                updateViews();
            }
        });

        // A click enters the item with finish set, so an item that is not entered can be published
        // and close the dialog.
        fileAdapter.setOnClickListener(new FileAdapter.OnClickListener()
        {
            @Override
            public void onClick(FileItem fileItem)
            {
                enterFile(fileItem, true);
            }
        });

        // Gives the new adapter the current selection flags before anything is loaded.
        updateAdapter(false);

        fileListFilter = new ExplorerFilter();
        fileAdapter.setFilter(fileListFilter);

        // After each scroll state change, the item now at the top becomes the target for the
        // current directory. This is skipped while loading, because the list may still be partial
        // or belong to the previous directory.
        fileList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                if(loading || longLoading)
                    return;

                setTargetPathToPos();
            }
        });

        try
        {
            VerticalOverScrollBounceEffectDecorator mDecoratorList = new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(fileList));
        }
        catch (Exception e) {}

        try
        {
            ColorManager.apply(progressBar.getProgressDrawable());
        }
        catch (Exception e) {}

        updateViews();

        // Applies the hidden-file and word-wrap settings before the first load, so that load
        // already uses them.
        loadSettings();

        try
        {
            // Parsed as (!loaded && !loading) || size <= 0. A dialog that already loaded but shows
            // an empty list therefore loads again, while a load that is running and has items is
            // left alone.
            if(!loaded && !loading || fileAdapter.getListSize() <= 0)
                loadPath(path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public ViewState getState()
    {
        return getState(null);
    }

    public ViewState getState(ViewState defValue)
    {
        try
        {
            ViewStateStorage.init(getContext());


            if(defValue == null && ViewStateStorage.get() != null)
            {
                String key = path.getAbsolutePath();
                ViewState def = ViewStateStorage.get().get("@default", Config.defaultViewState);
                defValue = ViewStateStorage.get().get(key, def);
            }
        }
        catch (Exception e){}

        return defValue;
    }

    private void setupFileList()
    {
        setupFileList(null);
    }

    /**
     * Builds the adapter only once. The layout from the state is applied to the list before the
     * adapter is attached. A null state leaves fileAdapter null for create's fallback.
     */
    private void setupFileList(ViewState defaultState)
    {
        ViewState state = getState(defaultState);

        if(state != null)
        {
            try
            {
                if(fileAdapter == null)
                {
                    state.applyLayout(fileList);

                    fileAdapter = state.getAdapter(getContext());
                    fileList.setAdapter(fileAdapter);
                }
            }
            catch (Exception e){}
        }
    }

    /**
     * Sets the set-path item from storageChooser, then updates the create-folder item. Does
     * nothing until the toolbar and its menu exist.
     */
    private void setupToolbarMenu()
    {
        try
        {
            if(hasToolbar())
            {
                Menu menu = getToolbarMenu();
                if(menu != null)
                {
                    MenuItem item = menu.findItem(R.id.file_chooser_menu_set_path);
                    if(item != null)
                        item.setVisible(storageChooser);

                    updateToolbarMenu();
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * The create-folder item is visible only while canModifyHere holds. updateViews calls this, so
     * the item follows navigation and reloads.
     */
    private void updateToolbarMenu()
    {
        try
        {
            if(hasToolbar())
            {
                Menu menu = getToolbarMenu();
                if(menu != null)
                {
                    MenuItem item = menu.findItem(R.id.file_chooser_menu_create_folder);
                    if(item != null)
                        item.setVisible(canModifyHere());
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Returns true for the ids handled here and passes any other item, or null, to the base class.
     * Select switches between select-all and unselect-all. Inverse acts only while something is
     * selected. Refresh forces a reload.
     */
    @Override
    public boolean onToolbarMenuItemClick(MenuItem item)
    {
        if(item == null)
            return super.onToolbarMenuItemClick(null);

        switch (item.getItemId())
        {
            case R.id.file_chooser_menu_select:
                if(fileAdapter != null)
                {
                    if(!fileAdapter.isEverythingSelected())
                        fileAdapter.selectAll();
                    else
                        fileAdapter.unselectAll();
                }
                break;
            case R.id.file_chooser_menu_inverse:
                if(fileAdapter != null && fileAdapter.isItemSelected())
                    fileAdapter.toggleAll();
                break;
            case R.id.file_chooser_menu_refresh:
                loadPath(true);
                break;
            case R.id.file_chooser_menu_back:
                back();
                break;
            case R.id.file_chooser_menu_set_path:
                // The menu item's view on the toolbar anchors the popup. If it is not found,
                // showStorageSelector returns without showing anything.
                showStorageSelector(getToolbar().findViewById(R.id.file_chooser_menu_set_path));
                break;
            case R.id.file_chooser_menu_create_folder:
                try
                {
                    // Checked again at click time because the directory may have changed since the
                    // menu was last updated.
                    if(canModifyHere())
                        showCreateFolderDialog();
                }
                catch (Exception e){}
                break;
            default:
                return super.onToolbarMenuItemClick(item);
        }
        return true;
    }

    /**
     * Shows a dialog for creating new folders.
     */
    private void showCreateFolderDialog()
    {
        // A folder can only be created inside a current directory that exists.
        if(path == null || !path.exists())
            return;

        try
        {
            String title = getContext().getString(R.string.action_create_folder);
            String prompt = getContext().getString(R.string.name_folder);

            // The input dialog starts with an empty name; each commit tries to create the folder
            // inside the current directory.
            InputDialog dialog = new InputDialog(getContext(), title, "", prompt, true)
            {
                // The folder to create. It is built with createWith when the current directory is
                // an AdvancedFile; otherwise, when still null, it is a plain child File.
                private File filePath;
                // A main-thread handler, created on commit, so results from the background thread
                // reach the UI on the main looper.
                private Handler handler;

                // Posts the callback to the main thread when a handler exists. If there is no
                // handler or posting throws, it runs inline on the calling thread.
                public void run(Runnable runnable)
                {
                    if(runnable == null)
                        return;

                    try
                    {
                        if(handler != null)
                        {
                            handler.post(runnable);
                            return;
                        }
                    }
                    catch (Exception e){}

                    runnable.run();
                }

                @Override
                public void onCommit(String target)
                {
                    if(target == null || target.length() <= 0)
                        return;

                    try
                    {
                        if(path instanceof AdvancedFile)
                            filePath = ((AdvancedFile) path).createWith(path, target);

                        if(filePath == null)
                            filePath = new File(path, target);
                    }
                    catch (Exception e){}

                    if(filePath != null)
                    {
                        try
                        {
                            handler = new Handler(Looper.getMainLooper());
                        }
                        catch (Exception e){}

                        if(handler != null)
                        {
                            try
                            {
                                new Thread(this::createFolder).start();
                            }
                            catch (Exception e)
                            {
                                createFolder();
                            }
                        }
                        else
                            createFolder();
                    }
                    else
                    {
                        try
                        {
                            onError();
                        }
                        catch (Exception e){}
                    }
                }

                // An existing folder counts as success but is not refreshed. A writable parent is
                // used directly with mkdirs; otherwise the work goes to DocFileFetcher.getSafe.
                // Either way, success is decided only by exists() afterwards, so a failure on
                // either route reports onError.
                private void createFolder()
                {
                    try
                    {
                        if(filePath.exists())
                        {
                            run(this::onFolderExisted);
                            return;
                        }

                        try
                        {
                            if(path.canWrite())
                            {
                                if(!filePath.exists())
                                    filePath.mkdirs();
                            }
                            else
                                DocFileFetcher.getSafe(getContext(), filePath, true);
                        }
                        catch (Exception e){}

                        if(filePath.exists())
                            run(this::onFolderCreated);
                        else
                            run(this::onError);
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            run(this::onError);
                        }
                        catch (Exception ex){}
                    }
                }

                private void onFolderCreated()
                {
                    try
                    {
                        onFolderSuccess(true);
                    }
                    catch (Exception e){}
                }

                private void onFolderExisted()
                {
                    try
                    {
                        onFolderSuccess(false);
                    }
                    catch (Exception e){}
                }

                // The parent's key is read before enterFile, because entering changes path.
                private void onFolderSuccess(boolean created)
                {
                    if(filePath == null)
                        return;

                    // The new folder is stored as the scroll target of the current directory
                    // after entering it, keyed by the directory it was created in.
                    String parentKey = FileChooserDialog.this.getKey();

                    FileChooserDialog.this.enterFile(filePath, false);

                    // This runs after enterFile, whose loadPath already stored the old first
                    // visible item under the parent key; this line replaces it with the new
                    // folder.
                    FileChooserDialog.this.targetPosMap.put(parentKey, filePath.getAbsolutePath());

                    // Only a newly created folder is announced to the explorer registry; one that
                    // already existed is not.
                    if(created)
                    {
                        try
                        {
                            onRefresh();
                        }
                        catch (Exception e){}
                    }

                    try
                    {
                        String message = created ? getContext().getString(R.string.created_folder)
                                : getContext().getString(R.string.folder_exists);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT)
                                .show();
                    }
                    catch (Exception e){}
                }

                private void onError()
                {
                    try
                    {
                        String message = getContext().getString(R.string.prompt_error);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT)
                                .show();
                    }
                    catch (Exception e){}
                }

                // Tells EventRegistry's explorer refresh about the new folder; any failure is
                // ignored.
                private void onRefresh()
                {
                    try
                    {
                        EventRegistry.Explorer.refresh(true, true, new File[]{filePath});
                    }
                    catch (Exception e){}
                }
            };
            dialog.setCancelable(true);
            dialog.show();
        }
        catch (Exception e){}
    }

    /**
     * Any open popup is closed first, so only one is shown at a time.
     */
    private void showStorageSelector(View v)
    {
        if(v == null)
            return;

        hideStorageSelector();
        storageSelector = new StorageSelectorPopup(v, storageFlags)
        {
            @Override
            public void onClick(StorageHolder.Volume vol)
            {
                // The chosen volume is opened only after AreaHelper lets it pass; an abort keeps
                // the current directory. If the check itself throws, the volume is opened anyway.
                try
                {
                    AreaHelper.get().check(FileChooserDialog.this.getContext(), vol.getVolume(), new AreaHelper.AccessListener()
                    {
                        @Override
                        public void onPass(boolean init)
                        {
                            setToVolume(vol);
                        }

                        @Override
                        public void onAbort(){}
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    setToVolume(vol);
                }
            }

            // A null volume is ignored. The path bar forgets its prior path, then home and path
            // both move to the volume root. updateHome is false so the home just set is not
            // recomputed.
            private void setToVolume(StorageHolder.Volume vol)
            {
                if(vol == null)
                    return;

                try
                {
                    if(FileChooserDialog.this.pathAdapter != null)
                        FileChooserDialog.this.pathAdapter.resetPriorPath(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                FileChooserDialog.this.setHome(vol.getVolume());
                FileChooserDialog.this.setPath(vol.getVolume(), false);
            }
        };
        storageSelector.show();
    }

    private void hideStorageSelector()
    {
        try
        {
            if(storageSelector != null)
                storageSelector.hide();
        }
        catch (Exception e){}
    }

    /**
     * Both read and write access to the current directory are needed; with no path it is false.
     */
    private boolean canModifyHere()
    {
        if(path == null)
            return false;

        if(!path.canRead())
            return false;

        return path.canWrite();
    }

    public void enterFile(String name)
    {
        enterFile(name, false);
    }

    /**
     * Tries to enter into the provided child of the current directory.
     *
     * @see #enterFile(File, boolean)
     * @param name The child's name.
     * @param finish Determines if the dialog should automatically accept the provided target.
     */
    public void enterFile(String name, boolean finish)
    {
        // Looks for the first item in the adapter's current list whose name matches exactly,
        // case-sensitive. If none matches, or there is no adapter, nothing happens.
        try
        {
            if(fileAdapter == null || name == null)
                return;

            FileItem first = null;
            for(FileItem item : fileAdapter.getList())
            {
                if(item == null)
                    continue;

                String nm = item.getName();
                if(nm != null && nm.equals(name))
                {
                    first = item;
                    break;
                }
            }

            if(first != null)
                enterFile(first, finish);
        }
        catch (Exception e){}
    }

    public void enterFile(File file)
    {
        enterFile(file, false);
    }

    /**
     * Example with canEnterFile false and canEnterFolder true. A folder the loader can load is
     * opened. A plain file falls through; with finish and canFinishOnEnter the dialog hides and
     * publishes it. In single-select mode that list holds the file, and in multi-select mode it is
     * empty. Without finish nothing happens.
     */
    public void enterFile(File file, boolean finish)
    {
        if(file == null)
            return;

        // Check whether the file is attached to a fileloader.
        boolean canLoad = false;
        try
        {
            if(loader != null)
                canLoad = loader.canLoad(file.getPath());
        }
        catch (Exception e){}

        try
        {
            // Use this if the file is load able (fileloader).
            if(canLoad)
            {
                // If both kinds may be entered, load it without checking whether it is a directory.
                if(canEnterFile && canEnterFolder)
                    loadPath(file);
                else
                {
                    // isDirectory is queried only when one kind is not allowed, since otherwise
                    // the answer does not matter.
                    boolean isDirectory = file.isDirectory();
                    if( (!isDirectory && canEnterFile) || isDirectory && canEnterFolder)
                        loadPath(file);
                    else
                        canLoad = false;
                }
            }

            // File may be either a directory or a simple file, but it was not entered.
            if(!canLoad)
            {
                // The file can be finished directly or can only be selected like normal.
                if(canFinishOnEnter && finish)
                {
                    // Hides the dialog before publishing, so onSelect runs with the dialog already
                    // closed.
                    hide();
                    ArrayList<File> out = new ArrayList<>();
                    if(!multipleSelect)
                        out.add(file);
                    publishResult(out);
                }
            }
        }
        catch (Exception e){}
    }

    private void loadPath(File directory)
    {
        loadPath(directory, false);
    }

    /**
     * Stores the scroll target of the directory being left, then switches to the new one without
     * touching home.
     */
    private void loadPath(File directory, boolean superForce)
    {
        setTargetPathToPos();
        path = directory;

        loadPath(superForce);
    }

    /**
     * Only asks the current loader to cancel; the flags are reset by the loader callbacks.
     */
    public void stopLoading()
    {
        if(loader != null)
            loader.cancelLoad();
    }

    public void loadPath()
    {
        loadPath(false);
    }

    /**
     * With no loader nothing happens. It requests permission when the context is an Activity,
     * cancels any running load, updates the path bar and clears the selection. It then starts a
     * load keyed by the current absolute path. Key and search text both come from path.
     */
    public void loadPath(boolean superForce)
    {
        if(loader == null)
            return;

        if(superForce)
            loaded = false;

        try
        {
            Activity a = null;
            if(path != null && getContext() instanceof Activity)
                a = (Activity) getContext();

            if(a != null)
                PermissionFetcher.fetchPermissionFor(a, path, false);
        }
        catch (Exception e){}

        stopLoading();

        if(pathAdapter != null)
            pathAdapter.load(path);

        try
        {
            if (fileAdapter != null)
                fileAdapter.unselectAll(false);
        } catch (Exception e){}

        String key = getKey();
        String search = getPath();

        // The flag value passed to the loader depends only on whether the reload is forced.
        int extra = superForce ? 1031 : 1027;

        // Sort state is looked up per directory by its absolute path. With no state there is no
        // comparator, and the loader's own order is kept.
        SortState sort = SortState.getByType(getContext(), getType());
        Comparator<File> cmp = null;
        if(sort != null)
            cmp = sort.getComparator();

        final Comparator<File> fileCmp = cmp;
        Comparator<FileItem> customCmp = null;
        if(fileCmp != null)
        {
            // Adapts the File comparator to FileItem; items are passed to it as Files.
            customCmp = new Comparator<FileItem>()
            {
                @Override
                public int compare(FileItem o1, FileItem o2)
                {
                    return fileCmp.compare(o1, o2);
                }
            };
        }

        // The loader gets the context and a new update listener on every load, replacing any from
        // a previous load.
        loader.setContext(getContext());
        loader.setOnUpdateListener(new FileLoader.OnUpdateListener()
        {
            @Override
            public void onPathUpdated(File newPath)
            {
                // The path is swapped for the loader's instance only when FileTools.compare
                // matches it with the current path; any other path is ignored.
                if(newPath != null && FileTools.compare(path, newPath))
                    path = newPath;
            }
            @Override
            public void onProgressUpdated(int progress)
            {
                // Example: progress 40 during a long load shows the bar, while 0 or 100, or a load
                // under 350 ms, keeps it hidden.
                boolean show = progress > 0 && progress < 100;
                show = show && loading && longLoading;

                if (progressBar != null)
                {
                    if (show && progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);

                    if(!show && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }
            }
        });

        loader.load(key, search, extra, customCmp, new ListLoader.OnLoadingListener<String, String, FileItem>()
        {
            // The pending delayed update for a partial list. It is null once it has fired or been
            // cancelled, which lets onListChanged act.
            private Listener listener;

            @Override
            public void onListLoadingStarted(boolean isStart, int reason, String requestIdentifier, String searchIdentifier)
            {
                if(isStart)
                {
                    loading = true;
                    longLoading = false;
                }
                else
                {
                    loading = false;
                    longLoading = false;

                    loaded = true;
                }

                if(!isStart)
                {
                    try
                    {
                        fileAdapter.clear();
                    }
                    catch (Exception e){}
                }
            }

            @Override
            public void onListLoading(String requestIdentifier, String searchIdentifier, final List<FileItem> list)
            {
                loading = true;
                longLoading = false;

                // A non-empty partial list refreshes the toolbar at once, without waiting for the
                // delay.
                boolean fast = list != null && list.size() > 0;
                if (fast)
                    updateViews();

                long wait = 350;
                listener = new Listener()
                {
                    @Override
                    public void execute()
                    {
                        // Clears the field only if it still points here, so a newer listener from
                        // a later partial result is kept.
                        if (listener == this)
                            listener = null;

                        if (loading)
                        {
                            longLoading = true;

                            if (fileAdapter != null)
                            {
                                fileAdapter.setList(list, false);
                                fileAdapter.reload();
                            }

                            updateViews();
                        }
                    }
                };
                listener.runDelayed(wait);
            }

            @Override
            public void onListChanged(String requestIdentifier, String searchIdentifier, List<FileItem> list)
            {
                if (listener != null)
                    return;

                if (loading && longLoading && fileAdapter != null)
                    fileAdapter.setList(list, true);
            }

            @Override
            public void onListLoaded(boolean success, int extra, int reason, String requestIdentifier, String searchIdentifier, final List<FileItem> list)
            {
                loaded = true;

                try
                {
                    if (listener != null)
                        listener.cancel();
                    listener = null;
                }
                catch (Exception e){}

                try
                {
                    if (progressBar.getVisibility() != View.GONE)
                        progressBar.setVisibility(View.GONE);
                }
                catch (Exception e){}

                if(!success)
                {
                    if(!loader.isLoading())
                    {
                        loading = false;
                        longLoading = false;

                        try
                        {
                            fileAdapter.getList().clear();
                            fileAdapter.reload();
                        }
                        catch (Exception e){}

                        // The toolbar is refreshed after a failure only when bit 32 is set in the
                        // extra value the loader reports.
                        if ((extra & 32) == 32)
                            updateViews();
                    }
                    return;
                }

                try
                {
                    if(fileAdapter != null)
                        fileAdapter.setList(list, false);

                    exclude(new Execution()
                    {
                        @Override
                        public void onFinish(boolean isCanceled, Object[] result)
                        {
                            if (fileAdapter != null)
                            {
                                fileAdapter.updateSelectionMode();
                                fileAdapter.reload();
                            }

                            updateViews();

                            scrollToTarget();

                            super.onFinish(isCanceled, result);
                        }

                        @Override
                        public void onCancel()
                        {
                            // A cancelled exclusion empties the list only when no newer load is
                            // running, so a newer directory's list is left alone.
                            if (!loading)
                            {
                                fileAdapter.clear();
                                fileAdapter.updateSelectionMode();
                            }

                            super.onCancel();
                        }
                    });
                }
                catch (Exception e){}

                // Cleared as soon as exclusion is posted, not when it finishes, so the scroll
                // listener and onCancel already see the load as done.
                loading = false;
                longLoading = false;
            }
        });
    }

    /**
     * Looks up the stored target for the current directory and compares it, ignoring case, with
     * each item's absolute path. When nothing matches, the list is not scrolled.
     */
    private void scrollToTarget()
    {
        try
        {
            if(fileAdapter != null)
            {
                if(targetPosMap != null)
                {
                    FileItem targetItem = null;

                    String p = null;
                    if(path != null)
                        p = path.getAbsolutePath();

                    String targetPath = null;
                    if(targetPosMap.containsKey(p))
                        targetPath = targetPosMap.get(p);

                    FileItem item;
                    for(int i=0; i < fileAdapter.getList().size(); i++)
                    {
                        item = fileAdapter.getList().get(i);
                        if(item == null)
                            continue;

                        try
                        {
                            if(item.getAbsolutePath().equalsIgnoreCase(targetPath))
                            {
                                targetItem = item;
                                break;
                            }
                        }
                        catch (Exception e){}
                    }

                    if(targetItem != null)
                        scrollToItem(targetItem, 0);
                }
                else
                {
                    scrollToItem(null, 0);
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Stores the first visible item as the target for the current directory. A position of -1, as
     * on an empty list, is skipped, so the old target stays.
     */
    private void setTargetPathToPos()
    {
        try
        {
            FileItem firstItem = null;

            int pos = getFirstVisibleItemPosition();
            if (pos >= 0 && fileAdapter != null)
                firstItem = fileAdapter.getAtAdapterPos(pos);

            if (firstItem != null)
                setTargetFile(firstItem);
        }
        catch (Exception e){}
    }

    private void setTargetFile(File item)
    {
        String path = null;
        if(item != null)
            path = item.getAbsolutePath();
        setTargetPath(path);
    }

    /**
     * Files the value under the current absolute path. A null key or value is allowed by HashMap,
     * and a later put replaces the earlier one.
     */
    private void setTargetPath(String path)
    {
        try
        {
            String p = null;
            if (this.path != null)
                p = this.path.getAbsolutePath();
            if (targetPosMap != null)
                targetPosMap.put(p, path);
        }
        catch (Exception e){}
    }

    /**
     * The position is clamped to [0, count - 1]. Example: 10 items and position 15 give 9, and an
     * empty adapter gives -1, which becomes 0. A null item scrolls to the top.
     */
    private void scrollToItem(FileItem item, int offset)
    {
        int pos = 0;
        try
        {
            if(fileAdapter != null && item != null)
                pos = fileAdapter.getAdapterItemPos(item);
        }
        catch (Exception e){}

        try
        {
            if (pos >= fileAdapter.getItemCount())
                pos = fileAdapter.getItemCount() - 1;

            if (pos < 0)
                pos = 0;
        }
        catch (Exception e){}

        try
        {
            boolean scrolled = scrollToItemPosition(pos, offset);
            if(!scrolled && fileList != null)
                fileList.scrollToPosition(pos);
        }
        catch (Exception e){}
    }

    /**
     * Scrolls so the item sits offset pixels from the top. This works for any LinearLayoutManager,
     * including GridLayoutManager, which extends it. It returns false when the list uses another
     * layout manager or fails.
     */
    private boolean scrollToItemPosition(int position, int offset)
    {
        try
        {
            RecyclerView.LayoutManager man = fileList.getLayoutManager();
            if (man != null && man instanceof LinearLayoutManager)
            {
                ((LinearLayoutManager) man).scrollToPositionWithOffset(position, offset);
                return true;
            }
        }
        catch (Exception e){}
        return false;
    }

    /**
     * Returns 0 for layout managers other than LinearLayoutManager or on failure, and -1 when a
     * linear list shows no item.
     */
    private int getFirstVisibleItemPosition()
    {
        try
        {
            RecyclerView.LayoutManager man = fileList.getLayoutManager();
            if (man != null && man instanceof LinearLayoutManager)
                return ((LinearLayoutManager) man).findFirstVisibleItemPosition();
        }
        catch (Exception e){}
        return 0;
    }

    /**
     * Same lookup as above, but only an item that is fully on screen counts.
     */
    private int getFirstCompletelyVisibleItemPosition()
    {
        try
        {
            RecyclerView.LayoutManager man = fileList.getLayoutManager();
            if (man != null && man instanceof LinearLayoutManager)
                return ((LinearLayoutManager) man).findFirstCompletelyVisibleItemPosition();
        }
        catch (Exception e){}
        return 0;
    }

    /**
     * Chains exclusion and then sorting; both steps report to the given listener.
     */
    private void alter(final Execution executionListener)
    {
        try
        {
            exclude(new Execution(executionListener)
            {
                @Override
                public void onFinish(boolean isCanceled, Object[] result)
                {
                    sort(new Execution(executionListener)
                    {

                    });
                }
            });
        }
        catch (Exception e){}
    }

    /**
     * Works on the adapter's list, or on the loader's list for the current key when there is no
     * adapter. Any exclusion still running is stopped first. The result is reported through the
     * listener's onFinish or onCancel.
     */
    private void exclude(Execution executionListener)
    {
        try
        {
            if(excluder == null)
                excluder = new FileItemExcluder();

            excluder.stop();

            if(fileAdapter != null)
                excluder.setFileList(fileAdapter.getList());
            else if(loader != null)
                excluder.setFileList(loader.getList(getKey(), false));

            excluder.setExecutionListener(executionListener);
            excluder.setExclusionStrategy(exclusionStrategy);
            excluder.postExclude();
        }
        catch (Exception e){}
    }

    /**
     * The sorter type is the current absolute path, the same key getType gives SortState. With no
     * path the exception is caught and nothing is sorted.
     */
    private void sort(Execution executionListener)
    {
        try
        {
            String key = path.getAbsolutePath();

            if(sorter == null)
                sorter = new FileItemSorter(getContext());

            sorter.stop();

            sorter.setType(key);

            if(fileAdapter != null)
                sorter.setFileList(fileAdapter.getList());
            else if(loader != null)
                sorter.setFileList(loader.getList(getKey(), false));

            sorter.setExecutionListener(executionListener);
            sorter.postSort();
        }
        catch (Exception e){}
    }

    /**
     * The absolute path of the current directory, or null with no path.
     */
    private String getType()
    {
        String type = null;
        if(path != null)
            type = path.getAbsolutePath();
        return type;
    }

    /**
     * Does nothing before the adapter exists; create calls it again once the adapter is built.
     * multipleSelect is passed as the adapter's selectable flag.
     */
    public void updateAdapter(boolean load)
    {
        try
        {
            if(fileAdapter != null)
            {
                fileAdapter.setCanSelectFile(canSelectFile);
                fileAdapter.setCanSelectFolder(canSelectFolder);
                fileAdapter.setSelectable(multipleSelect, false);
                fileAdapter.setSelectFileOnClick(selectFileOnClick);
                fileAdapter.setSelectFolderOnClick(selectFolderOnClick);

                if(load)
                    fileAdapter.reload();
            }
        }
        catch (Exception e){}
    }

    /**
     * Example in multi-select mode: with 3 of 5 items selected the title is select-all and inverse
     * is visible; with all 5 selected the title is unselect-all. In single-select mode both items
     * are hidden.
     */
    public void updateViews()
    {
        try
        {
            if(hasToolbar() && fileAdapter != null)
            {
                Menu menu = getToolbarMenu();

                updateToolbarMenu();

                boolean item = fileAdapter.isItemSelected();
                boolean everything = fileAdapter.isEverythingSelected();

                MenuItem select = menu.findItem(R.id.file_chooser_menu_select);
                MenuItem inverse = menu.findItem(R.id.file_chooser_menu_inverse);

                if(multipleSelect)
                {
                    if(!everything)
                        select.setTitle(getContext().getString(R.string.select_all));
                    else
                        select.setTitle(getContext().getString(R.string.unselect_all));

                    select.setVisible(true);
                    inverse.setVisible(item);
                }
                else
                {
                    select.setVisible(false);
                    inverse.setVisible(false);
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Clears the selection, then moves up only while the parent's absolute path, in lower case,
     * still contains home's. Example: with home /storage/emulated/0 and path
     * /storage/emulated/0/DCIM it moves up and returns true. At home the parent /storage/emulated
     * does not contain it, so it returns false.
     */
    public boolean back()
    {
        boolean back = false;

        try
        {
            if(fileAdapter != null)
                fileAdapter.unselectAll(false);
        }
        catch (Exception e){}

        try
        {
            File parent = path.getParentFile();
            if(parent != null && parent.getAbsolutePath().toLowerCase().contains(home.getAbsolutePath().toLowerCase()))
            {
                setPath(parent, false);
                back = true;
            }
        }
        catch (Exception e){}

        return back;
    }

    public void loadSettings()
    {
        loadSettings(true);
    }

    /**
     * Reads "show_hidden" into the filter and the inverse of "allow_word_wrap" as single-line
     * mode. A change to hidden files reloads only when update is true. A word-wrap change reloads
     * whenever setSingleLine returns true. With no change nothing reloads.
     */
    public void loadSettings(boolean update)
    {
        try
        {
            StateStorage.init(getContext());
            GlobalStorage.init(getContext());
        }
        catch (Exception e) {}

        boolean reload = false;
        try
        {
            boolean showHiddenFiles = GlobalStorage.get().getBoolean("show_hidden", false);
            if (fileListFilter != null && showHiddenFiles != fileListFilter.isShowingHiddenFiles())
            {
                fileListFilter.setShowHiddenFiles(showHiddenFiles);
                if (update)
                    reload = true;
            }

            if (fileAdapter != null && fileAdapter instanceof FileCustomizableAdapter)
            {
                if (((FileCustomizableAdapter) fileAdapter).setSingleLine(!GlobalStorage.get().getBoolean(
                        "allow_word_wrap", false), false))
                    reload = true;
            }
        }
        catch (Exception e){}

        if(reload)
        {
            try
            {
                if(fileAdapter != null)
                    fileAdapter.reload();
            }
            catch (Exception e){}
        }
    }

    @Override
    public synchronized void hide()
    {
        super.hide();
    }

    /**
     * When isShowable is false the dialog shows at once. Otherwise AreaHelper is asked about the
     * current path; executed lets only the first of pass or abort act. A pass shows the dialog, an
     * abort destroys it, and if the check throws the dialog is shown anyway.
     */
    @Override
    public synchronized void show()
    {
        if(!isShowable())
            super.show();
        else
        {
            try
            {
                AreaHelper.get().check(getContext(), path, new AreaHelper.AccessListener()
                {
                    private boolean executed;

                    @Override
                    public void onPass(boolean isInit)
                    {
                        if(executed)
                            return;
                        executed = true;
                        FileChooserDialog.super.show();
                    }

                    @Override
                    public void onAbort()
                    {
                        if(executed)
                            return;
                        executed = true;
                        try
                        {
                            FileChooserDialog.super.destroy();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();

                FileChooserDialog.super.show();
            }
        }
    }

    /**
     * In multi-select mode the selected files are published; in single-select mode the list is
     * empty and the current directory passed to onSelect is the choice.
     */
    @Override
    public void onAccept()
    {
        hideStorageSelector();

        try
        {
            ArrayList<File> out = new ArrayList<>();
            if(multipleSelect && fileAdapter != null)
                out.addAll(fileAdapter.getSelectedFiles());
            publishResult(out);
        }
        catch (Exception e){}
    }

    @Override
    public void onDeny()
    {
        hideStorageSelector();
    }

    /**
     * Cancels any running load and closes the storage popup when the dialog is dismissed.
     */
    @Override
    public void onDismissDialog()
    {
        try
        {
            stopLoading();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        hideStorageSelector();
    }

    /**
     * Pairs the current directory with the list; any exception thrown by onSelect is swallowed.
     */
    private void publishResult(ArrayList<File> out)
    {
        try
        {
            onSelect(path, out);
        }
        catch (Exception e){}
    }

    /**
     * directory is the current path when the dialog accepts or finishes. out holds the selected
     * files, the single entered file, or nothing.
     */
    public abstract void onSelect(File directory, ArrayList<File> out);
}
