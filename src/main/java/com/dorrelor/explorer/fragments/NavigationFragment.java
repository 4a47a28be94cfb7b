/*
 * Builds a navigation page with three lists: storage volumes that open an explorer tab at the
 * volume's path, library entries shown as bubbles, and saved favourites shown as closable,
 * draggable chips that open a tab at their path. create wires the views and adapters, while
 * initStorages and initFavorites refill the shared storages and favorites lists in place, and
 * refresh, onResume and visibility changes call them again. A loading flag set by each rebuild and
 * cleared 300 ms later lets a non-forced refresh skip repeated work. Closing or reordering chips
 * writes back through FavoritesStorage, and updateLayout hides the favourites card when no chips
 * remain.
 */
package com.dorrelor.explorer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.BubbleAdapter;
import com.dorrelor.explorer.adapter.ChipAdapter;
import com.dorrelor.explorer.adapter.StorageAdapter;
import com.dorrelor.explorer.container.ChipItem;
import com.dorrelor.explorer.container.FavoriteItem;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.inflater.CloseLayout;
import com.dorrelor.explorer.interfaces.Describable;
import com.dorrelor.explorer.interfaces.Refreshable;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.states.LibraryState;
import com.dorrelor.explorer.storages.FavoritesStorage;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.utility.decoration.FitGridDecoration;
import com.zenvitec.SimpleFragment;
import com.zenvitec.adapter.SimpleItemTouchHelper;
import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class NavigationFragment extends SimpleFragment implements Refreshable, Describable {

    /**
     * Only the bottom inset becomes padding; updateInsets reads a side only when its flag is true,
     * so the other sides stay 0.
     */
    private static final boolean INSET_APPLY_TOP    = false;
    private static final boolean INSET_APPLY_BOTTOM = true;
    private static final boolean INSET_APPLY_LEFT   = false;
    private static final boolean INSET_APPLY_RIGHT  = false;

    /**
     * Supplies the page's default icon, icon colour and title; if ColorManager.getColor throws,
     * the colour falls back to 0.
     */
    private static final DefType.Fetcher DATA_FETCHER = new DefType.Fetcher() {
        @Override
        public int getImageId(Context context) {
            return R.mipmap.ic_home;
        }

        @Override
        public int getImageColor(Context context) {
            try {
                return ColorManager.getColor();
            } catch (Exception ignore) {}
            return 0;
        }

        @Override
        public int getTextId(Context context) {
            return R.string.page_navigation;
        }
    };

    @Override
    public DefType.Fetcher getDefDataTypeFetcher() {
        return DATA_FETCHER;
    }

    /**
     * Set by initStorages and initFavorites and cleared by a handler 300 ms later; while it is
     * true, refresh(false) skips rebuilding.
     */
    private boolean loading;

    private MenuItem closeItem;
    private CloseLayout closeLayout;

    private ConstraintLayout layout;

    private CardView storageCard;
    private RecyclerView storageList;
    private StorageAdapter storageListAdapter;

    private RecyclerView.LayoutManager storageListManager;
    private CardView libraryCard;
    private RecyclerView libraryList;
    private BubbleAdapter libraryAdapter;

    private RecyclerView.LayoutManager libraryListManager;

    /**
     * Last insets that were applied; the listener compares new insets with these to skip repeated
     * padding updates.
     */
    private WindowInsets insets;
    private CardView favoritesCard;
    private RecyclerView favoritesList;
    private ChipAdapter favoritesAdapter;

    private RecyclerView.LayoutManager favoritesListManager;

    /**
     * These list objects are handed to the adapters, and rebuilds clear and refill them rather
     * than replace them, so the adapters keep seeing the same lists.
     */
    private ArrayList<File> storages;
    private ArrayList<ChipItem> favorites;

    public NavigationFragment() {
        super(R.layout.navigation_fragment);

        overrideActivityDefaults = true;
    }

    @Override
    public void create(View v, Bundle savedInstanceState) {
        enableOptionsMenu(R.menu.navigation_menu);
        setTitle(getString(R.string.page_navigation));

        // When both lists already exist from an earlier create they are reused; on a first create
        // the adapters don't exist yet, so the rebuilds skip their adapter update.
        if(storages == null || favorites == null) {
            initStorages();
            initFavorites();
        }

        layout = findViewById(R.id.navigation_fragment_layout);

        storageCard = findViewById(R.id.navigation_fragment_storages_card);
        storageList = findViewById(R.id.navigation_fragment_storages_list);
        storageListManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        storageList.setLayoutManager(storageListManager);

        // Selecting a volume opens a new explorer tab whose path and startup path are the volume's
        // path; a volume that no longer exists is ignored.
        storageListAdapter = new StorageAdapter(storages, Config.NAVIGATION_STORAGE_FLAGS) {
            @Override
            public void onSelect(File volume) {
                try {
                    if (volume.exists()) {
                        ExplorerFragment fragment = new ExplorerFragment();
                        fragment.setPath(volume.getPath());
                        fragment.setStartupPath(volume.getPath());
                        NavigationFragment.this.callActivity(EventRegistry.EVENT_OPEN_TAB, null, fragment, NavigationFragment.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A hidden page starts with a multiplier of 0; onVisibilityChanged later switches it
        // between 0 and 1.
        if(!getVisibility()) {
            storageListAdapter.setProgressMultiplier(0f);
        }

        storageList.setAdapter(storageListAdapter);

        // The decorator is created only for its effect on the list and is not kept; a failure just
        // loses the bounce.
        try {
            new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(storageList));
        } catch (Exception e) {}

        libraryCard = findViewById(R.id.navigation_fragment_library_card);
        libraryList = findViewById(R.id.navigation_fragment_library_list);

        libraryListManager = ChipsLayoutManager.newBuilder(getActivity())
                .setChildGravity(Gravity.CENTER_VERTICAL)
                .setScrollingEnabled(true)
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        libraryList.setLayoutManager(libraryListManager);

        // One bubble per LibraryState value in declaration order; if building one throws, the
        // bubbles added before it are kept and the rest are dropped.
        ArrayList<SimpleMenuItem> libraryItems = new ArrayList<>();
        try {
            for(LibraryState state : LibraryState.values()) {
                libraryItems.add(state.getAsMenuItem(this));
            }
        } catch (Exception e) {}

        libraryAdapter = new BubbleAdapter(libraryItems);
        libraryList.setAdapter(libraryAdapter);

        try {
            new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(libraryList));
        } catch (Exception e) {}

        favoritesCard = findViewById(R.id.navigation_fragment_favorites_card);
        favoritesList = findViewById(R.id.navigation_fragment_favorites_list);
        // Favourites are laid out as a two-column grid.
        favoritesListManager = new GridLayoutManager(getActivity(), 2);
        favoritesList.setLayoutManager(favoritesListManager);

        try {
            // All decorations are removed before one FitGridDecoration is added, so the list
            // carries at most one even if it already had decorations.
            while (favoritesList.getItemDecorationCount() > 0) {
                favoritesList.removeItemDecorationAt(0);
            }
        } catch (Exception ignore) {}

        try {
            RecyclerView.ItemDecoration decoration = new FitGridDecoration(0);
            favoritesList.addItemDecoration(decoration);
        } catch (Exception ignore) {}

        // The adapter is created once and kept across create calls; later calls only attach it to
        // the newly found list view.
        if(favoritesAdapter == null) {
            favoritesAdapter = new ChipAdapter(favorites, 4, false, true) {
                @Override
                public void onClickChip(View v, ChipItem chip, int position) {
                    try {
                        // Only favourite chips with a non-null path open a tab; the path goes to
                        // setPath together with true.
                        if (chip != null && chip instanceof FavoriteItem.FavoriteChipItem) {
                            FavoriteItem.FavoriteChipItem fcip = (FavoriteItem.FavoriteChipItem) chip;
                            File file = fcip.getPath();
                            if (file != null) {
                                ExplorerFragment fragment = new ExplorerFragment();
                                fragment.setPath(file.getPath(), true);
                                NavigationFragment.this.callActivity(EventRegistry.EVENT_OPEN_TAB, null, fragment, NavigationFragment.this);
                            }
                        }
                    } catch (Exception e) {}
                }

                @Override
                public void onLongClickChip(View v, ChipItem chip, int position) {

                }

                @Override
                public void onCloseChip(View v, ChipItem chip, int position) {
                    // The favourite is removed by the chip's path: chip positions skip entries
                    // without a chip. The layout update always runs so the card hides when the
                    // last chip goes.
                    if(chip instanceof FavoriteItem.FavoriteChipItem) {
                        try {
                            FavoritesStorage.init(NavigationFragment.this.getActivity());
                            FavoritesStorage.get().removeFavorite(((FavoriteItem.FavoriteChipItem) chip).getPath());
                        } catch (Exception ignore) {}
                    }

                    NavigationFragment.this.updateLayout();
                }
            };
        }
        favoritesList.setAdapter(favoritesAdapter);

        // Long-press drag reorders chips, and each move swaps the matching entries in
        // FavoritesStorage; swiping is turned off below, so chips leave only through their close
        // action.
        SimpleItemTouchHelper touchHelper = new SimpleItemTouchHelper(favoritesList) {
            @Override
            protected boolean onMoveItem(RecyclerView.ViewHolder viewHolder, int from, int to) {
                try {
                    FavoritesStorage.init(NavigationFragment.this.getActivity());
                    ArrayList<FavoriteItem> items = FavoritesStorage.get().getFavorites();

                    // Drag positions index the chip list, which can be shorter than the stored
                    // list because items without a chip or with a duplicate chip are skipped, so
                    // the stored indexes are searched for. Example: stored [A, B with no chip, C]
                    // gives chips [A, C]; moving 0 to 1 finds stored 0 and 2 and swaps A and C.
                    int i = indexOfFavorite(items, favorites.get(from));
                    int j = indexOfFavorite(items, favorites.get(to));
                    // If either chip is not found, the stored list is written back unchanged.
                    if (i >= 0 && j >= 0) Tools.swap(items, i, j);

                    FavoritesStorage.get().setFavorites(items);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                NavigationFragment.this.updateLayout();

                return true;
            }
        };

        touchHelper.getSettings().setItemViewSwipeEnabled(false);
        touchHelper.getSettings().setLongPressDragEnabled(true);

        try {
            if(getVisibility()) {
                // On a visible page, the activity gets EVENT_UPDATE once the lists are set up.
                callActivity(EventRegistry.EVENT_UPDATE);
            }
        } catch (Exception e) {}
        // Padding is first applied from any insets kept from an earlier create, then a fresh inset
        // pass is requested.
        updateInsets();
        ViewCompat.requestApplyInsets(v);
        // The insets listener API needs API level 20; below it no insets are stored and the
        // padding stays 0.
        if(android.os.Build.VERSION.SDK_INT >= 20) {
            v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if(v == null || insets == null)
                        return null;

                    boolean flag = false;

                    // Insets equal to the ones last applied are consumed without touching the
                    // padding.
                    if(NavigationFragment.this.insets != null
                            && insets.equals(NavigationFragment.this.insets)) {
                        return insets.consumeSystemWindowInsets();
                    }

                    // On API 21 and up, insets already consumed are not stored and leave the
                    // padding as it is; the expression simply evaluates to true.
                    if (android.os.Build.VERSION.SDK_INT >= 21 && insets.isConsumed()) {
                        flag = (0 | 1) != 0;
                    }

                    if (!flag) {
                        NavigationFragment.this.insets = insets;
                        updateInsets();
                    }

                    // Apart from the null case, every path returns the insets with the
                    // system-window part consumed.
                    return insets.consumeSystemWindowInsets();
                }

            });
        }

        try {
            if(getVisibility()) {
                postStartApp();
            }
        } catch (Exception e) {}
    }

    /**
     * Each side's padding stays 0 unless the API level is at least 20, insets were stored and that
     * side's flag is set; with the current flags a bottom inset of 48 px gives padding left 0, top
     * 0, right 0, bottom 48.
     */
    private void updateInsets() {
        int paddingTop      = 0;
        int paddingBottom   = 0;
        int paddingLeft     = 0;
        int paddingRight    = 0;

        if(android.os.Build.VERSION.SDK_INT >= 20 && insets != null) {
            if (INSET_APPLY_TOP) paddingTop = insets.getSystemWindowInsetTop();
            if (INSET_APPLY_BOTTOM) paddingBottom = insets.getSystemWindowInsetBottom();
            if (INSET_APPLY_LEFT) paddingLeft = insets.getSystemWindowInsetLeft();
            if (INSET_APPLY_RIGHT) paddingRight = insets.getSystemWindowInsetRight();
        }

        try {
            if (layout != null)
                layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } catch (Exception ignore) {}
    }

    /**
     * Refills the volume list in place from StorageHolder using the navigation flags, skipping
     * null volumes; without an activity it returns early and leaves loading unchanged.
     */
    private void initStorages() {
        if(getActivity() == null) return;

        loading = true;

        if(storages == null) storages = new ArrayList<>();

        // The lock is the list itself and is held while clearing, refilling and notifying the
        // adapter.
        synchronized (storages) {
            storages.clear();
            try {
                // If iteration throws, the volumes added before the failure stay in the list.
                Iterator<StorageHolder.Volume> volumes = StorageHolder.getVolumeIterator(Config.NAVIGATION_STORAGE_FLAGS);
                while (volumes.hasNext()) {
                    StorageHolder.Volume volume = volumes.next();
                    if(volume == null) continue;
                    else storages.add(volume.getVolume());
                }
            } catch (Exception e) {}

            // An adapter that holds another list is pointed at this one; otherwise it is told that
            // the same list changed.
            if(storageListAdapter != null) {
                if(storageListAdapter.getList() != storages)
                    storageListAdapter.setList(storages);
                else
                    storageListAdapter.update();
            }
        }
        // new Handler() binds to the calling thread's looper, so this must run on a thread with a
        // looper, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
            }
        }, 300);
    }

    /**
     * Rebuilds the favourite chips from FavoritesStorage in stored order, skipping items whose
     * chip is null or equal to a chip already added; that is why chip positions can differ from
     * stored positions.
     */
    private void initFavorites() {
        if(getActivity() == null) return;

        loading = true;

        if(favorites == null) favorites = new ArrayList<>();

        synchronized (favorites) {
            favorites.clear();
            try {
                FavoritesStorage.init(getActivity());
                ArrayList<FavoriteItem> items = FavoritesStorage.get().getFavorites();

                for(FavoriteItem item : items) {
                    ChipItem chipItem = item.buildChip(getActivity());
                    if(chipItem != null && !favorites.contains(chipItem))
                        favorites.add(chipItem);
                }
            } catch (Exception e) {}

            if(favoritesAdapter != null) {
                if(favoritesAdapter.getList() != favorites)
                    favoritesAdapter.setList(favorites);
                else
                    favoritesAdapter.update();
            }
        }
        // Card visibility is refreshed after every rebuild, outside the lock.
        updateLayout();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
            }
        }, 300);
    }

    /**
     * Linear search that rebuilds each stored item's chip and compares it with equals; it returns
     * the first match, or -1 for a null chip or no match.
     */
    private int indexOfFavorite(ArrayList<FavoriteItem> items, ChipItem chip) {
        for (int i = 0; chip != null && i < items.size(); i++) {
            if (chip.equals(items.get(i).buildChip(getActivity()))) return i;
        }
        return -1;
    }

    /**
     * INVISIBLE keeps the empty card's space in the layout; before create has found the card, the
     * call throws and is ignored.
     */
    final void updateLayout() {
        try {
            boolean anyFavorites = favorites != null && favorites.size() > 0;
            favoritesCard.setVisibility(anyFavorites ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {}
    }

    /**
     * The activity's dots are shown only while this page is visible.
     */
    private void updateTools(boolean anim, boolean forced) {
        try {
            if (getVisibility()) {
                ExplorerActivity.showDots(anim, forced);
            }
        } catch (Exception ignore) {}
    }

    /**
     * One CloseLayout is created once and then moved to each new menu's close action view by
     * detach, setParentView and attach; clicking it closes this tab.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            closeItem = menu.findItem(R.id.navigation_menu_close);
            ViewGroup visibleView = (ViewGroup)closeItem.getActionView();
            if (closeLayout == null) {
                closeLayout = new CloseLayout(visibleView);
                closeLayout.create();
            }
            closeLayout.detach();
            closeLayout.setParentView(visibleView);
            closeLayout.attach();
            closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        closePage();
                    } catch (Exception ignore) {}
                }
            });
        } catch (Exception ignore) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A refresh from the menu is not forced, so it does nothing while loading is still set;
        // the item still goes on to the superclass.
        if(item.getItemId() == R.id.navigation_menu_refresh) {
            refresh();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both branches force a rebuild and differ only in the progress multiplier; becoming visible
     * also shows the dots and may switch to the app view.
     */
    @Override
    public void onVisibilityChanged(boolean v) {
        super.onVisibilityChanged(v);
        if(getActivity() == null) return;

        try {
            if (storageListAdapter != null) {
                if (v) {
                    storageListAdapter.setProgressMultiplier(1.0f);
                    refresh(true);
                } else {
                    storageListAdapter.setProgressMultiplier(0f);
                    refresh(true);
                }
            }
        } catch (Exception e) {}
        if(v) {
            updateTools(true, true);
        }
        if(v) {
            try {
                postStartApp();
            } catch (Exception ignore) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Each resume forces a full rebuild, whatever the loading flag says.
            refresh(true);
        } catch (Exception ignore) {}
    }

    @Override
    public void onRefresh(boolean force) {
        refresh(force);
    }

    private void refresh() {
        refresh(false);
    }

    /**
     * Rebuilds both lists unless loading is still set from a rebuild in the last 300 ms; force
     * ignores that. Example: refresh() 100 ms after initFavorites does nothing, refresh(true)
     * rebuilds both.
     */
    private void refresh(boolean force) {
        if(getActivity() == null) return;

        if(!loading || force) {
            initStorages();
            initFavorites();
        }
    }

    /**
     * Switches the activity to the app view after 300 ms unless it already shows it; the check
     * happens before the delay, not when the switch runs.
     */
    private void postStartApp() {
        try {
            if(ExplorerActivity.isShowingAppView()) {
                return;
            }
        } catch (Exception ignore) {}
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ExplorerActivity.switchToAppView();
                } catch (Exception ignore) {}
            }
        }, 300);
    }

    /**
     * Asks the activity to close the tab that holds this page; failures are ignored.
     */
    private void closePage() {
        try {
            callActivity(EventRegistry.EVENT_CLOSE_TAB, this);
        } catch (Exception e) {}
    }
}
