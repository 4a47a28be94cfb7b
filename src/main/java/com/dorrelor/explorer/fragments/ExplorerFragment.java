/*
 * Each instance is one explorer page: a path, a home that bounds the breadcrumb and back
 * navigation, and a FileLoader whose lists fill a FileAdapter built from the stored ViewState.
 * Settings, controls and loader are handed in before create or copied by applyTo; create fills in
 * defaults, picks the start path, builds the lists and starts the first load. Navigation mostly
 * goes through setPath, which saves the scroll position, may move home and reloads. Pages whose
 * views exist sit in a static list, so clearing the selection and the once-registered explorer
 * events reach every page.
 */
package com.dorrelor.explorer.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.OneShotPreDrawListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.adapter.MenuAdapter;
import com.dorrelor.explorer.adapter.PathAdapter;
import com.dorrelor.explorer.container.ExplorerControls;
import com.dorrelor.explorer.container.ExplorerSettings;
import com.dorrelor.explorer.container.FavoriteItem;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.CreateFileDialog;
import com.dorrelor.explorer.dialogs.sheets.StorageSheetDialog;
import com.dorrelor.explorer.dialogs.sheets.picker.AppOpenFileDialog;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.filter.ExplorerFilter;
import com.dorrelor.explorer.filter.ToolFilter;
import com.dorrelor.explorer.helper.StorageLoadingHelper;
import com.dorrelor.explorer.helper.ViewScrollHelper;
import com.dorrelor.explorer.holder.ActionHolder;
import com.dorrelor.explorer.holder.ArchiveHolder;
import com.dorrelor.explorer.holder.SelectionHolder;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.inflater.CloseLayout;
import com.dorrelor.explorer.interfaces.Describable;
import com.dorrelor.explorer.interfaces.Executable;
import com.dorrelor.explorer.interfaces.Interactable;
import com.dorrelor.explorer.interfaces.Refreshable;
import com.dorrelor.explorer.interfaces.Updatable;
import com.dorrelor.explorer.loader.ExplorerFileLoader;
import com.dorrelor.explorer.loader.FileLoader;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.states.ViewState;
import com.dorrelor.explorer.storages.FavoritesStorage;
import com.dorrelor.explorer.storages.PathStorage;
import com.dorrelor.explorer.storages.PosStorage;
import com.dorrelor.explorer.storages.StateStorage;
import com.dorrelor.explorer.storages.ViewStateStorage;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.explorer.tools.PermissionFetcher;
import com.dorrelor.explorer.views.SelectionIconView;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.general.security.AreaHelper;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.showcase.Showcase;
import com.dorrelor.showcase.Tutorial;
import com.dorrelor.showcase.helper.provider.TapActivityShowcaseProvider;
import com.dorrelor.utility.interfaces.Applicable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvitec.SimpleFragment;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.builder.EventBuilder;
import com.zenvitec.interfaces.OnEvent;
import com.zenvitec.loader.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An explorer page: lists the folder at its path through its loader, with a breadcrumb from its
 * home, display settings per settings type, search, a selection kept across folders with its file
 * tools, and one action button (loader or controls action, pending paste, or create).
 */
public class ExplorerFragment extends SimpleFragment implements Applicable, Refreshable, Updatable, Interactable, Describable, OnEvent, SelectionHolder.OnSwitchUtils {

    /**
     * Settings type used when the settings give none, and the fallback key for stored view states.
     */
    private static final String DEFAULT_TYPE = "@default";
    /**
     * Pages between create and onDestroyView; copy-on-write, so event listeners can iterate while
     * pages join or leave.
     */
    private static final List<ExplorerFragment> PAGES = new CopyOnWriteArrayList<>();
    /**
     * Makes registerEvents add the event group only once.
     */
    private static boolean eventsRegistered;

    private ExplorerSettings settings;
    private ExplorerControls controls;
    private FileLoader loader;

    private File path;
    /**
     * Start of the breadcrumb and the limit of back navigation and of the parent fallback after a
     * failed load.
     */
    private File home;
    private File startupPath;
    private boolean startupUpdateHome = true;
    /**
     * One-shot path to scroll to after the next successful load; it wins over the stored position
     * and is cleared when used.
     */
    private String scrollTarget;
    /**
     * True while a load runs, so scroll events caused by replacing the list do not overwrite the
     * stored position.
     */
    private boolean loading;

    private View topLayout;
    private View searchLayout;
    private EditText searchField;
    private View bottomLayout;
    private TextView countView;
    private SelectionIconView selectView;
    private RecyclerView fileList;
    private FloatingActionButton actionButton;
    private CloseLayout closeLayout;

    private PathAdapter pathAdapter;
    private FileAdapter fileAdapter;
    private ViewState viewState;
    private ExplorerFilter filter;
    private MenuAdapter toolAdapter;
    private ToolFilter toolFilter;
    private InteractionLoader interactionLoader;

    public ExplorerFragment() {
        super(R.layout.explorer_fragment);
        overrideActivityDefaults = true;
    }

    // --- setup by the callers ---

    public void setPath(String path) {
        setPath(path, true);
    }

    /**
     * updateHome resets the breadcrumb home to the storage holding the path.
     */
    public void setPath(String path, boolean updateHome) {
        // A path that FileTools cannot turn into a file leaves the page unchanged, as the overload
        // below ignores null.
        setPath(FileTools.getFile(path), updateHome);
    }

    private void setPath(File file, boolean updateHome) {
        if (file == null)
            return;
        // Saved before path changes, since savePosition keys the position by the current path.
        savePosition();
        path = file;
        File oldHome = home;
        // A first path always gets a home, even when updateHome is false.
        if (updateHome || home == null)
            updateHome();
        // The breadcrumb is reset only when home really changed; entering a subfolder keeps it.
        if (oldHome == null || !FileTools.compare(oldHome, home))
            applyHome();
        // Before create there is no adapter, and create loads the path itself.
        if (fileAdapter != null)
            load(false);
    }

    public void setStartupPath(String path) {
        setStartupPath(path, true);
    }

    /**
     * The path the page opens when no path was set, and falls back to when its folder is gone.
     */
    public void setStartupPath(String path, boolean updateHome) {
        // Resolved now; create uses it only when no path was set.
        startupPath = FileTools.getFile(path);
        startupUpdateHome = updateHome;
    }

    public String getPath() {
        return path != null ? path.getAbsolutePath() : null;
    }

    public void setSettings(ExplorerSettings settings) {
        this.settings = settings;
    }

    public void setControls(ExplorerControls controls) {
        this.controls = controls;
        // The controls learn their page here; the context may still be null before attachment, so
        // create sets it again.
        if (controls != null) {
            controls.setExplorer(this);
            controls.setContext(getContext());
        }
    }

    public void setLoader(FileLoader loader) {
        this.loader = loader;
    }

    /**
     * Releases what the pages hold beyond their own life: open archives, the selection and the
     * pending action.
     */
    public static void dispatchHolders() {
        ArchiveHolder.get().clear();
        SelectionHolder.get().unselectAll(true);
        ActionHolder.get().removeAction();
    }

    @Override
    public void applyTo(Object target) {
        if (!(target instanceof ExplorerFragment))
            return;
        ExplorerFragment f = (ExplorerFragment) target;
        f.path = path;
        f.home = home;
        f.startupPath = startupPath;
        f.startupUpdateHome = startupUpdateHome;
        // Settings, controls and loader pass through Applicable.copy, and the setters point the
        // target's controls at the target page.
        f.setSettings(Applicable.copy(settings, true));
        f.setControls(Applicable.copy(controls, true));
        f.setLoader(Applicable.copy(loader, true));
    }

    // --- page ---

    @Override
    public void create(View v, Bundle savedInstanceState) {
        Context context = getContext();
        // Storages are initialised first, as the default path and position handling read them.
        GlobalStorage.init(context);
        StorageHolder.init(context);
        StateStorage.init(context);
        PosStorage.init(context);
        if (settings == null)
            settings = new ExplorerSettings();
        if (controls == null)
            setControls(new ExplorerControls());
        controls.setContext(context);
        // Either object can ask for the action button and titles to be refreshed.
        controls.setUpdateListener(this::updateViews);
        settings.setUpdateListener(this::updateViews);
        if (loader == null)
            loader = new ExplorerFileLoader(context);
        loader.setContext(context);
        if (path == null)
            setPath(startupPath != null ? startupPath : defaultPath(), startupPath == null || startupUpdateHome);

        enableOptionsMenu(R.menu.explorer_fragment_menu);

        topLayout = findViewById(R.id.explorer_fragment_top_layout);
        RecyclerView pathList = findViewById(R.id.explorer_fragment_path_list);
        pathList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Breadcrumb items navigate without moving home; the first item gets the home behaviour.
        pathAdapter = new PathAdapter() {
            @Override
            public void onSelect(File file) {
                ExplorerFragment.this.setPath(file, false);
            }

            @Override
            public void bindView(SimpleRecyclerAdapter.ViewHolder holder, PathItem item, Void notUsed, int position) {
                super.bindView(holder, item, notUsed, position);
                // Position 0 is the home item; this listener replaces the one the base binding
                // set.
                if (position == 0)
                    holder.itemView.setOnClickListener(view -> onHome(view, item.getFile()));
            }
        };
        pathList.setAdapter(pathAdapter);

        fileList = findViewById(R.id.explorer_fragment_file_list);
        // The filter is made before the list, so setupFileList can attach it.
        filter = new ExplorerFilter();
        filter.setShowHiddenFiles(showHidden());
        setupFileList(readViewState());
        fileList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Positions are saved only after user scrolling, not while a load replaces the
                // list.
                if (!loading)
                    savePosition();
            }
        });
        new ViewScrollHelper(fileList, topLayout);

        searchLayout = findViewById(R.id.explorer_fragment_search_layout);
        searchField = findViewById(R.id.explorer_fragment_search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Changes while the search bar is hidden, such as the clearing in closeSearch,
                // start no search.
                if (searchLayout.getVisibility() == View.VISIBLE)
                    filter.searchFor(s.toString(), true);
            }
        });
        findViewById(R.id.explorer_fragment_search_close).setOnClickListener(view -> closeSearch());

        setupTools(context);

        actionButton = findViewById(R.id.explorer_fragment_action);
        actionButton.setOnClickListener(view -> onAction());

        // Joins the shared holders and the page list; onDestroyView leaves them again.
        ActionHolder.get().addUpdateListener(this);
        SelectionHolder.get().addOnSwitchUtilsListener(this);
        PAGES.add(this);
        registerEvents();

        // Needed here because setPath earlier in create ran before the path adapter existed.
        applyHome();
        updateSelection();
        load(false);
    }

    @Override
    public void onDestroyView() {
        PAGES.remove(this);
        ActionHolder.get().removeUpdateListener(this);
        SelectionHolder.get().removeOnSwitchUtilsListener(this);
        if (loader != null)
            loader.cancelLoad();
        fileAdapter = null;
        super.onDestroyView();
    }

    /**
     * The last path stored for this settings type if it is still a directory, else the loader's
     * default, else the first internal storage volume.
     */
    private File defaultPath() {
        String type = getType();
        String last = PathStorage.get(getContext()).getPath(type);
        if (last != null && new File(last).isDirectory())
            return new File(last);
        File file = loader.getDefaultPath();
        return file != null ? file : StorageHolder.getStorageVolumeByTypeAsFile(StorageHolder.Volume.INTERNAL_STORAGE, 0);
    }

    private String getType() {
        String type = settings != null ? settings.getType() : null;
        return type != null ? type : DEFAULT_TYPE;
    }

    /**
     * Home is where the loader starts the path, else the storage volume holding it, else the path
     * itself.
     */
    private void updateHome() {
        if (path == null)
            return;
        File start = loader != null ? loader.getPathStart(path) : null;
        StorageHolder.Volume volume = StorageHolder.isInitialised() ? StorageHolder.getStorageVolumeByFile(path, 0) : null;
        // Example: with no loader start and the path /vol/a/b inside the volume /vol, home becomes
        // /vol; a path outside every volume and outside the old home becomes its own home.
        if (start != null)
            home = start;
        else if (volume != null && FileTools.isInside(volume.getVolume(), path, true))
            home = volume.getVolume();
        else if (home == null || !FileTools.isInside(home, path, true))
            home = path;
    }

    private void applyHome() {
        if (pathAdapter == null)
            return;
        pathAdapter.resetPriorPath(false);
        pathAdapter.setShowFrom(home, false);
        // The controls' home text wins over the settings' one.
        String homeText = controls.loadHomeText(home);
        pathAdapter.setHomeText(homeText != null ? homeText : settings.getHomeText(), false);
    }

    // --- listing ---

    private ViewState readViewState() {
        try {
            ViewStateStorage storage = ViewStateStorage.init(getContext());
            // Falls back from the type's state to the default type's state to the config default;
            // any storage error gives the config default.
            return storage.get(getType(), storage.get(DEFAULT_TYPE, Config.defaultViewState));
        } catch (Exception e) {
            return Config.defaultViewState;
        }
    }

    private boolean showHidden() {
        return GlobalStorage.get().getBoolean("show_hidden", false);
    }

    private void setupFileList(ViewState state) {
        // Keeps the current items, so a layout change does not empty the list before the next
        // load.
        List<FileItem> items = fileAdapter != null ? fileAdapter.getList() : null;
        viewState = state;
        state.applyLayout(fileList);
        fileAdapter = state.getAdapter(getContext());
        if (items != null)
            fileAdapter.setList(items, false);
        fileAdapter.setFilter(filter, false);
        fileAdapter.setOnClickListener(this::onClickFile);
        fileAdapter.setOnSelectListener(new FileAdapter.OnSelectListener() {
            @Override
            public void onSelect(FileItem item, boolean animation, boolean onEvent) {
                // Selections are stored under the folder they were made in, so they outlive
                // navigation and are seen by other pages.
                SelectionHolder.get().add(path, item, false);
            }

            @Override
            public void onUnselect(FileItem item, boolean animation, boolean onEvent) {
                SelectionHolder.get().remove(path, item, false);
            }

            @Override
            public void onSelectionsChange(boolean animation) {
                SelectionHolder.get().update();
            }
        });
        fileList.setAdapter(fileAdapter);
    }

    /**
     * Cancels any running load, points the breadcrumb, tools and action button at the path, then
     * starts a load whose listener fills the adapter.
     */
    private void load(boolean force) {
        if (fileAdapter == null || path == null)
            return;
        try {
            // Best effort: a failure to fetch the permission does not stop the load.
            PermissionFetcher.fetchPermissionFor(getActivity(), path, false);
        } catch (Exception ignored) {}
        loader.cancelLoad();
        pathAdapter.load(path);
        interactionLoader.setCurrentPath(path);
        toolFilter.setCurrentPath(path);
        updateViews();

        // Sorting is per settings type; without a sort state the loader gets a null comparator.
        SortState sort = SortState.getByType(getContext(), getType());
        Comparator<File> sorter = sort != null ? sort.getComparator() : null;
        // FileItem is passed as a File elsewhere, so the File comparator applies to it directly.
        Comparator<FileItem> comparator = sorter != null ? sorter::compare : null;
        loader.setOnUpdateListener(new FileLoader.OnUpdateListener() {
            @Override
            public void onPathUpdated(File newPath) {
                // Takes the loader's form of the path only when it names the same file as the
                // current one.
                if (newPath != null && FileTools.compare(path, newPath))
                    path = newPath;
            }

            @Override
            public void onProgressUpdated(int progress) {
                if (getVisibility())
                    ExplorerActivity.setLoadingProgress(progress);
            }
        });
        // The path serves as both the list id and its value.
        String key = getPath();
        loading = true;
        loader.load(key, key, force ? 1031 : 1027, comparator, new ListLoader.OnLoadingListener<String, String, FileItem>() {
            @Override
            public void onListLoadingStarted(boolean started, int flags, String listID, String listValue) {
                // A load that did not start is handled like a failed one.
                if (!started)
                    onLoadFailed();
            }

            @Override
            public void onListLoading(String listID, String listValue, List<FileItem> list) {
                // Lists reported while loading already replace the shown items.
                showList(list);
            }

            @Override
            public void onListChanged(String listID, String listValue, List<FileItem> list) {
                if (fileAdapter != null)
                    fileAdapter.setList(list, true);
            }

            @Override
            public void onListLoaded(boolean success, int flags, int runID, String listID, String listValue, List<FileItem> list) {
                // Cleared first, so later scrolls save positions again.
                loading = false;
                if (getVisibility())
                    ExplorerActivity.setLoadingProgress(0);
                if (!success) {
                    onLoadFailed();
                    return;
                }
                showList(list);
                // Scrolls after showing, so the target already has an adapter position.
                scrollToTarget();
                // Saved only on success, so a folder that failed never becomes the remembered
                // path.
                saveState();
                showSingleSelectionTutorial(list);
                if (getVisibility() && !ExplorerActivity.isShowingAppView())
                    ExplorerActivity.switchToAppView();
            }
        });
    }

    private void showList(List<FileItem> list) {
        if (fileAdapter == null)
            return;
        // Selections are matched to the fresh items before the adapter gets them, so held
        // selections show as selected.
        SelectionHolder.get().syncSelections(path, list);
        fileAdapter.setList(list, false);
        fileAdapter.updateSelectionMode();
        fileAdapter.reload();
    }

    /**
     * A folder that is gone gives way to its nearest parent inside home, else to the startup path;
     * one that cannot be listed shows empty.
     */
    private void onLoadFailed() {
        // Example: /a/b/c and /a/b are gone and /a lies inside home, so the page moves to /a; with
        // /a outside home it goes to a different startup path, and a folder that exists but failed
        // to list shows empty.
        loading = false;
        if (path == null || fileAdapter == null)
            return;
        // Only a missing folder looks for a parent.
        File parent = path.exists() ? null : path.getParentFile();
        while (parent != null && !parent.exists())
            parent = parent.getParentFile();
        if (parent != null && FileTools.isInside(home, parent, true))
            setPath(parent, false);
        else if (!path.exists() && startupPath != null && !FileTools.compare(startupPath, path))
            setPath(startupPath, startupUpdateHome);
        else
            fileAdapter.setList(new ArrayList<>(), true);
    }

    private void saveState() {
        // Pages without a certain path remember nothing.
        if (!settings.hasCertainPath())
            return;
        StateStorage.get().put("last", getPath());
        PathStorage.get(getContext()).putPath(getType(), getPath());
    }

    private void savePosition() {
        // Grid layouts extend LinearLayoutManager, so only other layout types are skipped.
        if (fileAdapter == null || path == null || !(fileList.getLayoutManager() instanceof LinearLayoutManager))
            return;
        int pos = ((LinearLayoutManager) fileList.getLayoutManager()).findFirstVisibleItemPosition();
        FileItem first = fileAdapter.getAtAdapterPos(pos);
        // Stores the first visible item's path under the folder's path, so the item is found again
        // even if the order changes.
        if (first != null)
            PosStorage.get().put(getPath(), first.getAbsolutePath());
    }

    private void scrollToTarget() {
        // An explicit target wins over the stored position and is used up here.
        String target = scrollTarget != null ? scrollTarget : PosStorage.get().get(getPath());
        scrollTarget = null;
        if (target == null)
            return;
        for (FileItem item : fileAdapter.getList()) {
            // Absolute paths are compared ignoring case.
            if (target.equalsIgnoreCase(item.getAbsolutePath())) {
                int pos = fileAdapter.getAdapterItemPos(item);
                if (fileList.getLayoutManager() instanceof LinearLayoutManager)
                    ((LinearLayoutManager) fileList.getLayoutManager()).scrollToPositionWithOffset(Math.max(pos, 0), 0);
                return;
            }
        }
    }

    // --- taps ---

    /**
     * A folder is entered; a file goes to its modification, which may preview it, enter it (an
     * archive) or open it with another app.
     */
    private void onClickFile(FileItem item) {
        if (item.isDirectory()) {
            // A folder that cannot be entered is ignored.
            if (settings.isCanEnterFolder() && loader.canLoad(item.getPath()))
                setPath(item, false);
            return;
        }
        Runnable open = () -> new AppOpenFileDialog(getContext(), item, item.getMimeType()).show();
        Runnable enter = () -> {
            if (settings.canEnterFile() && loader.canLoad(item.getPath()))
                setPath(item, false);
            else
                open.run();
        };
        // A true result from handleFileOpening makes the page try to enter the file itself,
        // falling back to opening it.
        if (item.handleFileOpening(getContext(), open, enter))
            enter.run();
    }

    /**
     * At home the breadcrumb's home item runs the controls' home action or opens the storage
     * sheet; deeper it goes home.
     */
    private void onHome(View view, File file) {
        // Away from home, the home item navigates to its file.
        if (!FileTools.compare(path, home)) {
            setPath(file, false);
            return;
        }
        // The controls may take the tap; switching storage must also be allowed by the settings.
        if (controls.onHomeAction(view, this::updateViews) || !settings.canSwitchStorage())
            return;
        StorageSheetDialog sheet = new StorageSheetDialog();
        // A chosen volume must pass the area check before the page moves there with home rebased
        // on it.
        sheet.setOnSelectPathListener((volume, isPrivate) -> AreaHelper.get().check(getContext(), volume, new AreaHelper.AccessListener() {
            @Override
            public void onPass(boolean interact) {
                setPath(volume, true);
            }

            @Override
            public void onAbort() {}
        }));
        sheet.show(getChildFragmentManager(), "storage");
    }

    private void onAction() {
        Executable action = getAction();
        if (action != null) {
            // The pending action runs through the holder, which gets the path; any other action
            // gets a fresh Bundle.
            if (action == ActionHolder.get().getAction())
                ActionHolder.get().execute(path);
            else
                action.execute(path, new Bundle());
            return;
        }
        // Without an action the button creates a file; the listing then reloads with force and
        // scrolls to the new file.
        new CreateFileDialog(getContext(), path) {
            @Override
            public void onCreate(File created) {
                scrollTarget = created.getAbsolutePath();
                load(true);
            }
        }.show();
    }

    /**
     * The action of the folder: the controls' or the loader's own, else the pending paste where the
     * folder takes it.
     */
    private Executable getAction() {
        String dest = getPath();
        Executable action = controls.getActionFor(dest);
        if (action == null)
            action = loader.getActionFor(dest);
        ActionHolder holder = ActionHolder.get();
        // A pending action that modifies files is offered only in writable folders.
        if (action == null && holder.hasAction() && (!holder.willModify() || path.canWrite()))
            action = holder.getAction();
        return action;
    }

    private void updateViews() {
        if (actionButton == null)
            return;
        Executable action = getAction();
        Drawable image = action != null ? action.getImageDrawable() : null;
        // Example: no action, settings allow the button and the folder is writable, so the add
        // image shows; a read-only folder without an action hides the button.
        boolean create = action == null && settings.hasActionButton() && path != null && path.canWrite();
        if (create)
            image = ContextCompat.getDrawable(getContext(), R.mipmap.explorer_fragment_add);
        actionButton.setImageDrawable(image);
        actionButton.setVisibility(action != null || create ? View.VISIBLE : View.GONE);
        updateTitle();
    }

    private void updateTitle() {
        Context context = getContext();
        // Keys 1 and 2 of getDataType give the title and subtitle.
        setTitle(context != null ? (String) getDataType(context, 1) : null);
        setSubtitle(context != null ? (String) getDataType(context, 2) : null);
        callActivity(EventRegistry.EVENT_UPDATE);
    }

    // --- selection and tools ---

    private void setupTools(Context context) {
        bottomLayout = findViewById(R.id.explorer_fragment_bottom_layout);
        countView = findViewById(R.id.explorer_fragment_bottom_count);
        selectView = findViewById(R.id.explorer_fragment_bottom_select);
        // Toggles between selecting every item of this page's adapter and none.
        selectView.setOnClickListener(view -> {
            if (fileAdapter.isEverythingSelected())
                fileAdapter.unselectAll();
            else
                fileAdapter.selectAll();
        });
        findViewById(R.id.explorer_fragment_bottom_close).setOnClickListener(view -> clearSelection());

        // Tools act on the selection of all folders, not only the current one.
        interactionLoader = new InteractionLoader(context, path) {
            @Override
            public List<FileItem> getSelections() {
                return SelectionHolder.get().getAllSelections();
            }

            @Override
            public void onUnselect(List<FileItem> items) {
                // Clears the whole selection, whatever items are passed.
                clearSelection();
            }
        };
        interactionLoader.create(this);
        toolFilter = new ToolFilter() {
            @Override
            public List<FileItem> getSelections() {
                return SelectionHolder.get().getAllSelections();
            }
        };
        toolFilter.setCurrentPath(path);
        toolAdapter = new MenuAdapter(interactionLoader.getMenuItems());
        toolAdapter.setFilter(toolFilter);
        RecyclerView toolList = findViewById(R.id.explorer_fragment_bottom_list);
        toolList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        toolList.setAdapter(toolAdapter);
    }

    private void clearSelection() {
        // The holder is cleared first, then each live page's adapter, and one update at the end
        // notifies the listeners.
        SelectionHolder.get().unselectAll(false);
        for (ExplorerFragment page : PAGES)
            if (page.fileAdapter != null)
                page.fileAdapter.unselectAll();
        SelectionHolder.get().update();
    }

    private void updateSelection() {
        if (bottomLayout == null)
            return;
        int count = SelectionHolder.get().getAllSelections().size();
        // True only when the bar goes from hidden to shown, so the tutorial is offered as it
        // opens.
        boolean opens = count > 0 && bottomLayout.getVisibility() != View.VISIBLE;
        bottomLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (getVisibility())
            ExplorerActivity.showDots(count == 0);
        countView.setText(String.valueOf(count));
        // The select icon shows selected only when this page has a selected item and all its items
        // are selected.
        if (fileAdapter.isItemSelected() && fileAdapter.isEverythingSelected())
            selectView.select(false);
        else
            selectView.unselect(false);
        toolFilter.setCurrentPath(path);
        toolAdapter.reload();
        if (opens)
            OneShotPreDrawListener.add(bottomLayout, () -> showTutorial(Tutorial.SELECTIONS, getView()));
    }

    // --- tutorials ---

    /**
     * The single selection's tutorial over the first file of the listing, once its row is laid out.
     */
    private void showSingleSelectionTutorial(List<FileItem> list) {
        // Uses the first non-directory item only; a listing of folders alone shows no tutorial.
        for (FileItem item : list) {
            if (!item.isDirectory()) {
                OneShotPreDrawListener.add(fileList, () -> {
                    // The row may be off screen, so no view holder is found and the tutorial is
                    // skipped.
                    RecyclerView.ViewHolder row = fileList.findViewHolderForAdapterPosition(fileAdapter.getAdapterItemPos(item));
                    if (row != null)
                        showTutorial(Tutorial.SINGLE_SELECTION, row.itemView);
                });
                return;
            }
        }
    }

    /**
     * Shows the tutorial over the page the user sees, once, while tutorials are on in the settings.
     */
    private void showTutorial(Tutorial tutorial, View host) {
        if (getVisibility())
            Showcase.with(getContext(), tutorial, host).setProvider(new TapActivityShowcaseProvider(this)).show();
    }

    @Override
    public void onShow() {
        // All three callbacks refresh the bottom bar from the shared selection.
        updateSelection();
    }

    @Override
    public void onHide() {
        updateSelection();
    }

    @Override
    public void onUpdateMenuBar() {
        updateSelection();
    }

    // --- search ---

    @Override
    public void onInteract(View view) {
        // Ignored before the view exists.
        if (searchLayout == null)
            return;
        topLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean isSearching() {
        return searchLayout != null && searchLayout.getVisibility() == View.VISIBLE;
    }

    private void closeSearch() {
        searchLayout.setVisibility(View.GONE);
        // Cleared after hiding, so the watcher does not search for the empty text; stopSearch ends
        // the search.
        searchField.setText("");
        filter.stopSearch(true);
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    // --- calls from the activity ---

    @Override
    public boolean onBack() {
        // Returns false when the page handled back and true to leave it to the activity.
        if (isSearching()) {
            closeSearch();
            return false;
        }
        File parent = path != null ? path.getParentFile() : null;
        // Back goes up only inside home: a parent outside it, one the loader cannot load, no
        // backstack in the settings or no view all leave back to the activity.
        if (fileAdapter == null || !settings.hasBackstack() || parent == null || !FileTools.isInside(home, parent, true) || !loader.canLoad(parent.getPath()))
            return true;
        // The folder being left becomes the scroll target in its parent.
        scrollTarget = path.getAbsolutePath();
        setPath(parent, false);
        return false;
    }

    @Override
    public void onRefresh(boolean force) {
        load(force);
    }

    /**
     * Reads the view state, sort order and hidden-files setting again and reloads the listing.
     */
    @Override
    public void onCallUpdate() {
        if (fileAdapter == null)
            return;
        ViewState state = readViewState();
        // A different view state rebuilds the layout and adapter while keeping the items.
        if (state != viewState)
            setupFileList(state);
        filter.setShowHiddenFiles(showHidden());
        // Actions are invalidated before the reload, which recomputes the action button.
        controls.invalidateAction();
        loader.invalidateAction();
        load(false);
    }

    @Override
    public Object getDataType(Context context, int key) {
        // Keys: 1 title, 2 description, 3 image, 4 image colour; other keys, or a page without
        // settings or path, give null.
        if (settings == null || path == null)
            return null;
        switch (key) {
            case 1:
                // Title order: controls, then the fixed settings title unless it is dynamic, then
                // the storage name at home, then the folder name, and the home text when even that
                // is empty, as for the root folder.
                String title = controls != null ? controls.loadTitle(path) : null;
                if (title == null && !settings.isDynamicTitle())
                    title = settings.getTitle();
                if (title == null && FileTools.compare(path, home))
                    title = StorageLoadingHelper.getStorageName(context, path, false, 0);
                if (title == null || title.length() == 0)
                    title = path.getName();
                return title.length() > 0 ? title : settings.getHomeText();
            case 2:
                return settings.getDescription(context, path, 0);
            case 3:
                int id = settings.getImageId(context, path, 0);
                // A resource id wins over a bitmap and a drawable; 0 means none.
                if (id != 0)
                    return id;
                Object image = settings.getImageBitmap(context, path, 0);
                return image != null ? image : settings.getImageDrawable(context, path, 0);
            case 4:
                return settings.getImageColor(context, path, 0);
            default:
                return null;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible && getActivity() != null) {
            // Page dots show only while the selection bar is hidden.
            ExplorerActivity.showDots(bottomLayout == null || bottomLayout.getVisibility() != View.VISIBLE);
            updateViews();
        }
    }

    // --- menu ---

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ViewGroup actionView = (ViewGroup) menu.findItem(R.id.explorer_fragment_menu_close).getActionView();
        // Created once, then moved to each new menu's action view.
        if (closeLayout == null) {
            closeLayout = new CloseLayout(actionView);
            closeLayout.create();
        }
        closeLayout.detach();
        closeLayout.setParentView(actionView);
        closeLayout.attach();
        // Asks the activity to close this tab, passing the page.
        closeLayout.setOnClickListener(view -> callActivity(EventRegistry.EVENT_CLOSE_TAB, this));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.explorer_fragment_menu_refresh)
            load(true);
        else if (id == R.id.explorer_fragment_menu_search)
            onInteract(null);
        else if (id == R.id.explorer_fragment_menu_favorite)
            addFavorite();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void addFavorite() {
        // addFavorite reports whether the favorite is new, which picks the toast.
        boolean added = FavoritesStorage.init(getContext()).addFavorite(new FavoriteItem(path));
        Toast.makeText(getContext(), added ? R.string.explorer_fragment_favorite_added : R.string.explorer_fragment_favorite_exists, Toast.LENGTH_SHORT).show();
    }

    // --- explorer events ---

    /**
     * One event group serves every page: a refresh reaches each page showing one of the paths or
     * their folder, a scroll the page showing the path's folder.
     */
    private static synchronized void registerEvents() {
        // Needs a handler; without one, a later page tries again.
        if (eventsRegistered || EventRegistry.Explorer.HANDLER == null)
            return;
        eventsRegistered = true;
        EventRegistry.Explorer.HANDLER.addEvent(EventBuilder.builder()
                .buildEventGroup(EventRegistry.Explorer.CATEGORY)
                .addEvent(EventRegistry.Explorer.REFRESH).withEventListener((name, bundle) -> {
                    boolean handled = false;
                    for (ExplorerFragment page : PAGES)
                        handled |= page.onRefreshEvent(bundle);
                    return handled;
                }).done()
                .addEvent(EventRegistry.Explorer.SCROLL).withEventListener((name, bundle) -> {
                    boolean handled = false;
                    File target = FileTools.getFile(bundle.getString("path"));
                    for (ExplorerFragment page : PAGES) {
                        // Only pages showing the target's parent folder scroll.
                        if (page.path != null && target != null && FileTools.compare(page.path, target.getParentFile())) {
                            page.scrollTarget = target.getAbsolutePath();
                            page.scrollToTarget();
                            handled = true;
                        }
                    }
                    return handled;
                }).done()
                .done().build());
    }

    private boolean onRefreshEvent(Bundle bundle) {
        // With skipIfSearching, a page that is searching ignores the refresh and keeps its
        // results.
        if (path == null || fileAdapter == null || bundle.getBoolean("skipIfSearching") && isSearching())
            return false;
        String[] paths = bundle.getStringArray("paths");
        boolean subPaths = bundle.getBoolean("subPaths");
        File target = null;
        // No paths means every page reloads.
        boolean match = paths == null || paths.length == 0;
        for (int i = 0; paths != null && i < paths.length; i++) {
            File file = FileTools.getFile(paths[i]);
            if (file == null)
                continue;
            // Matches the shown folder itself, a direct child, or with subPaths anything inside
            // it; example: page /a with paths [/a/b/c] matches only with subPaths, while [/a/b]
            // matches and becomes the scroll target.
            if (FileTools.compare(path, file) || FileTools.compare(path, file.getParentFile()) || subPaths && FileTools.isInside(path, file, false)) {
                match = true;
                // Only a direct child can be scrolled to, and the first one found wins.
                if (target == null && FileTools.compare(path, file.getParentFile()))
                    target = file;
            }
        }
        if (!match)
            return false;
        if (bundle.getBoolean("scroll") && target != null)
            scrollTarget = target.getAbsolutePath();
        // The reload flag decides whether the load is forced.
        load(bundle.getBoolean("reload"));
        return true;
    }
}
