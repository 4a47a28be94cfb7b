/*
 * Shows file items as tiles in a RecyclerView, picking one of three tile layouts by size type and
 * switching each tile between a selected and an unselected ConstraintSet. onAttachedToRecyclerView
 * builds both sets once from a separate inflation of the layout. bindItemViewHolder records which
 * ConstraintLayout currently shows which FileItem in a shared map and prunes stale entries from
 * it. update then finds a layout by item path and applies the set that matches isChecked, with an
 * optional animation, while equip fills a tile's icon, detail image and title. The map is guarded
 * by synchronizing on itself and is cleared on detach and on reload.
 */
package com.dorrelor.explorer.adapter.file;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.interfaces.Reloadable;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.views.CustomImageView;
import com.dorrelor.utility.helper.AnimationHelper;
import com.dorrelor.utility.helper.ViewEditor;
import com.zenvitec.adapter.SimpleRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TileFileAdapter extends FileCustomizableAdapter {

    /**
     * Size types passed to the constructors; fetchId maps each one to a tile layout.
     */
    public static final int SMALL = 0;
    public static final int MEDIUM = 1;
    public static final int LARGE = 2;

    /**
     * Maps each bound tile layout to the item it currently shows. update(FileItem, boolean)
     * searches it by path, so bindItemViewHolder keeps at most one entry per path.
     */
    private Map<ConstraintLayout, FileItem> constraintLayouts;
    /**
     * Constraint sets for checked and unchecked tiles. Both stay null until
     * onAttachedToRecyclerView builds them, and they remain null if the layout root is not a
     * ConstraintLayout.
     */
    private ConstraintSet selected;
    private ConstraintSet unselected;

    private int sizeType;

    public TileFileAdapter() {
        sizeType = MEDIUM;
        init();
    }

    public TileFileAdapter(ArrayList<FileItem> list) {
        super(list);
        sizeType = MEDIUM;
        init();
    }

    public TileFileAdapter(int sizeType) {
        super();
        this.sizeType = sizeType;
        init();
    }

    public TileFileAdapter(ArrayList<FileItem> list, int sizeType) {
        super(list);
        this.sizeType = sizeType;
        init();
    }

    /**
     * Creates the layout map only when it is absent, so every constructor can call this.
     */
    private void init() {
        if (constraintLayouts == null)
            constraintLayouts = new HashMap<>();
    }

    @LayoutRes
    private int fetchId() {
        // Unknown size types fall through default to the medium layout; for example, sizeType 7
        // inflates tile_file_item_medium.
        switch (sizeType) {
            default:
            case MEDIUM:
                return R.layout.tile_file_item_medium;
            case SMALL:
                return R.layout.tile_file_item_small;
            case LARGE:
                return R.layout.tile_file_item_large;
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        try {
            // Built once per adapter from its own inflation, so no visible tile is touched. The
            // selected set captures the layout as it was inflated.
            if (selected == null || unselected == null) {
                ViewEditor temp = new ViewEditor(getContext(), fetchId());
                if (temp.isInstanceOfType(ConstraintLayout.class)) {
                    selected = new ConstraintSet();
                    selected.clone((ConstraintLayout)temp.getView());
                    View dot = temp.findViewById(R.id.file_item_dot);
                    ViewGroup.LayoutParams lParams = dot.getLayoutParams();
                    // Zeroing the dot's width and height before the second clone is the only
                    // change between the two clones, so switching sets changes only the dot's
                    // dimensions.
                    lParams.width = 0;
                    lParams.height = 0;
                    dot.setLayoutParams(lParams);
                    unselected = new ConstraintSet();
                    unselected.clone((ConstraintLayout) temp.getView());
                }
            }
        } catch (Exception ignored) { }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        try {
            // Layouts bound to the detached list no longer belong to this adapter, so the map is
            // emptied; update then finds nothing until tiles are bound again.
            synchronized (constraintLayouts) {
                constraintLayouts.clear();
            }
        } catch (Exception ignore) { }
    }

    @Override
    public synchronized void reload() {
        try {
            // The map is cleared before super.reload, so update cannot match entries recorded
            // before the reload.
            synchronized (constraintLayouts) {
                constraintLayouts.clear();
            }
        } catch (Exception ignore) { }
        super.reload();
    }

    @Override
    public View createItemViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return inflateLayout(viewGroup, fetchId());
    }

    @Override
    public void bindItemViewHolder(@NonNull SimpleRecyclerAdapter.ViewHolder viewHolder, FileItem fileItem, int i) {
        try {
            String path = null;
            try {
                if (fileItem != null)
                    path = fileItem.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Effectively final copy of the path, compared against each map entry below.
            String finalPath = path;
            try {
                synchronized (constraintLayouts) {
                    // An explicit iterator is used so that entries can be removed while the map is
                    // walked.
                    Iterator<Map.Entry<ConstraintLayout, FileItem>> i1 = constraintLayouts.entrySet().iterator();
                    while (i1.hasNext()) {
                        Map.Entry<ConstraintLayout, FileItem> f = i1.next();
                        if (f == null) continue;
                        ConstraintLayout iKey = f.getKey();
                        FileItem iVal = f.getValue();
                        String invalidPath = null;
                        try {
                            if (iVal != null)
                                invalidPath = iVal.getPath();
                        } catch (Exception ignored) {}
                        // Drop entries for the same path and entries without a layout or path
                        if (iKey == null || invalidPath == null || invalidPath.equals(finalPath)) {
                            i1.remove();
                            continue;
                        }
                        // Drop layouts that are no longer attached to the list
                        try {
                            RecyclerView recyclerView = getRecyclerView();
                            // getChildAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a
                            // layout that no longer belongs to a bound child. If there is no
                            // RecyclerView, the entry is kept.
                            if (recyclerView == null || recyclerView.getChildAdapterPosition(iKey) != -1) continue;
                            i1.remove();
                        } catch (Exception ignored) { }
                    }
                }
            } catch (Throwable ignored) {}
            // The recycled view's layout is then mapped to the new item. put replaces whatever
            // item the layout showed before, and a null item removes the entry so update cannot
            // find that layout.
            ConstraintLayout cLayout = (ConstraintLayout) viewHolder.findViewById(R.id.file_item_layout);
            synchronized (constraintLayouts) {
                if (fileItem != null)
                    constraintLayouts.put(cLayout, fileItem);
                else
                    constraintLayouts.remove(cLayout);
            }
            // Applies the item's current checked state without animation, so a bind only restores
            // the state.
            if (cLayout != null)
                update(cLayout, fileItem, false);
        } catch (Exception ignored) {}
    }

    /**
     * Finds the tile that shows an item with the same path and restyles it. An item with a null
     * path, or one that is not currently bound, leaves every tile unchanged.
     */
    @Override
    public void update(FileItem fileItem, boolean animate) {
        String path = null;
        try {
            if (fileItem != null)
                path = fileItem.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ConstraintLayout cLayout = null;
            if (constraintLayouts != null) {
                synchronized (constraintLayouts) {
                    for (Map.Entry<ConstraintLayout, FileItem> f : constraintLayouts.entrySet()) {
                        if (f == null) continue;
                        ConstraintLayout iKey = f.getKey();
                        FileItem iVal = f.getValue();
                        String invalidPath = null;
                        try {
                            if (iVal != null)
                                invalidPath = iVal.getPath();
                        } catch (Exception ignored) {}
                        if (invalidPath != null && invalidPath.equals(path)) {
                            cLayout = iKey;
                            break;
                        }
                    }
                }
                if (cLayout == null) return;
                update(cLayout, fileItem, animate);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Applies the selected set when the item is checked and the unselected set otherwise. When
     * animate is set, the tile then gets an overshoot animation with 250 as its duration argument.
     */
    private void update(ConstraintLayout cLayout, FileItem fileItem, boolean animate) {
        if (cLayout == null || fileItem == null) return;
        try {
            ConstraintSet constraints;
            if (fileItem.isChecked())
                constraints = selected;
            else
                constraints = unselected;

            constraints.applyTo(cLayout);
            if (animate) {
                AnimationHelper.animateOvershoot(cLayout, 250);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reapplies the state of every mapped tile, skipping entries with a null layout or a null
     * item.
     */
    private void updateAll(boolean animate) {
        try {
            synchronized (constraintLayouts) {
                for (Map.Entry<ConstraintLayout, FileItem> f : constraintLayouts.entrySet()) {
                    if (f == null) continue;
                    ConstraintLayout iKey = f.getKey();
                    FileItem iVal = f.getValue();
                    if (iKey == null || iVal == null) continue;
                    update(iKey, iVal, animate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a bound tile's views; items that are no longer in the adapter's list are ignored.
     */
    @Override
    public void equip(SimpleRecyclerAdapter.ViewHolder viewHolder, FileItem fileItem) {
        if (!getList().contains(fileItem)) return;
        // Stays false while the tile is being filled and becomes true afterwards, so the refresh
        // listener below does nothing during setup.
        AtomicBoolean loaded = new AtomicBoolean(false);

        try {
            ImageView fIcon = viewHolder.findViewById(R.id.file_item_image);
            ImageView fImageMore = viewHolder.findViewById(R.id.file_item_image_more);
            TextView fName = viewHolder.findViewById(R.id.file_item_title);

            try { //load item's icon (image or resource id) and other stuff item specific
                int defaultImage = fileItem.getImageId();
                if (fIcon != null) {
                    if (fIcon instanceof CustomImageView) {
                        CustomImageView imageView = (CustomImageView) fIcon;
                        imageView.setOnRefreshListener(new Reloadable<ImageView>() {
                            @Override
                            public void onReload(ImageView object) {
                                if (loaded.get()) {
                                    try {
                                        boolean result = loadItem(viewHolder, fileItem);
                                        // If loadItem succeeds, loaded becomes false and later
                                        // refreshes are ignored. If it fails, loaded stays true
                                        // and the next refresh tries again.
                                        loaded.compareAndSet(true, !result);
                                    } catch (Exception ignored) { }
                                }
                            }
                        });
                        imageView.setDefaultImageId(defaultImage);
                    }
                }
                // A loaded bitmap that has not been recycled takes precedence over the resource
                // image and is shown untinted.
                if (fileItem.hasImage() && !fileItem.getImage().isRecycled()) {
                    fIcon.setImageBitmap(fileItem.getImage());
                    ColorManager.clear(fIcon);
                    fIcon.clearColorFilter();
                }
                else {
                    fIcon.setImageResource(defaultImage);
                    // A resource icon is tinted by ColorManager when the item has no image id of
                    // its own or is colorable. Otherwise the tint and color filter are removed,
                    // since a recycled view may still carry them from a previous item.
                    if (!fileItem.hasImageId() || fileItem.isColorable())
                        ColorManager.apply(fIcon);
                    else {
                        ColorManager.clear(fIcon);
                        fIcon.clearColorFilter();
                    }
                }
            } catch (Exception ignored) { }

            try {
                // The detail image falls back from bitmap to resource id. With neither, it is
                // hidden and set to transparent so a recycled tile does not show the previous
                // item's image.
                if (fileItem.hasImageDetail() && !fileItem.getImageDetail().isRecycled()) {
                    fImageMore.setImageBitmap(fileItem.getImageDetail());
                    fImageMore.setVisibility(View.VISIBLE);
                }
                else if (fileItem.hasImageDetailId()) {
                    fImageMore.setImageResource(fileItem.getImageDetailId());
                    fImageMore.setVisibility(View.VISIBLE);
                }
                else {
                    fImageMore.setVisibility(View.GONE);
                    fImageMore.setImageResource(android.R.color.transparent);
                }
            } catch (Exception ignored) { }

            fName.setSingleLine(isSingleLine());
            String extra = fileItem.getDisplayName();
            // The display name takes precedence; the plain name is used when it is null.
            fName.setText(extra != null ? extra : fileItem.getName());
        } catch (Exception ignored) {}

        // Marks the tile as loaded even if filling failed, because every failure above is caught
        // and ignored.
        loaded.compareAndSet(false, true);
    }

    @Override
    protected void onUpdateStable() { }

    @Override
    public boolean isEqualTo(FileAdapter adapter) {
        // Two tile adapters count as equal when their size types match; any other adapter is
        // compared by the superclass.
        if (adapter != null && adapter instanceof TileFileAdapter) {
            TileFileAdapter temp = (TileFileAdapter) adapter;
            return sizeType == temp.sizeType;
        }
        return super.isEqualTo(adapter);
    }
}
