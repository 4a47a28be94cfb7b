/*
 * Shows a filterable list of values as rows with a title, an icon and a text, and tracks one
 * selected value. For each bound row, bindView builds a SelectionItem that holds the row's views,
 * stores it in a map keyed by value, and installs an update runnable. That runnable first lets the
 * subclass fill the item's content through equipItem and then renders it with bindItem. Clicking
 * or long-clicking an icon calls setCurrentSelection, which uses the map to unselect the old
 * value's icon and select the new one, and then passes the event to the item's own listener.
 */
package com.dorrelor.explorer.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.views.SelectionIconView;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.HashMap;
import java.util.Iterator;

public abstract class SelectionAdapter<V> extends SimpleRecyclerFilterAdapter<V, Void> {

    /**
     * The selected value, compared with equals in bindItem and used as a map key in
     * setCurrentSelection; null means nothing is selected.
     */
    private V currentSelection;
    /**
     * Maps each value to the SelectionItem last bound for it. It is created lazily on the first
     * bind, so every lookup checks for null. Because values are the keys, equal values share one
     * entry and the later bind replaces the earlier one.
     */
    private HashMap<V, SelectionItem> itemMap;

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return inflateLayout(parent, R.layout.selection_item);
    }

    @Override
    public void bindView(final SimpleRecyclerAdapter.ViewHolder holder, final V value, Void extra, final int pos) {
        final TextView titleView = holder.findViewById(R.id.selection_item_title);
        final SelectionIconView iconView = holder.findViewById(R.id.selection_item_image);
        final TextView textView = holder.findViewById(R.id.selection_item_text);

        final SelectionItem item = new SelectionItem();
        item.titleView = titleView;
        item.iconView = iconView;
        item.textView = textView;

        // A recycled holder brings back the same icon view, so any entry that still points at this
        // icon belongs to a value the holder no longer shows. Dropping it keeps
        // setCurrentSelection from toggling this icon for the old value. Removal goes through the
        // iterator so it does not break the iteration.
        if(itemMap == null) itemMap = new HashMap<>();
        try{
            Iterator<SelectionItem> it = itemMap.values().iterator();
            while(it.hasNext()) {
                if(it.next().iconView == iconView) it.remove();
            }
            itemMap.put(value, item);
        }catch (Exception e) {}

        // Calls equipItem with the holder's adapter position at run time, not the pos captured at
        // bind. An exception from equipItem is swallowed, so bindItem still renders whatever
        // fields were set before it.
        item.updateListener = new Runnable() {
            @Override
            public void run() {
                try{
                    equipItem(item, value, holder.getAdapterPosition());
                }catch (Exception e) {}

                bindItem(item, value);
            }
        };

        // Run once right away so the row is filled during the bind.
        item.updateListener.run();
    }

    /**
     * For title and text, a non-empty string comes first, then a resource id of 0 or more, and
     * otherwise the view is cleared and set GONE. For example, a null title with titleId -1 hides
     * the title. The image takes the drawable, then the resource id, and otherwise a transparent
     * colour.
     */
    private void bindItem(final SelectionItem item, final V value) {
        try{
            if(item.getTitle() != null && item.getTitle().length() > 0) {
                item.titleView.setText(item.getTitle());
                item.titleView.setVisibility(View.VISIBLE);
            } else if(item.getTitleId() >= 0) {
                String langTitle = getContext().getString(item.getTitleId());
                if(langTitle != null && langTitle.length() > 0) {
                    item.titleView.setText(langTitle);
                    item.titleView.setVisibility(View.VISIBLE);
                } else {
                    item.titleView.setText("");
                    item.titleView.setVisibility(View.GONE);
                }
            } else {
                item.titleView.setText("");
                item.titleView.setVisibility(View.GONE);
            }
        }catch (Exception e) {}

        try{
            if(item.getImage() != null) {
                item.iconView.setImageDrawable(item.getImage());
            } else if(item.getImageId() >= 0) {
                item.iconView.setImageResource(item.getImageId());
            } else {
                item.iconView.setImageResource(android.R.color.transparent);
            }
        }catch (Exception e) {}

        try{
            if(item.getText() != null && item.getText().length() > 0) {
                item.textView.setText(item.getText());
                item.textView.setVisibility(View.VISIBLE);
            } else if(item.getTextId() >= 0) {
                String langText = getContext().getString(item.getTextId());
                if(langText != null && langText.length() > 0) {
                    item.textView.setText(langText);
                    item.textView.setVisibility(View.VISIBLE);
                } else {
                    item.textView.setText("");
                    item.textView.setVisibility(View.GONE);
                }
            } else {
                item.textView.setText("");
                item.textView.setVisibility(View.GONE);
            }
        }catch (Exception e) {}

        // The selection state is reapplied on every bind, so a recycled icon does not keep the
        // previous value's state.
        try{
            if(currentSelection != null && currentSelection.equals(value)) {
                item.iconView.select(false);
            } else {
                item.iconView.unselect(false);
            }
        }catch (Exception e) {}

        // The selection is updated before the item's own listener runs, so that listener already
        // sees the new value from getCurrentSelection.
        item.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentSelection(value, true);

                try{
                    if(item.getOnClickListener() != null) item.getOnClickListener().onClick(v);
                }catch (Exception e) {}
            }
        });

        item.iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setCurrentSelection(value, true);

                try{
                    if(item.getOnLongClickListener() != null) item.getOnLongClickListener().onLongClick(v);
                }catch (Exception e) {}

                // Returning false leaves the long press unconsumed, so Android may also deliver a
                // click when it is released. The item listener's own return value is ignored.
                return false;
            }
        });
    }

    /**
     * Subclasses set the item's title, image, text and listeners for the value. pos is the
     * holder's adapter position, which is -1 (RecyclerView.NO_POSITION) when the holder is not
     * bound.
     */
    public abstract void equipItem(SelectionItem item, V value, int pos);

    /**
     * Resolves the position through get and then the map; any exception during the lookup gives
     * null.
     */
    public SelectionItem getSelectionItem(int pos) {
        try{
            return getSelectionItem(get(pos));
        }catch (Exception e) {}
        return null;
    }

    /**
     * Returns null for a null value, before the first bind, or for a value without a bound row.
     */
    public SelectionItem getSelectionItem(V value) {
        if(value == null || itemMap == null || !itemMap.containsKey(value)) return null;
        return itemMap.get(value);
    }

    public V getCurrentSelection() {
        return currentSelection;
    }
    /**
     * With updateView true, the previous value's icon is unselected and the new one selected
     * through the map, and values without a bound row are skipped. With false only the field
     * changes, which suits callers that run before any row exists.
     */
    public void setCurrentSelection(V value, boolean updateView) {
        try{
            if(updateView) {
                V oldSelection = currentSelection;
                currentSelection = value;

                if(oldSelection != null && itemMap != null) {
                    SelectionItem item = itemMap.get(oldSelection);
                    if(item != null) item.getIconView().unselect();
                }
                if(value != null && itemMap != null) {
                    SelectionItem item = itemMap.get(value);
                    if(item != null) item.getIconView().select();
                }
            } else {
                currentSelection = value;
            }
        }catch (Exception e) {}
    }

    /**
     * Ties one bound row's views to content fields that equipItem fills. The id fields use -1 for
     * "unset", which bindItem treats as absent because it only accepts ids of 0 or more.
     */
    public static class SelectionItem {
        private TextView titleView,
                textView;
        private SelectionIconView iconView;

        private View.OnClickListener onClickListener;
        private View.OnLongClickListener onLongClickListener;

        public int titleId = -1;
        public String title = null;
        public int imageId = -1;
        public Drawable image = null;
        public int textId = -1;
        public String text = null;

        private Runnable updateListener;

        /**
         * Reruns equipItem and bindItem for this row; it does nothing until the item has been
         * bound.
         */
        public void update() {
            try{
                if(updateListener != null) updateListener.run();
            }catch (Exception e) {}
        }

        public int getTitleId() {
            return titleId;
        }
        public void setTitleId(int titleId) {
            this.titleId = titleId;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }

        public int getImageId() {
            return imageId;
        }
        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public Drawable getImage() {
            return image;
        }
        public void setImage(Drawable image) {
            this.image = image;
        }

        public int getTextId() {
            return textId;
        }
        public void setTextId(int textId) {
            this.textId = textId;
        }

        public String getText() {
            return text;
        }
        public void setText(String text) {
            this.text = text;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public SelectionIconView getIconView() {
            return iconView;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
            this.onLongClickListener = onLongClickListener;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public View.OnLongClickListener getOnLongClickListener() {
            return onLongClickListener;
        }
    }
}
