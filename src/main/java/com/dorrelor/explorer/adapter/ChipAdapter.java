/*
 * Displays a list of ChipItem entries as chips in a RecyclerView, with optional single selection
 * and a close button on each chip. bindView records which item each holder shows and asks the item
 * to load its data through loadItem; equip then fills the chip's image, dot, check, texts and
 * close button from the item. Clicks, long clicks and closes go through clickChip, longClickChip
 * and closeChip, which call an overridable hook and then the item's chip listener. selectChip and
 * unselectChip keep the shared selection and selectionView fields, let the hooks veto the change,
 * and redraw the affected rows.
 */
package com.dorrelor.explorer.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.ChipItem;
import com.dorrelor.explorer.interfaces.Reloadable;
import com.dorrelor.explorer.views.CustomImageView;
import com.dorrelor.explorer.views.DotView;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Provides quick access to basic chips */
public class ChipAdapter extends SimpleRecyclerFilterAdapter<ChipItem, Void> {
    /**
     * Equals ALIGNMENT_RIGHT, so a chip built without an alignment uses the right-aligned layout.
     */
    public static final int DEFAULT_ALIGNMENT = 3;

    public static final int ALIGNMENT_LEFT = 1;
    public static final int ALIGNMENT_TOP = 2;
    public static final int ALIGNMENT_RIGHT = 3;
    public static final int ALIGNMENT_BOTTOM = 4;

    /** Returns the chip alignment */
    public final int getAlignment() {
        // A stored alignment of 0 is treated as unset. For example, new ChipAdapter(0) reports 3
        // and inflates chip_item_right.
        Integer b = this.alignment;
        if (b == 0)
            return DEFAULT_ALIGNMENT;

        return b;
    }

    /**
     * Read only through getAlignment(), which maps 0 to DEFAULT_ALIGNMENT. Any other value without
     * its own case falls to the right layout in createView.
     */
    private int alignment;

    /**
     * When false, chips show their images and dot but no radio check, and clicks never change the
     * selection.
     */
    private boolean selectable;
    public boolean isSelectable() {
        Boolean b = selectable;

        return b == null || b;
    }

    /**
     * Adapter-wide switch. A chip's close button is shown and works only when this is true and the
     * item's own isCloseable() is also true.
     */
    private boolean closeable;
    public final boolean isCloseable() {
        Boolean b = closeable;

        return b == null || b;
    }

    /** Stores the last selected chip */
    private View selectionView;
    /**
     * The selected item and the view it was last drawn in. equip refreshes selectionView whenever
     * the selected item is rebound to a recycled holder.
     */
    private ChipItem selection;
    /** Contains references to every created layout (even inactive items) */
    private HashMap<SimpleRecyclerAdapter.ViewHolder, ChipItem> layoutMap;
    /** Returns the current selection if selectable is enabled */
    public ChipItem getSelection() {return selection;}
    /** Returns the position of the selected item, if any is selected (-1 if nothing is selected) */
    public int getSelectedItemPos() {
        try {
            // Any lookup failure is swallowed, so callers always get -1 rather than an exception.
            ChipItem sel = selection;
            if (sel != null)
                return getItemPos(sel);
        }
        catch (Exception e) {}

        return -1;
    }

    /**
     * Constructors chain their defaults: right alignment, not selectable, closeable.
     */
    public ChipAdapter() {
        this(DEFAULT_ALIGNMENT);
    }

    public ChipAdapter(int alignment) {
        this(alignment, false);
    }

    public ChipAdapter(int alignment, boolean selectable) {
        this(alignment, selectable, true);
    }

    public ChipAdapter(int alignment, boolean selectable, boolean closeable) {
        super();

        this.alignment = alignment;
        this.selectable = selectable;
        this.closeable = closeable;
    }

    public ChipAdapter(List<ChipItem> data) {
        this(data, DEFAULT_ALIGNMENT);
    }

    public ChipAdapter(List<ChipItem> data, int alignment) {
        this(data, alignment,false);
    }

    public ChipAdapter(List<ChipItem> data, int alignment, boolean selectable) {
        this(data, alignment, selectable, true);
    }

    public ChipAdapter(List<ChipItem> data, int alignment, boolean selectable, boolean closeable) {
        super(data);

        this.alignment = alignment;
        this.selectable = selectable;
        this.closeable = closeable;
    }

    /**
     * Clears the holder map and calls unload() on every item in the list. The work is in one try
     * block, so a failure on one item stops the unloading of the rest.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        try {
            if (layoutMap != null)
                layoutMap.clear();

            for (ChipItem item : getList()) {
                item.unload();
            }
        }
        catch (Exception e) {}
    }

    @Override
    protected View createView(ViewGroup viewGroup, int viewType) {
        View v;
        try {
            // Unknown alignment values and the right alignment share the default branch. An
            // inflation failure returns null instead of throwing.
            switch (getAlignment()) {
                case ALIGNMENT_LEFT:
                    v = inflateLayout(viewGroup, R.layout.chip_item_left);
                    break;

                case ALIGNMENT_TOP:
                    v = inflateLayout(viewGroup, R.layout.chip_item_top);
                    break;

                case ALIGNMENT_BOTTOM:
                    v = inflateLayout(viewGroup, R.layout.chip_item_bottom);
                    break;


                case ALIGNMENT_RIGHT:
                default:
                    v = inflateLayout(viewGroup, R.layout.chip_item_right);
            }
        }
        catch (Exception e) {
            return null;
        }

        return v;
    }

    @Override
    public void bindView(final SimpleRecyclerAdapter.ViewHolder holder, final ChipItem item, Void value, int position) {
        // A null holder or item leaves the row exactly as it was last bound.
        if (holder == null || item == null)
            return;

        boolean loaded = false;

        /* map the holder to its item (used to unload replaced items) */
        try {
            // The map is created lazily on the first bind. It keeps one entry per holder, so its
            // size is bounded by the number of holders the RecyclerView creates.
            if (layoutMap == null)
                layoutMap = new HashMap<>();

            if (layoutMap.containsKey(holder)) {
                ChipItem vItem = layoutMap.get(holder);

                try {
                    // A recycled holder that last showed a different item unloads that old item.
                    // Rebinding the same item keeps its loaded data.
                    if (vItem != null && !vItem.equals(item)) {
                        vItem.unload();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            layoutMap.put(holder, item);
        }
        catch (Exception e) {}

        try {
            loaded = loadItem(holder, item);
        }
        catch (Exception e) {}

        // If loadItem did not report success, the row is filled directly so the chip still shows
        // its texts and whatever images the item already holds.
        if (!loaded) {
            try {
                equip(holder, item);
            }catch (Exception e) {}
        }

        ImageButton close = holder.findViewById(R.id.chip_close);
        // The closeable flags are checked again at click time, so a later change to
        // item.isCloseable() takes effect before the next rebind hides the button.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!closeable || !item.isCloseable())
                    return;

                closeChip(view, item);
            }
        });

        try {
            // equip sets the same visibility. This repeats it for the case where equip was skipped
            // or failed.
            close.setVisibility(!closeable || !item.isCloseable() ? View.GONE : View.VISIBLE);
        }
        catch (Exception e) {}

        /* Set up on_click*/
        View v = holder.itemView;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickChip(v, item);
            }
        });

        // Returning true consumes the long press, so no ordinary click follows it.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickChip(v, item);

                return true;
            }
        });
    }

    /** Tries to load every item data, e.g. images */
    public boolean loadItem(final SimpleRecyclerAdapter.ViewHolder holder, final ChipItem item) {
        // Returns true only when item.load reported success, or when the equip runnable completed
        // during this call.
        if (item == null || holder == null)
            return false;

        final AtomicBoolean loaded = new AtomicBoolean(false);
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Guards against late loads. If the holder has moved to another adapter
                        // position, the data belongs to an item it no longer shows. For example,
                        // if the item sits at position 4 but the holder now reports 7, equip is
                        // skipped. A holder position of -1 (not attached) still equips.
                        int itemPos = getAdapterItemPos(item);
                        int pos = holder.getAdapterPosition();
                        if (pos >= 0 && (itemPos < 0 || itemPos != pos))
                            return;

                        equip(holder, item);
                        loaded.compareAndSet(false, true);
                    }
                    catch (Exception e) {}
                }
            };

            // The runnable is handed to item.load. When load returns true, it runs at once on this
            // thread.
            boolean ld = item.load(r);
            if (ld)
                r.run();

            // If load succeeded but the runnable skipped equip for a stale holder, loaded still
            // becomes true, and bindView then does not equip either.
            loaded.compareAndSet(false, ld);
        }
        catch (Exception e) {}

        return loaded.get();
    }

    private void equip(final SimpleRecyclerAdapter.ViewHolder holder, final ChipItem item) {
        if (item == null || holder == null)
            return;

        // The radio check is on only when selection mode is active and this item equals the stored
        // selection.
        final boolean active = selectable && selection != null && selection.equals(item);
        if (active) {
            selectionView = holder.itemView;
            selection = item;
        }

        // Stays false until equip reaches its end, so the image refresh listener set below only
        // reloads once the chip has been filled at least once.
        final AtomicBoolean loaded = new AtomicBoolean(false);

        /* get holder references */
        ImageView image = holder.findViewById(R.id.chip_image);
        ImageView image2 = holder.findViewById(R.id.chip_sub_image);
        DotView dot = holder.findViewById(R.id.chip_dot);
        RadioButton check = holder.findViewById(R.id.chip_selection);
        TextView text = holder.findViewById(R.id.chip_text);
        TextView text2 = holder.findViewById(R.id.chip_sub_text);
        ImageButton close = holder.findViewById(R.id.chip_close);

        /* set a on reload listener to a custom image */
        try {
            if (image != null && image instanceof CustomImageView) {
                CustomImageView iv = (CustomImageView) image;
                iv.setOnRefreshListener(new Reloadable<ImageView>() {
                    @Override
                    public void onReload(ImageView view) {
                        if (loaded.get()) {
                            try {
                                // After a reload, the flag stays true only if loadItem failed. A
                                // successful reload re-runs equip, which installs a fresh listener
                                // with its own flag.
                                loaded.compareAndSet(true, !loadItem(holder, item));
                            }
                            catch (Exception e) {}
                        }
                    }
                });
            }
        }
        catch (Exception e) {}

        /* update image */
        if (!selectable) {
            // In non-selectable mode, a bitmap takes precedence over a drawable. When neither
            // exists, the image is cleared and removed from the layout with GONE.
            try {
                Bitmap tmp = item.getBitmap();
                if (tmp != null) {
                    image.setImageBitmap(tmp);
                    image.setVisibility(View.VISIBLE);
                }
                else {
                    Drawable drawable = item.getImage(getContext());
                    if (drawable != null) {
                        image.setImageDrawable(drawable);
                        image.setVisibility(View.VISIBLE);
                    }
                    else {
                        image.setImageResource(android.R.color.transparent);
                        image.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e) {}

            /* update image2 */
            try {
                // The sub image follows the same bitmap, then drawable, then hidden order as the
                // main image.
                Bitmap tmp = item.getSubBitmap();
                if (tmp != null) {
                    image2.setImageBitmap(tmp);
                    image2.setVisibility(View.VISIBLE);
                }
                else {
                    Drawable drawable = item.getSubImage(getContext());
                    if (drawable != null) {
                        image2.setImageDrawable(drawable);
                        image2.setVisibility(View.VISIBLE);
                    }
                    else {
                        image2.setImageResource(android.R.color.transparent);
                        image2.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e) {}

            /* update the dot */
            try {
                // Auto update is turned off before the color is set explicitly from the item.
                dot.setAutoUpdate(false);

                // A null color hides the dot with INVISIBLE, which keeps its space, and removes
                // the ring background from the main image. Any exception, such as a missing dot
                // color, leaves the dot unchanged.
                Integer color = item.getDotColor().getColor(getContext());
                if (color != null) {
                    dot.setCircleColor(color);
                    dot.setVisibility(View.VISIBLE);

                    if (image != null)
                        image.setBackgroundResource(R.drawable.empty_circle);
                }
                else {
                    dot.setVisibility(View.INVISIBLE);

                    if (image != null)
                        image.setBackgroundResource(android.R.color.transparent);
                }
            }
            catch (Exception e) {}

            /* disable the check */
            try {
                check.setChecked(false);
                check.setVisibility(View.GONE);
            }
            catch (Exception e) {}
        }
        else {
            /* update image */
            try {
                // In selectable mode, both images are hidden but keep their space, and the radio
                // check takes their place.
                image.setVisibility(View.INVISIBLE);
                image2.setVisibility(View.INVISIBLE);
            }
            catch (Exception e) {}

            /* disable the dot */
            try {
                dot.setVisibility(View.INVISIBLE);

                if (image != null)
                    image.setBackgroundResource(android.R.color.transparent);
            }
            catch (Exception e) {}

            /* enable the check */
            try {
                // The check mirrors the active flag computed at the top, so rebinding after
                // selectChip notifies the row redraws the check.
                check.setChecked(active);
                check.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {}
        }

        /* update text */
        try {
            String s = item.getText(getContext());
            // An empty or null text hides the view with GONE, but setText still runs so recycled
            // rows don't keep old text.
            if (s != null && s.length() > 0) {
                text.setVisibility(View.VISIBLE);
            }
            else {
                text.setVisibility(View.GONE);
            }

            text.setBackgroundResource(android.R.color.transparent);
            text.setText(s);
        }
        catch (Exception e) {}

        /* update text2 */
        try {
            String s = item.getSubText(getContext());
            if (s != null && s.length() > 0) {
                text2.setVisibility(View.VISIBLE);
            }
            else {
                text2.setVisibility(View.GONE);
            }

            text2.setBackgroundResource(android.R.color.transparent);
            text2.setText(s);
        }
        catch (Exception e) {}

        /* update close */
        try {
            close.setVisibility(!closeable || !item.isCloseable() ? View.GONE : View.VISIBLE);
        }
        catch (Exception e) {}

        // Marks the chip as filled so the refresh listener may trigger a reload.
        loaded.set(true);
    }

    /** This method will close/remove the selected chip from the list */
    public void closeChip(View view, ChipItem item) {
        int itemPos = -1;
        try {
            // The index is taken before removal, so onCloseChip receives the position the item
            // had. If the item is not in the list, this is -1.
            itemPos = getList().indexOf(item);
        }
        catch (Exception e) {}

        /* remove the item */
        try {
            remove(item);
            // Closing the selected chip clears the selection without calling any unselect hooks or
            // listeners.
            if (selection != null && selection.equals(item)) {
                selectionView = null;
                selection = null;
            }
        }
        catch (Exception e) {}

        try {
            onCloseChip(view, item, itemPos);
        }
        catch (Exception e) {e.printStackTrace();}

        try {
            if (item.getChipListener() != null)
                item.getChipListener().onClose(item);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /** This method will be called if any chip has been clicked */
    protected void clickChip(View view, ChipItem item) {
        int itemPos = -1;
        try {
            // The hook and the listener are called before any selection change, and the hook's
            // failure does not stop the listener.
            itemPos = getList().indexOf(item);
        }
        catch (Exception e) {}

        try {
            onClickChip(view, item, itemPos);
        }
        catch (Exception e) {e.printStackTrace();}

        try {
            if (item.getChipListener() != null)
                item.getChipListener().onClick(item);
        }
        catch (Exception e) {e.printStackTrace();}

        // Clicking an already selected chip selects it again rather than toggling it off.
        if (selectable)
            selectChip(view, item, true, true);
    }

    /** This method will be called if any chip has been long clicked */
    protected void longClickChip(View view, ChipItem item) {
        int itemPos = -1;
        try {
            itemPos = getList().indexOf(item);
        }
        catch (Exception e) {}

        try {
            onLongClickChip(view, item, itemPos);
        }
        catch (Exception e) {e.printStackTrace();}

        try {
            if (item.getChipListener() != null)
                item.getChipListener().onLongClick(item);
        }
        catch (Exception e) {e.printStackTrace();}

        // Long clicks select in the same way as ordinary clicks when selection is enabled.
        if (selectable)
            selectChip(view, item, true, true);
    }

    /** This method will be called to unselect the current selection.
     * @param confirm The method can cancel its execution if the chip-listener shows a cancellation
     * in unselect method
     * @param update If true, an item changed-event will be called **/
    protected void unselectChip(boolean confirm, boolean update) {
        if (!selectable)
            return;

        int itemPos = -1;
        if (selection != null) {
            // The position is read before the selection is cleared, so the old row can be redrawn
            // afterwards.
            itemPos = getAdapterItemPos(selection);
        }

        if (confirm) {
            boolean result = false;

            try {
                // Both the hook and the listener are always called. Either one returning false
                // vetoes the unselect and leaves the state unchanged.
                result |= !onUnselectChip(selectionView, selection, itemPos);
            }
            catch (Exception e) {e.printStackTrace();}

            try {
                if (selection != null && selection.getChipListener() != null)
                    result |= !selection.getChipListener().onUnselect(selection);
            }
            catch (Exception e) {e.printStackTrace();}

            if (result)
                return;
        }

        // With no selection, itemPos stays -1, so nothing is notified.
        selectionView = null;
        selection = null;
        if (update && itemPos >= 0) {
            try {
                notifyItemChanged(itemPos);
            }
            catch (Exception e) {}
        }
    }

    /** This method will be called to select the given chip.
     * @param confirm The method can cancel its execution if the chip-listener shows a cancellation
     * in select and unselect method
     * @param update If true, item changed-events will be called **/
    protected void selectChip(View view, ChipItem item, boolean confirm, boolean update) {
        if (!selectable)
            return;

        int itemPos = -1;
        if (item != null) {
            // Both positions are taken before the fields change, so both rows can be redrawn.
            itemPos = getAdapterItemPos(item);
        }
        int selPos = -1;
        if (selection != null) {
            selPos = getAdapterItemPos(selection);
        }


        if (confirm) {
            boolean result = false;

            /* unselect */
            try {
                // Every veto is evaluated even if an earlier one already cancelled, because |=
                // does not short-circuit. Any false from the two unselect calls or the two select
                // calls aborts the whole change.
                result |= !onUnselectChip(selectionView, selection, selPos);
            }
            catch (Exception e) {e.printStackTrace();}

            try {
                if (selection != null && selection.getChipListener() != null)
                    result |= !selection.getChipListener().onUnselect(selection);
            }
            catch (Exception e) {e.printStackTrace();}

            /* select */
            try {
                result |= !onSelectChip(view, item, itemPos);
            }
            catch (Exception e) {e.printStackTrace();}

            try {
                if (item != null && item.getChipListener() != null)
                    result |= !item.getChipListener().onSelect(item);
            }
            catch (Exception e) {e.printStackTrace();}

            if (result)
                return;
        }

        // Passing a null item clears the selection. In that case only the old position is
        // notified.
        selectionView = view;
        selection = item;
        if (update) {
            try {
                // Notifying both the new and the old row makes equip redraw both radio checks. If
                // the same item is selected again, its row is notified twice.
                if (itemPos >= 0)
                    notifyItemChanged(itemPos);
                if (selPos >= 0)
                    notifyItemChanged(selPos);
            }
            catch (Exception e) {}
        }
    }

    public void onCloseChip(View view, ChipItem item, int itemPos) {

    }

    public void onClickChip(View view, ChipItem item, int itemPos) {

    }

    public void onLongClickChip(View view, ChipItem item, int itemPos) {

    }

    /**
     * Returning false here vetoes a confirmed selection change. The default allows every change.
     */
    public boolean onSelectChip(View view, ChipItem item, int itemPos) {
        return true;
    }

    /**
     * Returning false vetoes a confirmed unselect, including the implicit unselect done by
     * selectChip.
     */
    public boolean onUnselectChip(View view, ChipItem item, int itemPos) {
        return true;
    }

    /* Public functions */
    /** This method will unselect current selection */
    public void unselect(boolean confirm, boolean update) {
        unselectChip(confirm, update);
    }

    /** This method will select or unselect a ChipItem (at any item position)  */
    public void select(ChipItem item, boolean confirm, boolean update) {
        // Searches the bound holders for one showing the item so its view can be passed to the
        // hooks. If the item is not currently bound, the view passed is null.
        SimpleRecyclerAdapter.ViewHolder holder = null;
        try {
            if (layoutMap != null && item != null) {
                for (Map.Entry<SimpleRecyclerAdapter.ViewHolder, ChipItem> e : layoutMap.entrySet()) {
                    if (e == null)
                        continue;

                    SimpleRecyclerAdapter.ViewHolder vh = e.getKey();
                    ChipItem vi = e.getValue();

                    if (vi != null && vi.equals(item)) {
                        holder = vh;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {}

        selectChip((holder == null ? null : holder.itemView), item, confirm, update);
    }
}
