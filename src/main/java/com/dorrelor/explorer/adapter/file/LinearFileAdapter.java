/*
 * Shows file items as list rows in one of three layout sizes and restyles rows for checked,
 * unchecked and stable states without rebinding them. When attached to a RecyclerView it builds
 * three ConstraintSets from the chosen layout. Binding records which row layout shows which
 * FileItem in a shared map, locked on the map itself. update finds a row by item path and applies
 * the matching set, and updateAll restyles every recorded row when the stable flag changes. equip
 * fills the row's image, detail icon, title, description and date, and installs a touch helper on
 * the image.
 */
package com.dorrelor.explorer.adapter.file;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.helper.ShowcaseTouchHelper;
import com.dorrelor.explorer.interfaces.Reloadable;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.views.CustomImageView;
import com.dorrelor.utility.helper.AnimationHelper;
import com.zenvitec.adapter.SimpleRecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LinearFileAdapter extends FileCustomizableAdapter {

// Adapter Size Identifier
    public static final int SMALL = 0;
    public static final int MEDIUM = 1;
    public static final int LARGE = 2;

    /**
     * Any value other than SMALL or LARGE is treated as MEDIUM when the layout is chosen.
     */
    private int sizeType = LARGE;

    private boolean showDetails = true;

    /**
     * Maps each bound row's root layout to the item it currently shows. It is the only way update
     * can reach a row by path. It is emptied on detach and on reload, and pruned on every bind,
     * always while holding the map's own lock.
     */
    private Map<ConstraintLayout, FileItem> constraintLayouts;
    /**
     * Built in onAttachedToRecyclerView; selected is the layout as inflated, the other two are
     * derived from it.
     */
    private ConstraintSet selected;
    private ConstraintSet unselected;
    private ConstraintSet unselectedStable;

// Init
    public LinearFileAdapter() {
        super();
        init();
    }
    public LinearFileAdapter(ArrayList<FileItem> fileItems) {
        super(fileItems);
        init();
    }
    public LinearFileAdapter(int sizeType) {
        super();
        this.sizeType = sizeType;
        init();
    }
    public LinearFileAdapter(ArrayList<FileItem> fileItems, int sizeType) {
        super(fileItems);
        this.sizeType = sizeType;
        init();
    }
    public LinearFileAdapter(int sizeType, boolean showDetails) {
        super();
        this.sizeType = sizeType;
        this.showDetails = showDetails;
        init();
    }
    public LinearFileAdapter(ArrayList<FileItem> fileItems, int sizeType, boolean showDetails) {
        super(fileItems);
        this.sizeType = sizeType;
        this.showDetails = showDetails;
        init();
    }
    /**
     * Every constructor calls this after setting its fields; the map is created only if it does
     * not exist yet.
     */
    private void init() {
        if(constraintLayouts == null)
            constraintLayouts = new HashMap<>();
    }

// Overriding Adapter
    private int fetchId() {
        switch (sizeType) {
            case SMALL:
                return R.layout.linear_file_item_small;
            case LARGE:
                return R.layout.linear_file_item_large;
            case MEDIUM:
            default:
                return R.layout.linear_file_item_medium;
        }
    }
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        try {
            // The sets are built once and reused on later attaches; if building throws, they stay
            // null, and update's own catch then skips the styling.
            if(selected == null || unselected == null || unselectedStable == null) {
                selected = new ConstraintSet();
                selected.clone(getContext(), fetchId());

                unselectedStable = new ConstraintSet();
                // Order matters: each set clones the previous one, so unselectedStable collapses
                // only the dot guideline to 0, while unselected collapses both the dot guideline
                // and the item guideline.
                unselectedStable.clone(selected);
                unselectedStable.setGuidelineBegin(R.id.file_item_dot_guideline, 0);

                unselected = new ConstraintSet();
                unselected.clone(unselectedStable);
                unselected.setGuidelineBegin(R.id.file_item_guideline, 0);
            }
        } catch (Exception ignore) {

        }
    }
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        try {
            // The recorded layouts belong to the RecyclerView being detached, so their entries are
            // dropped.
            synchronized (constraintLayouts) {
                constraintLayouts.clear();
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    public synchronized void reload() {
        try {
            // Emptied before the superclass reloads; entries come back only when rows are bound
            // again.
            synchronized (constraintLayouts) {
                constraintLayouts.clear();
            }
        } catch (Exception ignore) {

        }
        super.reload();
    }

    @Override
    public View createItemViewHolder(ViewGroup parent, int viewType) {
        return inflateLayout(parent, fetchId());
    }
    @Override
    public void bindItemViewHolder(final SimpleRecyclerAdapter.ViewHolder viewHolder, final FileItem fileItem, int position) {
        // Path of the item about to be bound; an entry with this same path elsewhere is dropped
        // below so one path maps to one row.
        String path;
        try {
            path = fileItem != null ? fileItem.getPath() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            path = null;
        }
        // Removing old entities
        try {
            synchronized (constraintLayouts) {
                // Removes entries with a null layout, a null or failing path, or the same path as
                // the new item, which is re-added for this row. It also removes entries whose
                // layout is no longer an attached child. For example, if "/a" moves from row X to
                // row Y, the X entry is removed, so a later update for "/a" styles only Y.
                Iterator<Map.Entry<ConstraintLayout, FileItem>> iterator = constraintLayouts.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<ConstraintLayout, FileItem> entry = iterator.next();
                    if(entry == null)
                        continue;

                    ConstraintLayout layout = entry.getKey();
                    FileItem item = entry.getValue();
                    String itemPath;
                    try {
                        itemPath = item != null ? item.getPath() : null;
                    } catch (Exception ex) {
                        itemPath = null;
                    }
                    if(layout == null || itemPath == null || itemPath.equals(path)) {
                        iterator.remove();
                        continue;
                    }

                    try {
                        RecyclerView recyclerView = getRecyclerView();
                        if(recyclerView != null) {
                            int pos = recyclerView.getChildAdapterPosition(layout);
                            // NO_POSITION means the recorded layout is not currently a child of
                            // the RecyclerView, so its entry no longer points at a visible row.
                            if(pos == RecyclerView.NO_POSITION)
                                iterator.remove();
                        }
                    } catch (Exception ignore) {

                    }

                }
            }
        } catch (Throwable ignore) {

        }
        try {
            // A recycled row replaces its previous item; binding a null item removes the row's
            // entry so it is not restyled for an item it no longer shows.
            ConstraintLayout layout = (ConstraintLayout) viewHolder.findViewById(R.id.file_item_layout);
            synchronized (constraintLayouts) {
                if(fileItem != null)
                    constraintLayouts.put(layout, fileItem);
                else
                    constraintLayouts.remove(layout);
            }

            // The initial styling of a freshly bound row is not animated.
            if(layout != null)
                update(layout, fileItem, false);
        } catch (Exception ignore) {

        }
    }
    @Override
    public void update(@Nullable FileItem fileItem, boolean animated) {
        String path;
        try {
            path = fileItem != null ? fileItem.getPath() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            path = null;
        }
        if(constraintLayouts == null)
            return;
        ConstraintLayout layout = null;
        try {
            synchronized (constraintLayouts) {
                for (Map.Entry<ConstraintLayout, FileItem> entry : constraintLayouts.entrySet()) {
                    if(entry == null)
                        continue;

                    ConstraintLayout l = entry.getKey();
                    FileItem item = entry.getValue();
                    String itemPath;
                    try {
                        itemPath = item != null ? item.getPath() : null;
                    } catch (Exception ex) {
                        itemPath = null;
                    }
                    if(itemPath != null && itemPath.equals(path)) {
                        layout = l;
                        break;
                    }
                }
            }
            if(layout == null)
                return;

            update(layout, fileItem, animated);
        } catch (Exception ignore) {

        }
    }

    /**
     * Chooses the set from the state: checked uses selected, unchecked and not stable uses
     * unselected, and unchecked and stable uses unselectedStable. Exceptions, for example from
     * sets that were never built, are ignored.
     */
    private void update(@Nullable ConstraintLayout layout, @Nullable FileItem fileItem, boolean animated) {
        if(layout == null || fileItem == null)
            return;
        try {

            if(fileItem.isChecked()) {
                selected.applyTo(layout);
            } else {
                if(!isStable()) {
                    unselected.applyTo(layout);
                } else {
                    unselectedStable.applyTo(layout);
                }
            }

            // 250 is passed to the overshoot animation helper only when animation is requested.
            if(animated)
                AnimationHelper.animateOvershoot(layout, 250);


        } catch (Exception ignore) {

        }
    }
    /**
     * Restyles every recorded row under the map lock, skipping entries with a null layout or item.
     */
    private void updateAll(boolean animate) {
        try {
            synchronized (constraintLayouts) {
                for (Map.Entry<ConstraintLayout, FileItem> entry : constraintLayouts.entrySet()) {
                    if(entry == null)
                        continue;

                    ConstraintLayout layout = entry.getKey();
                    FileItem fileItem = entry.getValue();
                    if(layout == null || fileItem == null)
                        continue;

                    update(layout, fileItem, animate);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onUpdateStable() {
        updateAll(true);
    }

    @Override
    public void equip(final SimpleRecyclerAdapter.ViewHolder viewHolder, final FileItem fileItem) {
        // Items no longer in the adapter's list are not drawn.
        if(!getList().contains(fileItem))
            return;

        // Stays false while equip runs and is set true at the end, so the image view's refresh
        // callback does nothing until the row is filled. If a later reload reports an error,
        // compareAndSet sets it back to false, and further refreshes are ignored.
        final AtomicBoolean loaded = new AtomicBoolean(false);

        final ImageView imageView;
        ImageView imageMoreView;
        TextView title;
        TextView info;
        TextView infoMore;

        try {
            imageView = (ImageView) viewHolder.findViewById(R.id.file_item_image);
            imageMoreView = (ImageView) viewHolder.findViewById(R.id.file_item_image_more);
            title = (TextView) viewHolder.findViewById(R.id.file_item_title);
            info = (TextView) viewHolder.findViewById(R.id.file_item_info);
            infoMore = (TextView) viewHolder.findViewById(R.id.file_item_info_more);
        } catch (Exception ex) {
            loaded.set(true);
            return;
        }

        // Load Image
        try {
            final int imageId = fileItem.getImageId();

            if(imageView != null) {
                if(imageView instanceof CustomImageView) {
                    CustomImageView cImageView = (CustomImageView) imageView;

                    cImageView.setOnRefreshListener(new Reloadable<ImageView>() {
                        @Override
                        public void onReload(ImageView view) {
                            if(loaded.get()) {
                                try {
                                    boolean error = loadItem(viewHolder, fileItem);
                                    loaded.compareAndSet(true, !error);
                                } catch (Exception ignore) {

                                }
                            }
                        }
                    });
                    cImageView.setDefaultImageId(imageId);
                }

                // An unrecycled bitmap wins and is shown untinted. Otherwise the resource id is
                // shown, left untinted only if the item has its own image id and is not colorable,
                // and tinted by ColorManager in every other case.
                if(fileItem.hasImage() && !fileItem.getImage().isRecycled()) {
                    imageView.setImageBitmap(fileItem.getImage());
                    ColorManager.clear(imageView);
                    imageView.clearColorFilter();
                } else {
                    imageView.setImageResource(imageId);
                    if(fileItem.hasImageId() && !fileItem.isColorable()) {
                        ColorManager.clear(imageView);
                        imageView.clearColorFilter();
                    } else {
                        ColorManager.apply(imageView);
                    }
                }
            }
        } catch (Exception ignore) {

        }

        // Image Touch
        try {
            setImageViewTouchListener(imageView, fileItem);
        } catch (Exception ignore) {

        }

        // Image More
        try {
            // Prefers the detail bitmap, then the detail resource. Otherwise the view is hidden
            // and set to transparent, so a recycled row does not keep the previous item's icon.
            if(fileItem.hasImageDetail() && !fileItem.getImageDetail().isRecycled()) {
                imageMoreView.setImageBitmap(fileItem.getImageDetail());
                imageMoreView.setVisibility(View.VISIBLE);
            } else if(fileItem.hasImageDetailId()) {
                imageMoreView.setImageResource(fileItem.getImageDetailId());
                imageMoreView.setVisibility(View.VISIBLE);
            } else {
                imageMoreView.setVisibility(View.GONE);
                imageMoreView.setImageResource(android.R.color.transparent);
            }
        } catch (Exception ignore) {

        }

        // Name & Description
        try {
            title.setSingleLine(isSingleLine());
            String name = fileItem.getDisplayName();
            // Falls back to the plain name when no display name is set.
            title.setText(name != null ? name : fileItem.getName());
            if(showDetails) {
                info.setText(fileItem.getDescription());
                long millis = fileItem.lastModified();
                // Only a positive timestamp is shown, as day, month and two-digit year separated
                // by dots; 0 or a negative value leaves the field empty.
                if(millis > 0) {
                    java.text.DateFormat format = new SimpleDateFormat("dd.MM.yy");
                    infoMore.setText(format.format(millis));
                } else
                    infoMore.setText("");
            }else {
                info.setText("");
                infoMore.setText("");
            }
        } catch (Exception ignore) {

        }

        // Visibility
        try {
            // INVISIBLE rather than GONE keeps the detail lines' space, so rows keep the same
            // height whether or not details are shown.
            int vis = showDetails ? View.VISIBLE : View.INVISIBLE;
            info.setVisibility(vis);
            infoMore.setVisibility(vis);
        } catch (Exception ignore) {

        }

        // From here on, refresh requests from the image view may reload the item.
        loaded.set(true);
    }

    @Override
    public boolean isEqualTo(FileAdapter fileAdapter) {
        // Two linear adapters count as equal when size and details setting match; any other
        // adapter type is left to the superclass.
        if(fileAdapter != null && fileAdapter instanceof LinearFileAdapter) {
            LinearFileAdapter lfa = (LinearFileAdapter) fileAdapter;
            return sizeType == lfa.sizeType && showDetails == lfa.showDetails;
        }

        return super.isEqualTo(fileAdapter);
    }

    /**
     * Touch handling for the item image: a click performs the view's click, then handleClick; a
     * long click performs the view's long click, then handleLongClick. Each step has its own
     * catch, so a failure in one does not stop the other.
     */
    private void setImageViewTouchListener(final ImageView view, final FileItem fileItem) {
        if(view != null && fileItem != null) {
            ShowcaseTouchHelper touchHelper = new ShowcaseTouchHelper(true) {


                @Override
                protected void runClick() {
                    try {
                        view.performClick();
                    } catch (Exception ignore) {

                    }

                    try {
                        handleClick(fileItem);
                    } catch (Exception ignore) {

                    }
                }

                @Override
                protected void runLongClick() {
                    try {
                        view.performLongClick();
                    } catch (Exception ignore) {

                    }

                    try {
                        handleLongClick(fileItem);
                    } catch (Exception ignore) {

                    }
                }

                @Override
                protected DrawableAdapter getDrawableAdapter() {
                    return fileItem.getDrawableAdapter(getContext());
                }

                @Override
                protected Drawable getDefDrawable() {
                    try {
                        if(fileItem.hasImage() && !fileItem.getImage().isRecycled()) {
                            Drawable bitmapDrawable;
                            try {
                                // Uses the context's resources when available and the system
                                // resources otherwise; if that constructor throws, the constructor
                                // without resources is used instead.
                                Resources resources = getContext() != null ? getContext().getResources() : null;
                                if(resources == null)
                                    resources = Resources.getSystem();

                                bitmapDrawable = new BitmapDrawable(resources, fileItem.getImage());
                            } catch (Exception ignore) {
                                bitmapDrawable = new BitmapDrawable(fileItem.getImage());
                            }
                            return bitmapDrawable;
                        }

                        Drawable drawable = ContextCompat.getDrawable(getContext(), fileItem.getImageId());

                        if(drawable != null)
                            try {
                                // mutate gives this drawable its own state, so the tint applied
                                // below does not change other drawables loaded from the same
                                // resource.
                                drawable = drawable.mutate();
                            } catch (Exception ignore) {

                            }

                        if(drawable != null) {
                            // Same tint rule as in equip: untinted only for an item with its own
                            // image id that is not colorable.
                            if(fileItem.hasImageId() && !fileItem.isColorable()) {
                                ColorManager.clear(drawable);
                                drawable.clearColorFilter();
                            } else {
                                drawable = ColorManager.apply(drawable);
                            }
                        }

                        return drawable;

                    } catch (Exception ignore) {

                    } catch (Throwable e) {
                        // Reached only for Throwables that are not Exceptions, that is Errors;
                        // after printing, a garbage collection is requested before falling back.
                        e.printStackTrace();
                        try {
                            System.gc();
                        } catch (Throwable ignore) {

                        }
                    }

                    // Reached only after one of the catches; a normal path returns its drawable
                    // directly, even when it is null.
                    return super.getDefDrawable();
                }
            };

            // The helper is set to also show on a long click, and it replaces any earlier touch
            // listener on this view.
            touchHelper.setShowOnLongClick(true);

            view.setOnTouchListener(touchHelper);
        }
    }


}
