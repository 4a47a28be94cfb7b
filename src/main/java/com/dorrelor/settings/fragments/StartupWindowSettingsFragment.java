/*
 * Lets the user manage an ordered list of startup pages. `create` loads the list from
 * `StartupPageStorage`, hands it to a `StartupPageAdapter` in a `RecyclerView` and wires up the
 * add button. The list supports swipe-to-remove and long-press drag, and each row opens a popup
 * menu. Every change made through removal, reordering, "set as default" or the page editor ends in
 * `saveChanges`. That method writes at most once per `SAVE_INTERVAL` and folds requests arriving
 * in between into one delayed forced write. The home flag is kept on ready pages:
 * `hasDefaultPage`, `setAsDefault` and `setFirstPageAsDefault` move or clear it whenever pages
 * change.
 */
package com.dorrelor.settings.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.StartupPageAdapter;
import com.dorrelor.explorer.dialogs.MaterialPopup;
import com.dorrelor.explorer.dialogs.custom.PageEditorDialog;
import com.dorrelor.explorer.init.ExplorerPage;
import com.dorrelor.explorer.init.Page;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.storages.ext.StartupPageStorage;
import com.dorrelor.explorer.tools.ViewTools;
import com.dorrelor.utility.decoration.DividerItemDecoration;
import com.zenvitec.SimpleFragment;
import com.zenvitec.adapter.SimpleItemTouchHelper;
import com.zenvitec.adapter.SimpleSettings;
import com.zenvitec.container.SimpleFilter;
import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for the startup pages. All state lives in the fields below and is filled once by
 * `create`.
 */
public class StartupWindowSettingsFragment extends SimpleFragment {

    private RecyclerView startupWindowList;
    private RecyclerView.LayoutManager startupWindowListManager;
    private StartupPageAdapter startupWindowListAdapter;

    private FloatingActionButton addButton;

    /**
     * Divider insets in dp, converted to pixels in `create` and swapped for right-to-left layouts
     * so the wide inset stays on the start side.
     */
    private static final int START_DIVIDER_INSET_DP = 79;
    private static final int END_DIVIDER_INSET_DP = 8;

    /**
     * Minimum gap in milliseconds between two storage writes, and also the delay of the deferred
     * write.
     */
    private static final long SAVE_INTERVAL = 700;

    /**
     * Timeout in milliseconds passed to both the storage read in `create` and every storage write.
     */
    private static final long TIMEOUT = 5000;

    /**
     * The same list object is given to the adapter, and the callbacks below index it directly by
     * position.
     */
    private List<Page> pageList;
    private StartupPageStorage pageStorage = null;

    /**
     * A negative value means nothing has been written yet, so the first save request is written at
     * once.
     */
    private long lastSave = -1;
    /**
     * True while a deferred save is pending, so repeated requests within one interval post only
     * one delayed runnable.
     */
    private boolean saveRequested = false;
    /**
     * `new Handler()` binds to the looper of the thread that constructs the fragment, so deferred
     * saves run on that thread.
     */
    private Handler saveHandler = new Handler();

    /**
     * Placeholder shown instead of the list when it holds no pages.
     */
    private View emptyView;

    public StartupWindowSettingsFragment(){
        super(R.layout.preferences_startup_window_fragment);
        this.overrideActivityDefaults=true;
    }

    @Override
    public void create(View contentView, Bundle savedInstanceState) {
        setBackButtonEnabled(true);
        setTitle(getString(R.string.settings_startup_window_title));
        setSubtitle(getString(R.string.settings_startup_window_subtitle));

        try {
            pageStorage = StartupPageStorage.get(getActivity());
            if(pageStorage != null)
                pageList = pageStorage.getValue(TIMEOUT);
        } catch (Throwable t){
            t.printStackTrace();
        }
        // Falls back to an empty list when storage is missing, returns null or throws, so later
        // code can index the list without null checks.
        if(pageList == null)
            pageList = new ArrayList<>();

        emptyView = findViewById(R.id.preferences_startup_window_empty);
        try {
            // Hidden until `updateViews` at the end of `create` decides from the real item count.
            emptyView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }

        //recyclerView
        startupWindowList = findViewById(R.id.preferences_startup_window_list);
        startupWindowListManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        startupWindowList.setLayoutManager(startupWindowListManager);
        startupWindowListAdapter = new StartupPageAdapter(pageList) {
            @Override
            protected void onClick(View view, int pos) {
                try {
                    showItemMenu(view, pos);
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }
            @Override
            protected void onChanged(int adapterPos) {
                try {
                    saveChanges(false);
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }
            @Override
            protected void onRemoved(int pos) {
                try {
                    int listSize=pageList.size();
                    // Out-of-range positions yield null, and `remove` then only saves and
                    // refreshes the placeholder.
                    Page page=(pos >= 0 && pos < listSize ? pageList.get(pos) : null);
                    // Passing true skips `adapter.remove`, since this event comes from the adapter
                    // itself.
                    StartupWindowSettingsFragment.this.remove(page, true);
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }
        };
        // Null entries in the list are never shown as rows.
        startupWindowListAdapter.setFilter(new SimpleFilter<Page, Void>() {
            @Override
            public boolean filter(Page page) {
                return page != null;
            }
        });
        startupWindowList.setAdapter(startupWindowListAdapter);
        try{
            while (startupWindowList.getItemDecorationCount() > 0) startupWindowList.removeItemDecorationAt(0);
        } catch (Exception ignored) {}

        //drag&drop
        SimpleSettings startupWindowListSettings = new SimpleItemTouchHelper(startupWindowList, startupWindowListAdapter) {
            @Override
            protected void onRemoveItem(RecyclerView.ViewHolder holder, int pos, int direction) {
                try {
                    int listSize=pageList.size();
                    Page page=(pos >= 0 && pos < listSize ? pageList.get(pos) : null);

                    // As in the adapter callback, true means `remove` does not call
                    // `adapter.remove` again.
                    remove(page, true);
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }
            @Override
            protected boolean onMoveItem(RecyclerView.ViewHolder holder, int pos1, int pos2) {
                try {
                    // Each drag step requests a save; the throttling in `saveChanges` collapses a
                    // burst of moves into few writes.
                    saveChanges(false);
                } catch (Throwable t){
                    t.printStackTrace();
                }
                // Returning true accepts every move.
                return true;
            }
        }.getSettings();
        try {
            startupWindowListSettings.setItemViewSwipeEnabled(true);
            startupWindowListSettings.setDeleteItemOnSwipe(true);
            startupWindowListSettings.setLongPressDragEnabled(true);
            // Rows can be swiped only toward the start edge and dragged only vertically.
            startupWindowListSettings.setSwipeFlags(ItemTouchHelper.START);
            startupWindowListSettings.setDragFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        } catch (Exception ignored) {}

        //recyclerView decoration
        try{
            int leftDp=START_DIVIDER_INSET_DP;
            int rightDp=END_DIVIDER_INSET_DP;
            int left=Tools.dpToPx(leftDp);
            int right=Tools.dpToPx(rightDp);
            boolean rtl=ViewTools.isLayoutRtl(getActivity());

            // XOR swap of the two pixel values: with left=a and right=b, `left` becomes a^b,
            // `right` becomes (a^b)^b=a, and `left` becomes (a^b)^a=b.
            if(rtl) {
                left^=right;
                right=left^right;
                left^=right;
            }

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL);
            dividerItemDecoration.setShowForLast(true);
            dividerItemDecoration.setShowForLast(true);
            dividerItemDecoration.setVerticalInsets(left, right);
            startupWindowList.addItemDecoration(dividerItemDecoration);
        } catch (Exception ignored) {}

        addButton = findViewById(R.id.preferences_startup_window_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showAddPageDialog();
                } catch (Exception ignored) {}
            }
        });

        //tint floating action button
        try{
            // Tints the button and the adapter's home-icon and ready-indicator colour holders only
            // when a `ColorManager` instance exists; otherwise the layout defaults stay.
            if(ColorManager.get()!=null){
                ColorManager.apply(addButton.getBackground());
                int color=ColorManager.getColor();
                addButton.setBackgroundTintList(ColorStateList.valueOf(color));
                if(startupWindowListAdapter!=null){
                    startupWindowListAdapter.homeImageHolder.tint.color = color;
                    startupWindowListAdapter.readyColorHolder.color = color;
                }
            }
        } catch (Exception ignored){}

        try {
            updateViews();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the placeholder for zero items and hides it otherwise: a list of 0 pages gives
     * VISIBLE, a list of 3 gives GONE.
     */
    private void updateViews(){
        try {
            if(pageList!=null){
                int itemCount=pageList.size();
                //empty placeholder
                boolean showEmptyView=(itemCount<=0);
                emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saving needs both storage and a list; without storage, edits remain in memory only.
     */
    private synchronized boolean canSave(){
        return pageStorage!=null && pageList!=null;
    }

    private synchronized void saveChanges(boolean blockCurThread){
        saveChanges(blockCurThread, false);
    }
    /**
     * With `forceSave` or an elapsed interval, this records the time and writes immediately.
     * Otherwise it defers: with `lastSave`=1000 and a call at 1300, 1000+700 > 1300, so a runnable
     * is posted 700 ms later and `saveRequested` is set. A further call at 1500 posts nothing new.
     * When the runnable runs, it forces a write only if the request is still pending and
     * `lastSave` is still 1000.
     */
    private synchronized void saveChanges(boolean blockCurThread, boolean forceSave){
        try {
            final long curTime=System.currentTimeMillis();

            if(forceSave || lastSave<0 || lastSave+SAVE_INTERVAL<=curTime){
                lastSave=curTime;
                saveRequested=false;
            } else{
                if (!saveRequested){
                    Handler handler=saveHandler;
                    if(handler!=null) {
                        final long lastSaveFinal = lastSave;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If another immediate save changed `lastSave` in the meantime,
                                // the stale runnable does nothing, because that save already wrote
                                // the current list.
                                if (saveRequested && lastSaveFinal == lastSave){
                                    saveRequested=false;

                                    try {
                                        saveChanges(false, true);
                                    } catch (Throwable t){
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }, Math.max(SAVE_INTERVAL, 1));
                    }
                }
                // Set after posting, so only the first deferred request of an interval posts a
                // runnable.
                saveRequested=true;
                return;
            }
        } catch (Exception exc){
        }

        // Reached on the immediate path, and also when the throttling block throws.
        saveChangesNow(blockCurThread);
    }
    /**
     * Writes the whole list, blocking the caller only when `blockCurThread` is true.
     */
    private synchronized void saveChangesNow(boolean blockCurThread){
        if(!canSave())
            return;

        //save changes
        try {
            if(pageStorage!=null && pageList!=null)
                pageStorage.setValue(pageList, blockCurThread, TIMEOUT);
        } catch (Throwable t){
            // A failed write keeps the in-memory list and reloads the adapter.
            if(startupWindowListAdapter!=null)
                startupWindowListAdapter.reload();

            t.printStackTrace();
        }
    }

    /**
     * Returns true at the first home page that is ready, without examining later pages. On the way
     * it clears the home flag from every earlier page that is not ready.
     */
    private synchronized boolean hasDefaultPage() {
        //get default page
        try {
            if(pageList!=null) {
                for (int i = 0; i < pageList.size(); i++) {
                    Page page = pageList.get(i);
                    if (page != null && page.isHome()) {
                        if (page.isReady())
                            return true;
                        else
                            page.setHome(false);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gives the home flag to the first non-null ready page other than `exceptPage`. If no such
     * page exists, nothing changes. Other home flags are not cleared here, and the row is
     * refreshed only when `updateAdapter` is true.
     */
    private synchronized void setFirstPageAsDefault(Page exceptPage, boolean updateAdapter){
        if(pageList==null)
            return;

        try {
            //find the first ready page other than the excluded one
            Page defPage = null;
            int r, l=pageList.size();
            for (r = 0; defPage == null && r < l; r++) {
                Page page = pageList.get(r);
                if (page != null && page!=exceptPage && page.isReady())
                    defPage = page;
            }

            //set home depending on search result
            if (defPage != null) {
                defPage.setHome(true);
                if(updateAdapter && startupWindowListAdapter!=null){
                    int pos=startupWindowListAdapter.getAdapterItemPos(defPage);
                    if(pos>=0)
                        startupWindowListAdapter.notifyItemChanged(pos);
                }
            }
        } catch (Exception e){}
    }

    /**
     * Marks `page` as home if it is ready, then clears the flag from every other home page,
     * refreshing each affected row, and finally requests a save.
     */
    private synchronized void setAsDefault(Page page) {
        if(pageList==null)
            return;

        try {
            //keep page home
            if (page != null && page.isReady())
                page.setHome(true);

            //remove home state from other pages
            int r, l=pageList.size();
            for (r = 0; r < l; r++) {
                Page etPage = pageList.get(r);
                if (etPage != null && etPage.isHome()) {
                    try{
                        int pos=(startupWindowListAdapter!=null ? startupWindowListAdapter.getAdapterItemPos(etPage) : -1);
                        // The chosen page is only redrawn so its row reflects the new flag.
                        if(etPage == page) {
                            //make the page ui stay consistent
                            if(pos>=0 && startupWindowListAdapter!=null)
                                startupWindowListAdapter.notifyItemChanged(pos);
                        } else{
                            etPage.setHome(false);

                            if(pos>=0 && startupWindowListAdapter!=null)
                                startupWindowListAdapter.notifyItemChanged(pos);
                        }
                    } catch (Throwable t){
                        t.printStackTrace();

                        // Even when the adapter lookup fails, the flag on other pages is still
                        // cleared so the list keeps one chosen home.
                        if(etPage != page)
                            etPage.setHome(false);
                    }
                }
            }

            try{
                saveChanges(false);
            } catch (Exception e){}
        } catch (Exception e){}
    }

    /**
     * `removeFromAdapter` false means the menu path, which removes the row here; true means the
     * adapter or swipe helper already removed it. A removed home page hands its flag to the first
     * other ready page. Every call, even with a null page, ends with a save request and a
     * placeholder update.
     */
    private synchronized void remove(Page page, boolean removeFromAdapter) {
        try {
            if(page!=null){
                if(!removeFromAdapter && startupWindowListAdapter!=null)
                    startupWindowListAdapter.remove(page);

                if(page.isHome()) {
                    if (pageList != null) {
                        page.setHome(false);

                        //update display
                        try {
                            if(startupWindowListAdapter!=null){
                                int pos=startupWindowListAdapter.getAdapterItemPos(page);
                                if(pos>=0)
                                    startupWindowListAdapter.notifyItemChanged(pos);
                            }
                        } catch (Exception e){}

                        setFirstPageAsDefault(page, true);
                    }
                }
            }
            saveChanges(false);
            updateViews();
        } catch (Throwable t){
            t.printStackTrace();
        }
    }
    /**
     * Builds a popup for the row. "Set as default" appears only for ready pages that are not home;
     * "edit" and "remove" appear always. Without a view or list, and after any failure, this falls
     * back to opening the editor directly.
     */
    private synchronized void showItemMenu(View view, int position){
        if(view==null || pageList==null){
            try {
                showEditPageDialog(position);
            } catch (Throwable t){
                t.printStackTrace();
            }
            return;
        }

        try {
            int listSize=pageList.size();
            if(position>=0 && position<listSize){
                Page page=pageList.get(position);
                if(page==null) return;

                List<SimpleMenuItem> itemList=new ArrayList<>();

                //'set as default' option
                if(page.isReady() && !page.isHome()) {
                    SimpleMenuItem setAsDefaultOption = new SimpleMenuItem(getString(R.string.option_startup_page_set_as_default), R.mipmap.ic_default_item);
                    setAsDefaultOption.setOnClickListener(()->{
                        try {
                            setAsDefault(page);
                        } catch (Throwable t){
                            t.printStackTrace();
                        }
                    });
                    itemList.add(setAsDefaultOption);
                }

                //'edit' option
                SimpleMenuItem editOption=new SimpleMenuItem(getString(R.string.option_startup_page_edit), R.mipmap.ic_edit_item);
                editOption.setOnClickListener(()->{
                    try {
                        showEditPageDialog(position);
                    } catch (Throwable t){
                        t.printStackTrace();
                    }
                });
                itemList.add(editOption);

                //'remove' option
                SimpleMenuItem removeOption=new SimpleMenuItem(getString(R.string.option_startup_page_remove), R.mipmap.ic_remove_item);
                removeOption.setOnClickListener(()->{
                    remove(page, false);
                });
                itemList.add(removeOption);

                MaterialPopup popup = new MaterialPopup(view, itemList);
                popup.setImageColorFilterEnabled(true);
                // Popup height is 70 dp per option, so three options give 210 dp before conversion
                // to pixels.
                popup.setHeight(Tools.dpToPx(itemList.size() *70));
                popup.setImageMargins(0);
                popup.setLayoutImageSize(Tools.dpToPx(45));
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popup.reload();

                popup.showAsDropDown(view, 0, 0);
            }
        } catch (Throwable t){
            t.printStackTrace();

            try {
                showEditPageDialog(position);
            } catch (Throwable t2){
                t2.printStackTrace();
            }
        }
    }

    /**
     * Edits a fresh `Page`. On a result, a ready page becomes home when no ready home exists yet,
     * and it is then added to the adapter and saved. Aborting adds nothing.
     */
    private synchronized void showAddPageDialog(){
        if(startupWindowListAdapter==null)
            return;

        try {
            showPageEditor(new Page(), (page)->{
                if(page==null)
                    return;
                if(page.isReady() && !hasDefaultPage())
                    page.setHome(true);
                startupWindowListAdapter.add(page);
                saveChanges(false);
                updateViews();
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The existing `Page` object is edited in place through `showPageEditor`. A page that is no
     * longer ready loses its home flag, which passes to the first other ready page if none
     * remains. A ready page takes the flag only when no ready home exists.
     */
    private synchronized void showEditPageDialog(int pos){
        if(pageList==null)
            return;

        try {
            int listSize=pageList.size();
            if(pos>=0 && pos<listSize) {
                Page oldPage = pageList.get(pos);
                if(oldPage==null) return;

                showPageEditor(oldPage, (page)->{
                    if(page==null)
                        return;
                    if(!page.isReady()) {
                        page.setHome(false);
                        if(!hasDefaultPage())
                            setFirstPageAsDefault(page, false);
                    } else if(!hasDefaultPage())
                        page.setHome(true);
                    saveChanges(false);
                    if(startupWindowListAdapter!=null)
                        startupWindowListAdapter.reload();
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the editor seeded with the holder's current values and writes the result back into
     * that same holder before calling the listener. The `executed` flag lets only the first of
     * `onResult` and `onAbort` reach the listener, so each dialog applies at most once. Null
     * arguments throw before any dialog is shown.
     */
    private void showPageEditor(Page pageHolder, PageListener pageListener) {
        if(pageHolder==null) throw new NullPointerException("No page holder attached");
        if(pageListener==null) throw new NullPointerException("No page listener attached");

        try {
            PageEditorDialog editor=new PageEditorDialog(getActivity(), pageHolder.getPage(), pageHolder.getPageData());
            editor.setCancelable(true);
            editor.withListener(new PageEditorDialog.Listener() {
                private boolean executed=false;
                @Override
                public void onResult(ExplorerPage page, String path, boolean autoReturn) {
                    if(executed)
                        return;
                    executed=true;

                    try {
                        pageHolder.setPage(page, path, autoReturn);
                        pageListener.onSet(pageHolder);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onAbort() {
                    if(executed)
                        return;
                    executed=true;

                    try {
                        pageListener.onAbort(pageHolder);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            editor.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Result callback of `showPageEditor`. `onAbort` defaults to doing nothing, so callers only
     * need to handle `onSet`.
     */
    private interface PageListener {

        void onSet(Page pageHolder);
        default void onAbort(Page pageHolder){}

    }

}
