/*
 * Abstract list adapter for file items that adds click handling, checked-state selection and
 * per-row deferred loading on top of a filterable recycler adapter. Subclasses supply the row
 * view, binding, updating and equipping. bindView calls bindItemViewHolder, wires input handlers
 * that all route into handleClick and handleLongClick, and then either starts loadItem or equips
 * the row directly. Selection changes go through select and unselect, which set the item's checked
 * flag, call update, keep selectionMode in step and notify OnSelectListener. Bulk operations raise
 * alreadyHandled so the single-item calls skip their own onSelectionsChange, and then send one
 * change notification and one doAfterMultipleSelectionsChanged at the end.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.interfaces.AdapterSectionTitleProvider;
import com.dorrelor.general.interfaces.Selectable;
import com.dorrelor.utility.interfaces.Listener;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public abstract class FileAdapter extends SimpleRecyclerFilterAdapter<FileItem, Void> implements Selectable<Integer>, AdapterSectionTitleProvider{

    /**
     * Maps each view holder to the Listener of its most recent load, so rebinding a holder can
     * cancel a load started for the item it showed before. All access is guarded by synchronizing
     * on the map itself.
     */
    private final Map<SimpleRecyclerAdapter.ViewHolder, Listener> listenerMap;

    /**
     * True while a bulk select, unselect or toggle loop runs. select and unselect read it to hold
     * back their own onSelectionsChange, so the loop reports once at the end. It is reset after
     * the loop even if the loop throws, because the exception is caught first.
     */
    private boolean alreadyHandled;

    /**
     * Master switch for selection. When false, isSelectable rejects every item and bindView clears
     * the checked flag of each item it binds.
     */
    private boolean selectable;
    /**
     * Set when a check actually sticks in select, and cleared in unselect once no selectable item
     * is checked. While it is true, a plain click toggles an item instead of opening it.
     */
    private boolean selectionMode;
    /**
     * With canSelectFile also true, a click on a file always toggles it, even outside selection
     * mode; selectFolderOnClick does the same for folders.
     */
    private boolean selectFileOnClick;
    private boolean selectFolderOnClick;
    /**
     * Restrict which kind of item may be checked. With both false nothing is selectable; with one
     * false only the other kind is.
     */
    private boolean canSelectFile;
    private boolean canSelectFolder;
    /**
     * Optional. When set, it may install its own touch handling on each row in place of the plain
     * click and long-click listeners.
     */
    private OnEquipHelper onEquipHelper;
    private OnSelectListener onSelectListener;
    /**
     * Optional hook that may replace the animation flag of each selection operation and is told
     * when a bulk change has finished.
     */
    private OnAnimateListener onAnimateListener;
    private OnClickListener onClickListener;

    public FileAdapter() {
        init();
        listenerMap = new HashMap<>();
    }

    public FileAdapter(List<FileItem> list) {
        super(list);
        init();
        listenerMap = new HashMap<>();
    }

    /**
     * Defaults: both files and folders can be selected, but a click opens an item unless selection
     * mode is already active.
     */
    private void init(){
        canSelectFile = true;
        canSelectFolder = true;
        this.selectable = true;
        selectFileOnClick = false;
        selectFolderOnClick = false;
    }

    /**
     * Copies the selection settings, including selectionMode, onto another adapter, plus the
     * select, animate and click listeners when listeners is true; items is passed on to the base
     * class's applyTo. The equip helper and the load listeners are not copied. An exception stops
     * the copy partway and is swallowed, so the target may keep only some fields.
     */
    public void applyTo(FileAdapter adapter, boolean items, boolean listeners){
        if(adapter == null)
            return;
        try {
            super.applyTo(adapter, items);
            adapter.canSelectFile = canSelectFile;
            adapter.canSelectFolder = canSelectFolder;
            adapter.selectable = selectable;
            adapter.selectFileOnClick = selectFileOnClick;
            adapter.selectFolderOnClick = selectFolderOnClick;
            adapter.selectionMode = selectionMode;
            if(listeners){
                adapter.onSelectListener = onSelectListener;
                adapter.onAnimateListener = onAnimateListener;
                adapter.onClickListener = onClickListener;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Compares runtime classes only, not items or settings: two adapters of the same subclass
     * count as equal, and a null argument gives false.
     */
    public boolean isEqualTo(FileAdapter adapter){
        if(adapter != null){
            return getClass().equals(adapter.getClass());
        }
        return false;
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        // If the subclass throws while creating the row view, an empty wrap-content FrameLayout is
        // returned instead, or null when there is no context either.
        try {
            return createItemViewHolder(parent, viewType);
        } catch (Exception e) {
            try {
                if (getContext() != null) {
                    FrameLayout l = new FrameLayout(getContext());
                    FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    l.setLayoutParams(pp);

                    return l;
                }
            } catch (Exception ignored){}
            return null;
        }
    }

    /**
     * Order matters: subclass binding first, then clearing stale checks, then input handlers, then
     * content, which comes either from a deferred load or from an immediate equip.
     */
    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder viewHolder, final FileItem item, Void obj, int position) {
        bindItemViewHolder(viewHolder, item, position);

        // Clears checks left on items that the current settings no longer allow to be selected.
        if (!selectable || !isSelectable(item))
            item.setChecked(false);

        boolean touch = false;
        try {
            touch = setViewTouchListener(viewHolder.itemView, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Plain listeners are installed only when the equip helper is absent, declines, or throws.
        // Both paths end in handleClick and handleLongClick, so the selection rules are the same
        // either way.
        if(!touch) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(item);
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    handleLongClick(item);
                    // Returning true consumes the long press, so no click fires after it.
                    return true;
                }
            });
        }

        boolean loaded = false;
        try {
            loaded = loadItem(viewHolder, item);
        } catch (Exception ignored){}

        // False means no deferred load will equip the row, so it is equipped right away; otherwise
        // equip runs from the load callback.
        if(!loaded){
            try {
                equip(viewHolder, item);
            } catch (Exception ignored){}
        }
    }

    /**
     * Returns true only when the equip helper took over input handling for the row. The helper
     * gets runnables that route back into handleClick and handleLongClick. Gives false on null
     * arguments, when no helper is set, or when the helper throws.
     */
    public boolean setViewTouchListener(View view, final FileItem item){
        if(view == null || item == null)
            return false;

        if(onEquipHelper == null)
            return false;

        final Runnable clickRunnable = new Runnable() {
            @Override
            public void run() {
                handleClick(item);
            }
        };

        final Runnable longClickRunnable = new Runnable() {
            @Override
            public void run() {
                handleLongClick(item);
            }
        };

        try {
            return onEquipHelper.onEquipTouchListener(view, item, clickRunnable, longClickRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the item's load through FileItem.postLoad and arranges for equip to be handed to the
     * listener's runOnUiThread when the callback runs, unless the holder has been rebound or now
     * shows another item. Its return value tells bindView whether equipping is already taken care
     * of.
     */
    public boolean loadItem(final SimpleRecyclerAdapter.ViewHolder viewHolder, final FileItem item){
        if(listenerMap == null || viewHolder == null || item == null)
            return false;

        // Set by the callback once it has queued equip. It is combined with postLoad's result
        // below to form the return value.
        final AtomicBoolean loading = new AtomicBoolean(false);

        // Cancel a load still pending for this holder before starting a new one
        try{
            Listener listener;
            synchronized (listenerMap) {
                listener = listenerMap.remove(viewHolder);
                if (listener != null)
                    listener.cancel();
            }
        }catch (Exception ignore){}
        try{

            // A fresh Listener is registered for this holder before the load starts, so the next
            // bind of the same holder can cancel it. Cancelling calls item.cancelLoading.
            final Listener listener;
            listener = new Listener();
            synchronized (listenerMap) {
                listenerMap.put(viewHolder, listener);
            }
            listener.setCancelListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        item.cancelLoading(getContext());
                    } catch (Exception ignored) {}
                }
            });

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A cancelled listener means a later loadItem has rebound this holder, so the
                    // stale result is dropped.
                    if(listener.isCanceled())
                        return;

                    // Only equip if the holder still shows this item
                    boolean doEquip = true;
                    try {
                        // Example: the item sits at adapter position 5. If the holder reports 5 it
                        // is equipped; if it reports 8 it now shows another item and is skipped;
                        // if it reports -1 (no position yet) equip still runs. If either lookup
                        // throws, doEquip stays true.
                        int pos = getAdapterItemPos(item);
                        int viewPos = viewHolder.getAdapterPosition();
                        doEquip = viewPos < 0 || (pos >= 0 && pos == viewPos);
                    }catch (Exception ignore){}

                    if(doEquip) {
                        listener.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    equip(viewHolder, item);
                                } catch (Exception ignore) {

                                }
                            }
                        });
                        loading.set(true);
                    }
                }
            };

            // When postLoad returns true, the callback is also run at once here. Example: postLoad
            // returns true, so loading ends up true whether or not the callback queued equip.
            // postLoad returns false without having run the callback, so loading stays false and
            // bindView equips directly.
            boolean async = item.postLoad(this.getContext(), runnable);
            if(async){
                runnable.run();
            }
            loading.compareAndSet(false, async);
        }catch (Exception ignore){}
        // If registering or starting the load throws, loading keeps whatever value it had, which
        // is false unless the callback already ran, so bindView falls back to equipping directly.
        return loading.get();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Derives selectionMode from whether any selectable item is checked, instead of relying on the
     * flag kept by select and unselect. If the scan throws, the old value is kept.
     */
    public void updateSelectionMode(){
        try {
            selectionMode = isItemSelected();
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses between opening and toggling. A selectable file is always toggled when
     * selectFileOnClick and canSelectFile are both set; otherwise it is toggled only in selection
     * mode, else passed to onClickItem. Folders follow the same rule with the folder flags.
     * Example: a file with selectFileOnClick false while selectionMode is true is toggled.
     */
    public void handleClick(FileItem item) {
        if(item == null)
            return;
        try {
            boolean dir = item.isDirectory();

            if(selectable && isSelectable(item)) {

                if(!dir){
                    if(!selectFileOnClick || !canSelectFile) {
                        if(!selectionMode || !canSelectFile){
                            onClickItem(item);
                        }else{
                            toggle(item);
                        }
                    }else{
                        toggle(item);
                    }
                }else {
                    if(!selectFolderOnClick || !canSelectFolder) {
                        if(!selectionMode || !canSelectFolder){
                            onClickItem(item);
                        }else{
                            toggle(item);
                        }
                    }else{
                        toggle(item);
                    }
                }



            }
            else{
                // An item that cannot be selected is unchecked first, so no stale check survives,
                // and then opened.
                unselect(item);
                onClickItem(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A long press only adds a selection and never removes one. Since select turns on
     * selectionMode, later plain clicks toggle instead of open. On an item that cannot be
     * selected, a long press just clears any leftover check.
     */
    public void handleLongClick(FileItem item) {
        if(item == null)
            return;
        try {
            if(selectable && isSelectable(item)) {
                if(!item.isChecked())
                    select(item);
            }
            else{
                if(item.isChecked())
                    unselect(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The section label is the uppercased first character of the display name, or of the name when
     * the display name is null. Names starting with a digit, an empty or null name, a missing
     * item, or any exception all give '#'. Example: readme.txt gives R, and 42.txt gives #.
     */
    @Override
    public CharSequence getSectionText(int sectionPos) {

        try {
            FileItem item = getAtAdapterPos(sectionPos);
            if (item != null) {
                String word = item.getDisplayName();
                if(word == null){
                    word = item.getName();
                }
                if (word != null && word.length() > 0) {
                    Character c = word.charAt(0);
                    if (Character.isDigit(c))
                        c = '#';
                    String text = Character.toString(c);
                    if (text != null) {
                        return text.toUpperCase();
                    }
                }
            }
        }catch (Exception ignore){}
        return "#";
    }

    /**
     * Exceptions thrown by the click listener are swallowed, so a failing handler cannot break the
     * row's click handling.
     */
    public void onClickItem(FileItem item){
        try {
            if (onClickListener != null)
                onClickListener.onClick(item);
        }catch (Exception ignore){}
    }

    /**
     * Null or disabled selection gives false, and both kinds allowed gives true. Otherwise the
     * item must be a folder with canSelectFolder or a file with canSelectFile. Does not consult
     * item.isSelectable(); select and unselect check that separately. If isDirectory throws, the
     * item counts as selectable.
     */
    public boolean isSelectable(FileItem item){
        if(item == null)
            return false;
        try {
            if(!selectable)
                return false;
            if(!canSelectFile && !canSelectFolder)
                return false;

            if(selectable) {
                if (canSelectFile && canSelectFolder)
                    return true;
                if (canSelectFolder && item.isDirectory())
                    return true;
                else if (canSelectFile) {
                    return !item.isDirectory();
                } else
                    return false;
            }
            return false;
        }catch (Exception e){
            return true;
        }
    }

    public void setCanSelectFile(boolean canSelectFile) {
        this.canSelectFile = canSelectFile;
    }

    public void setCanSelectFolder(boolean canSelectFolder) {
        this.canSelectFolder = canSelectFolder;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        setSelectable(selectable, true);
    }

    /**
     * wasItemSelected is read before the flag changes, because isItemSelected reports nothing once
     * selectable is false. Turning selection off clears every check through unselectAll, which
     * notifies once; turning it back on restores nothing.
     */
    public void setSelectable(boolean selectable, boolean animation){
        boolean wasItemSelected = isItemSelected();
        this.selectable = selectable;
        if(!selectable && wasItemSelected){
            unselectAll(animation);
        }
    }

    public boolean isSelectFileOnClick() {
        return selectFileOnClick;
    }

    public void setSelectFileOnClick(boolean selectFileOnClick) {
        this.selectFileOnClick = selectFileOnClick;
    }

    public boolean isSelectFolderOnClick() {
        return selectFolderOnClick;
    }

    public void setSelectFolderOnClick(boolean selectFolderOnClick) {
        this.selectFolderOnClick = selectFolderOnClick;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * extra[0], when it is a Boolean, replaces the default animation flag of true. Selecting skips
     * items that are already checked or cannot be selected; unselecting applies to any checked
     * item, and an item already in the requested state is left alone.
     */
    @Override
    public void onSelect(boolean value, Integer pos, Object... extra) {
        boolean animation = true;
        if(extra != null && extra.length > 0 && extra[0] != null && extra[0] instanceof Boolean){
            animation = (boolean) extra[0];
        }
        FileItem item = getAtAdapterPos(pos);
        if(item != null) {
            if(value && !item.isChecked() && isSelectable(item))
                select(item, animation);
            else if(!value && item.isChecked())
                unselect(item, animation);
        }
    }

    /**
     * value is the inverse of the current check, so at most one branch fires. An unchecked
     * selectable item is selected, a checked item is unselected, and an unchecked item that cannot
     * be selected is left alone.
     */
    @Override
    public void onToggle(Integer pos, Object... extra) {
        boolean animation = true;
        if(extra != null && extra.length > 0 && extra[0] != null && extra[0] instanceof Boolean){
            animation = (boolean) extra[0];
        }
        FileItem item = getAtAdapterPos(pos);
        if(item != null) {
            Boolean value = !item.isChecked();
            if(value && !item.isChecked() && isSelectable(item))
                select(item, animation);
            else if(!value && item.isChecked())
                unselect(item, animation);
        }
    }

    public synchronized void toggleAll(){
        toggleAll(true);
    }

    /**
     * Flips every item, including ones that cannot be selected; for those, select checks and then
     * unchecks again, so they end up unchecked. An exception inside the loop ends it early, but
     * the flag reset and both notifications below still run.
     */
    public synchronized void toggleAll(boolean animation) {
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnToggleAll(animation);
        } catch (Exception ignore) {
        }
        // Suppresses the per-item onSelectionsChange in select and unselect; the single call after
        // the loop replaces them.
        alreadyHandled = true;
        try {
            for (FileItem i : getList()) {
                toggle(i, animation);
            }
        } catch (Exception ignored) {}

        alreadyHandled = false;

        try {
            onSelectionsChange(animation);
        } catch (Exception ignore) {
        }

        try{
            if(onAnimateListener != null){
                onAnimateListener.doAfterMultipleSelectionsChanged(animation);
            }
        }catch (Exception ignored){}
    }

    /**
     * Positions index into getList(). Entries outside 0..size-1 and null items are skipped, and a
     * repeated position toggles the same item twice. Example: with 5 items, positions {1, 1, 9}
     * leave item 1 as it was and ignore 9.
     */
    public synchronized void toggleSpecified(int[] positions, boolean animation) {
        if(positions == null)
            return;
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnToggleSpecified(animation, positions);
        } catch (Exception ignore) {
        }
        alreadyHandled = true;
        try {
            List<FileItem> list = getList();
            int size = list.size();
            for (int pos : positions) {
                if(!(pos >= 0 && pos < size))
                    continue;

                FileItem i = list.get(pos);
                if(i == null)
                    continue;

                toggle(i, animation);
            }
        } catch (Exception ignored) {}

        alreadyHandled = false;

        try {
            onSelectionsChange(animation);
        } catch (Exception ignore) {
        }

        try{
            if(onAnimateListener != null){
                onAnimateListener.doAfterMultipleSelectionsChanged(animation);
            }
        }catch (Exception ignored){}
    }

    public synchronized void selectAll(){
        selectAll(true);
    }

    /**
     * Calls select on each unchecked item. Items that cannot be selected are checked and
     * immediately unchecked again, so only selectable ones stay checked, and selectionMode turns
     * on if at least one does.
     */
    public synchronized void selectAll(boolean animation) {
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnSelectAll(animation);
        } catch (Exception ignore) {
        }
        alreadyHandled = true;
        try {
            for (FileItem i : getList()) {
                if (!i.isChecked())
                    select(i, animation);
            }
        } catch (Exception ignored) {}

        alreadyHandled = false;

        try {
            onSelectionsChange(animation);
        } catch (Exception ignore) {
        }

        try{
            if(onAnimateListener != null){
                onAnimateListener.doAfterMultipleSelectionsChanged(animation);
            }
        }catch (Exception ignored){}
    }

    /**
     * Unlike selectAll, this filters by isSelectable before calling select and skips items that
     * are already checked, so a repeated position selects an item only once.
     */
    public synchronized void selectSpecified(int[] positions, boolean animation) {
        if(positions == null)
            return;
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnSelectSpecified(animation, positions);
        } catch (Exception ignore) {
        }
        alreadyHandled = true;
        try {
            List<FileItem> list = getList();
            int size = list.size();
            for (int pos : positions) {
                if(!(pos >= 0 && pos < size))
                    continue;

                FileItem i = list.get(pos);
                if(i == null)
                    continue;

                if (!i.isChecked() && isSelectable(i))
                    select(i, animation);
            }
        } catch (Exception ignored) {}

        alreadyHandled = false;

        try {
            onSelectionsChange(animation);
        } catch (Exception ignore) {
        }

        try{
            if(onAnimateListener != null){
                onAnimateListener.doAfterMultipleSelectionsChanged(animation);
            }
        }catch (Exception ignored){}

    }

    public synchronized void unselectAll(){
        unselectAll(true);
    }

    /**
     * Clears each checked item. unselect recomputes selectionMode after each one, so it becomes
     * false once the last selectable check is gone.
     */
    public synchronized void unselectAll(boolean animation) {
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnUnselectAll(animation);
        } catch (Exception ignore) {
        }
        alreadyHandled = true;
        try {
            for (FileItem i : getList()) {
                if (i.isChecked())
                    unselect(i, animation);
            }
        } catch (Exception ignored) {}
        alreadyHandled = false;

        try {
            onSelectionsChange(animation);
        } catch (Exception ignore) {
        }
        try{
            if(onAnimateListener != null){
                onAnimateListener.doAfterMultipleSelectionsChanged(animation);
            }
        }catch (Exception ignored){}
    }

    /**
     * Out-of-range positions and null items are skipped. Only checked items are unselected, so a
     * repeated position has no further effect.
     */
    public synchronized void unselectSpecified(int[] positions, boolean animation) {
        if(positions == null)
            return;
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnUnselectSpecified(animation, positions);
        } catch (Exception ignore) {
        }
        alreadyHandled = true;
        try {
            List<FileItem> list = getList();
            int size = list.size();
            for (int pos : positions) {
                if(!(pos >= 0 && pos < size))
                    continue;

                FileItem i = list.get(pos);
                if(i == null)
                    continue;

                if (i.isChecked())
                    unselect(i, animation);
            }
        } catch (Exception ignored) {}
        alreadyHandled = false;

        try {
            onSelectionsChange(animation);
        } catch (Exception ignore) {
        }
        try{
            if(onAnimateListener != null){
                onAnimateListener.doAfterMultipleSelectionsChanged(animation);
            }
        }catch (Exception ignored){}
    }

    public synchronized void toggle(FileItem item){
        toggle(item, true);
    }

    /**
     * There is no null check, so a null item throws here. The bulk loops catch the exception, and
     * it ends their iteration.
     */
    public synchronized void toggle(FileItem i, boolean animation) {
        if (i.isChecked())
            unselect(i, animation);
        else
            select(i, animation);
    }

    public synchronized void select(FileItem i){
        select(i, true);
    }

    /**
     * first keeps the caller's flag, so onSelectListener receives both that flag and the value the
     * animate listener chose.
     */
    public synchronized void select(FileItem item, boolean animation) {
        boolean first = animation;
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnSelect(animation, item);
        } catch (Exception ignore) {
        }
        try {
            // The item is checked first and then unchecked again if the item itself or the
            // adapter's settings forbid it, so update sees the final state.
            if (!item.isChecked())
                item.setChecked(true);

            if (!item.isSelectable() || !isSelectable(item))
                item.setChecked(false);

            update(item, animation);

            // Selection mode turns on here only when the check actually stuck. The select listener
            // is still notified when it did not.
            if(item.isChecked())
                this.selectionMode = true;
        } catch (Exception ignore) {
        }
        try {
            if (onSelectListener != null)
                onSelectListener.onSelect(item, animation, first);
        } catch (Exception ignore) {
        }
        // Outside bulk operations, each selection reports onSelectionsChange right away.
        try {
            if(!alreadyHandled)
                onSelectionsChange(animation);
        } catch (Exception ignore) {
        }
    }

    public synchronized void unselect(FileItem item){
        unselect(item, true);
    }

    public synchronized void unselect(FileItem item, boolean animation) {
        boolean first = animation;
        try {
            if (onAnimateListener != null)
                animation = onAnimateListener.animateOnUnselect(animation, item);
        } catch (Exception ignore) {
        }
        try {
            if (item.isChecked())
                item.setChecked(false);

            if (!item.isSelectable() || !isSelectable(item))
                item.setChecked(false);

            update(item, animation);

            // selectionMode turns off once no selectable item remains checked. This costs a scan
            // of the whole list for every unselect.
            if(!isItemSelected())
                this.selectionMode = false;

        } catch (Exception ignore) {
        }
        try {
            if (onSelectListener != null)
                onSelectListener.onUnselect(item, animation, first);
        } catch (Exception ignore) {
        }
        try {
            if(!alreadyHandled)
                onSelectionsChange(animation);
        } catch (Exception ignore) {
        }
    }

    /**
     * Only checked items that are currently selectable count, so checks left on items excluded by
     * the settings are ignored. Returns false on an empty list, when selection is disabled, or
     * when the scan throws.
     */
    public synchronized boolean isItemSelected(){
        try {
            for (FileItem i : getList()) {
                if(i.isChecked() && selectable && isSelectable(i))
                    return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * True when no selectable item is unchecked, which includes an empty list and a list where
     * nothing is selectable. False if the scan throws.
     */
    public synchronized boolean isEverythingSelected(){
        try {
            boolean everyThingSelected = true;
            for (FileItem i : getList()) {
                if(!i.isChecked() && isSelectable(i))
                    everyThingSelected = false;
            }
            return everyThingSelected;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Example: three checked items, one of them a folder while canSelectFolder is false, give 2.
     * If the scan throws, the count so far is returned.
     */
    public synchronized int getSelectedItemCount(){
        int count = 0;
        try {
            for (FileItem i : getList()) {
                if (i.isChecked() && isSelectable(i))
                    count++;
            }
        } catch (Exception ignored) {}
        return count;
    }

    /**
     * Returns a new list in list order. The contains check keeps an item that appears twice in the
     * list from being added twice. If the scan throws, what was collected so far is returned.
     */
    public synchronized List<FileItem> getSelectedFiles() {
        List<FileItem> selected = new ArrayList<>();
        try {
            for (FileItem i : getList()) {
                if (i.isChecked() && !selected.contains(i) && isSelectable(i)) {
                    selected.add(i);
                }
            }
        } catch (Exception ignored) {}
        return selected;
    }

    /**
     * If this throws, createView substitutes a placeholder view.
     */
    protected abstract View createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Runs first in bindView, before stale checks are cleared and before handlers and loading are
     * set up.
     */
    protected abstract void bindItemViewHolder(SimpleRecyclerAdapter.ViewHolder viewHolder, FileItem item, int position);

    /**
     * Called by select and unselect after the checked flag has settled, with the animation flag
     * chosen by the animate listener.
     */
    protected abstract void update(FileItem item, boolean animation);

    /**
     * Fills the row. Called from bindView when no deferred load took over, or from the load
     * callback for a holder that still shows the item.
     */
    protected abstract void equip(SimpleRecyclerAdapter.ViewHolder viewHolder, FileItem item);

    /**
     * Also called directly by each bulk operation after its loop; exceptions from the listener are
     * swallowed.
     */
    public void onSelectionsChange(boolean animation) {
        try {
            if (onSelectListener != null)
                onSelectListener.onSelectionsChange(animation);
        } catch (Exception ignored) {

        }
    }

    public void setOnEquipHelper(OnEquipHelper onEquipHelper) {
        this.onEquipHelper = onEquipHelper;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setOnAnimateListener(OnAnimateListener onAnimateListener) {
        this.onAnimateListener = onAnimateListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Returns true when it installed its own input handling on the view; it must run the given
     * runnables to trigger click and long-click behaviour.
     */
    public interface OnEquipHelper{
        boolean onEquipTouchListener(View view, FileItem item, Runnable onClickRunnable, Runnable onLongClickRunnable);
    }

    /**
     * onEvent receives the animation flag the caller passed, while animation is the value the
     * animate listener may have replaced.
     */
    public interface OnSelectListener {
        void onSelect(FileItem item, boolean animation, boolean onEvent);
        void onUnselect(FileItem item, boolean animation, boolean onEvent);
        void onSelectionsChange(boolean animation);
    }

    /**
     * Each animateOn method returns the flag to use in place of the one passed in.
     * doAfterMultipleSelectionsChanged runs after a bulk operation's single onSelectionsChange.
     */
    public interface OnAnimateListener {
        boolean animateOnSelect(boolean animation, FileItem item);
        boolean animateOnUnselect(boolean animation, FileItem item);
        boolean animateOnSelectAll(boolean animation);
        boolean animateOnUnselectAll(boolean animation);
        boolean animateOnSelectSpecified(boolean animation, int[] positions);
        boolean animateOnUnselectSpecified(boolean animation, int[] positions);
        boolean animateOnToggleSpecified(boolean animation, int[] positions);
        boolean animateOnToggleAll(boolean animation);
        void doAfterMultipleSelectionsChanged(boolean animation);
    }

    /**
     * Receives the items whose click opens them rather than toggling their selection.
     */
    public interface OnClickListener {
        void onClick(FileItem item);
    }
}
