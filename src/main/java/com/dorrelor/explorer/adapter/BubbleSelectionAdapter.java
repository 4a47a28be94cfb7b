/*
 * Binds SimpleMenuItem entries to bubble_selection_item rows. When built as selectable, it keeps
 * one selected item, drawn fully opaque with the ColorManager tint, while the other rows are
 * dimmed. Clicks and long clicks call overridable hooks and then selectItem. Select and unselect
 * run the onSelectItem and onUnselectItem hooks, which can veto the change, and then call
 * notifyItemChanged on the affected rows so bindView redraws them. bindView also records which
 * holder shows which item, so select() can find an item's row view.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.views.BubbleCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
    binds SimpleMenuItem-Object on the view
    views must be: > ImageView / id=bubble_selection_item_image
                   > TextView / id=bubble_selection_item_text
                   > BubbleCardView / id=bubble_selection_item_bubble_card
 */
public class BubbleSelectionAdapter extends SimpleRecyclerFilterAdapter<SimpleMenuItem, Void> {

    /**
     * Fixed at construction. When false, selectItem and unselectItem return at once and bindView
     * never draws a row as selected.
     */
    private boolean selectable;
    /**
     * The current selection and the row view last known to show it; both are passed to
     * onUnselectItem when the selection changes.
     */
    private SimpleMenuItem selection;
    private View selectionView;
    /**
     * Maps each holder to the item it was last bound to; filled lazily in bindView and scanned by
     * select().
     */
    private HashMap<SimpleRecyclerAdapter.ViewHolder, SimpleMenuItem> layoutMap;

    public BubbleSelectionAdapter(boolean selectable) {
        super();
        this.selectable = selectable;
    }

    public BubbleSelectionAdapter(boolean selectable, ArrayList<SimpleMenuItem> list) {
        super(list);
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Returns -1 when nothing is selected or when the position lookup throws.
     */
    public int getSelectedItemPos() {
        try {
            if (selection != null)
                return getItemPos(selection);
        }catch (Exception ignored) {}

        return -1;
    }

    public void unselect(boolean call, boolean notify) {
        unselectItem(call, notify);
    }

    /**
     * Selects an item from code: finds a holder whose last bound item equals the given one and
     * passes its itemView, or null when no recorded holder shows it. The call flag decides whether
     * the hooks run, and notify decides whether rows are refreshed.
     */
    public void select(SimpleMenuItem item, boolean call, boolean notify) {
        SimpleRecyclerAdapter.ViewHolder holder = null;

        try {
            if (layoutMap != null && item != null) {
                for (Map.Entry<SimpleRecyclerAdapter.ViewHolder, SimpleMenuItem> entry : layoutMap.entrySet()) {
                    if (entry == null)
                        continue;

                    holder = entry.getKey();
                    SimpleMenuItem tmp = entry.getValue();

                    if (tmp != null) {
                        if (tmp.equals(item))
                            break;
                    }

                    // Reset on each non-match, so a loop that ends without a match leaves holder
                    // null.
                    holder = null;
                }
            }
        }catch (Exception e) {
            holder = null;
        }

        selectItem((holder != null) ? holder.itemView : null, item, call, notify);
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return(inflateLayout(parent, R.layout.bubble_selection_item));
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder holder, final SimpleMenuItem item, Void element, final int pos) {

        if (holder == null || item == null)
            return;

        try {
            if (layoutMap == null)
                layoutMap = new HashMap<>();

            // The put replaces the old item of a recycled holder, so each holder maps to the item
            // it shows now.
            layoutMap.put(holder, item);
        }catch (Exception ignored) {}

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickItem(v, item);
            }
        });

        // Returning true consumes the long press, so Android does not also deliver a click for it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickItem(v, item);
                return true;
            }
        });

        // When this row shows the selected item, the stored view moves to this holder's itemView,
        // because the row that showed it earlier may have been recycled. The selection also takes
        // the instance bound now, which equals the old one.
        final boolean selected = (selectable && selection != null && selection.equals(item));
        if (selected) {
            selectionView = holder.itemView;
            selection = item;
        }

        // Content and selection look are applied in separate try blocks, so an exception in an
        // overridden onEquipViewHolder still lets the selected or unselected state be drawn.
        try {
            onEquipViewHolder(holder, item, pos, selected);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (selected)
                onSelectedViewHolder(holder, item, pos);
            else onUnselectedViewHolder(holder, item, pos);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Overridable content binding. The image source is bitmap, then drawable, then resource id;
     * with none, the image is GONE so the text takes its place. A null text becomes an empty
     * string.
     */
    public void onEquipViewHolder(SimpleRecyclerAdapter.ViewHolder holder, SimpleMenuItem item, int pos, boolean selected) {
        if (holder == null || item == null)
            return;

        final ImageView imageView = (ImageView)holder.findViewById(R.id.bubble_selection_item_image);
        final TextView textView = (TextView)holder.findViewById(R.id.bubble_selection_item_text);

        try {
            if (imageView.getVisibility() != View.VISIBLE) {
                imageView.setVisibility(View.VISIBLE);
            }

            if (item.hasImage()) {
                imageView.setImageBitmap(item.getImage());
            } else {
                if (item.hasImageDrawable()) {
                    imageView.setImageDrawable(item.getImageDrawable());
                } else {
                    if (item.hasImageId()) {
                        imageView.setImageResource(item.getImageId());
                    } else
                        imageView.setVisibility(View.GONE);
                }
            }
        }catch (Exception ignored) {}

        try {
            String txt = item.getText();
            if (txt != null) {
                textView.setText(txt);
            }else{
                textView.setText("");
            }
        }catch (Exception ignored) {}
    }

    /**
     * Selected rows are fully opaque and their card drawable gets the ColorManager tint; the cast
     * expects a BubbleCardView under the card id.
     */
    public void onSelectedViewHolder(SimpleRecyclerAdapter.ViewHolder holder, SimpleMenuItem item, int pos) {
        if (holder == null)
            return;

        BubbleCardView card = (BubbleCardView)holder.findViewById(R.id.bubble_selection_item_bubble_card);
        card.setAlpha(1.0f);
        try {
            ColorManager.apply(card.getDrawable());
        }catch (Exception ignored){}
    }

    public void onUnselectedViewHolder(SimpleRecyclerAdapter.ViewHolder holder, SimpleMenuItem item, int pos) {
        if (holder == null)
            return;

        BubbleCardView card = (BubbleCardView)holder.findViewById(R.id.bubble_selection_item_bubble_card);
        // unselected rows are dimmed and lose the tint applied in onSelectedViewHolder.
        card.setAlpha(0.65f);
        try {
            card.getDrawable().clearColorFilter();
        }catch (Exception ignored){}
    }

    public void onClickItem(View v, SimpleMenuItem item, int pos){}

    public void onLongClickItem(View v, SimpleMenuItem item, int pos) {}

    public void onCloseItem(View v, SimpleMenuItem item, int pos) {}

    /**
     * The default hooks allow every change. An override that returns false vetoes the change in
     * selectItem or unselectItem.
     */
    public boolean onSelectItem(View v, SimpleMenuItem item, int pos) {return true;}

    public boolean onUnselectItem(View v, SimpleMenuItem item, int pos) {return true;}

    /**
     * pos is the item's index in getList(), or -1 when the item is not found or the lookup throws.
     * The click hook runs first; when selectable, the row is then selected with both hooks called
     * and the rows refreshed.
     */
    protected void clickItem(View v, SimpleMenuItem item) {
        int pos = -1;

        try {
            pos = getList().indexOf(item);
        }catch (Exception ignored) {}

        try {
            onClickItem(v, item, pos);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (selectable) {
            selectItem(v, item, true, true);
        }
    }

    protected void longClickItem(View v, SimpleMenuItem item) {
        int pos = -1;

        try {
            pos = getList().indexOf(item);
        }catch (Exception ignored) {}

        try {
            onLongClickItem(v, item, pos);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (selectable) {
            selectItem(v, item, true, true);
        }
    }

    protected void unselectItem(boolean call, boolean notify) {
        if (!selectable)
            return;

        // The position is looked up before the fields are cleared, because the refresh at the end
        // still needs it.
        int pos = (selection != null) ? getAdapterItemPos(selection) : -1;
        boolean ok = true;

        if (call) {
            try {
                // An exception from the hook leaves ok true, so the unselect still goes ahead.
                ok = onUnselectItem(selectionView, selection, pos);
            }catch (Exception e){
                e.printStackTrace();
            }

            if (!ok) return;
        }

        selectionView = null;
        selection = null;

        // Rebinding the old row draws it unselected; when its position is -1, nothing is
        // refreshed.
        if (notify && pos >= 0) {
            try {
                notifyItemChanged(pos);
            }catch (Exception ignored){}
        }
    }

    protected void selectItem(View v, SimpleMenuItem item, boolean call, boolean notify) {
        if (!selectable)
            return;

        int pos = (item != null) ? getAdapterItemPos(item) : -1;
        // Example: row 1 is selected and row 3 is tapped. onUnselectItem(view of row 1, item 1, 1)
        // runs, then onSelectItem(v, item 3, 3). If both return true, rows 3 and 1 are refreshed,
        // and bindView draws row 3 selected and row 1 dimmed. With no prior selection,
        // onUnselectItem still runs, with a null view, a null item and -1.
        int oldPos = (selection != null) ? getAdapterItemPos(selection) : -1;
        boolean on = true;

        if (call) {
            try {
                on = onUnselectItem(selectionView, selection, oldPos);
            }catch (Exception e){
                e.printStackTrace();
            }

            // both callbacks are always invoked
            try {
                on &= onSelectItem(v, item, pos);
            }catch (Exception e){
                e.printStackTrace();
            }

            // A false from either hook leaves the selection, its view and all rows unchanged. An
            // exception in a hook leaves on at its earlier value.
            if (!on) return;
        }

        selectionView = v;
        selection = item;

        if (notify) {
            try {
                if (pos >= 0)
                    notifyItemChanged(pos);
                if (oldPos >= 0)
                    notifyItemChanged(oldPos);
            } catch (Exception ignored) {
            }
        }
    }
}
