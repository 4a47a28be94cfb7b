/*
 * Shows CheckItem rows in a RecyclerView, each with an optional checkbox, two images and two text
 * lines, and turns clicks into a select or unselect cycle with hooks that subclasses can override.
 * bindView records which item each view holder shows and asks the item to load. equip fills the
 * views, either right away or from the item's load callback, but only while the holder still shows
 * that item. Clicks go through clickItem, which calls onClickItem and, when the adapter is
 * selectable, toggles the item through selectItem. selectItem asks the veto hooks before it
 * changes state and calls the after-change hooks once the change is made. Detaching from the
 * RecyclerView clears the holder map and unloads every listed item, and most steps swallow
 * exceptions so that one failing view or item does not stop the rest.
 */
package com.dorrelor.explorer.adapter;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.CheckItem;
import com.dorrelor.explorer.interfaces.Reloadable;
import com.dorrelor.explorer.views.CustomImageView;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CheckAdapter extends SimpleRecyclerFilterAdapter<CheckItem, Void>
{
    /* Attributes */
    private boolean scrollText;
    /**
     * When true, the sub text line scrolls as a marquee instead of being cut in the middle with an
     * ellipsis; scrollText does the same for the main text line.
     */
    private boolean scrollSubText;
    /**
     * Maps each holder to the item it last bound. It is created lazily in bindView and lets an
     * item be unloaded once its holder is rebound to a different item.
     */
    private HashMap<SimpleRecyclerAdapter.ViewHolder, CheckItem> layoutMap;
    /**
     * When false, equip hides the checkbox and forces items unchecked, and selectItem refuses
     * every change.
     */
    private boolean selectable;


    /* Constructors */
    public CheckAdapter()
    {
        this(true);
    }
    public CheckAdapter(boolean selectable)
    {
        super();
        this.selectable = selectable;
    }
    public CheckAdapter(List<CheckItem> list)
    {
        this(list, true);
    }
    public CheckAdapter(List<CheckItem> list, boolean selectable)
    {
        super(list);
        this.selectable = selectable;
    }


    /* Functions */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        // Unloads every item in getList, not only the ones currently bound, and forgets all holder
        // bindings; any exception is ignored.
        super.onDetachedFromRecyclerView(recyclerView);
        try
        {
            if (layoutMap != null)
                layoutMap.clear();
            for (CheckItem item : getList())
                item.unload();
        }
        catch (Exception ignored) {}
    }


    /* Getters And Setters */
    public boolean isSelectable()
    {
        return selectable;
    }
    public void setScrollText(boolean scrollText)
    {
        this.scrollText = scrollText;
    }
    public void setScrollSubText(boolean scrollSubText)
    {
        this.scrollSubText = scrollSubText;
    }
    @Override
    protected View createView(ViewGroup parent, int viewType)
    {
        View rootView = null;
        try
        {
            // If inflating throws, this returns null.
            rootView = inflateLayout(parent, R.layout.check_item);
        }
        catch (Exception ignored) {}
        return rootView;
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder holder, CheckItem item, Void template, int pos)
    {
        if (holder == null) return;
        if (item == null) return;

        try
        {
            if (layoutMap == null)
                layoutMap = new HashMap<>();

            if (layoutMap.containsKey(holder))
            {
                CheckItem tmp = layoutMap.get(holder);
                if (tmp != null)
                {
                    try
                    {
                        // Unload only when the holder switches to a different item by equals. For
                        // example, if holder A showed X and is now bound to Y, X is unloaded; if
                        // it is bound to X again, nothing is unloaded.
                        if (!tmp.equals(item))
                            tmp.unload();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            layoutMap.put(holder, item);
        }
        catch (Exception ignored) {}

        boolean loaded = false;
        try
        {
            loaded = loadItem(holder, item);
        }
        catch (Exception ignored) {}

        // When loadItem reports that nothing was drawn, equip fills the row at once with the
        // item's current data, so the recycled views do not keep showing the previous item.
        if (!loaded)
        {
            try
            {
                equip(holder, item);
            }
            catch (Exception ignored) {}
        }

        // Listeners are set again on every bind so they capture this item and not the one the
        // recycled holder showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickItem(v, item, true);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                longClickItem(v, item);
                return true;
            }
        });
    }

    /**
     * Returns true when item.load returned true, or when the callback drew the row during load. If
     * the callback fires later, equip still runs, but the returned value is already false.
     */
    public boolean loadItem(SimpleRecyclerAdapter.ViewHolder holder, CheckItem item)
    {
        if (holder == null) return false;
        if (item == null) return false;

        final AtomicBoolean asyncLoaded = new AtomicBoolean(false);

        try
        {
            Runnable callback = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The callback draws only when the holder has no adapter position (-1) or
                        // its position matches the item's. For example, with the item at 5 and the
                        // holder now at 9, the holder shows another row, so drawing is skipped.
                        int idx = getAdapterItemPos(item);
                        int workingIdx = holder.getAdapterPosition();

                        if (workingIdx < 0 ||
                                (idx >= 0 && idx == workingIdx))
                        {
                            equip(holder, item);
                            asyncLoaded.compareAndSet(false, true);
                        }
                    }
                    catch (Exception ignored) {}
                }
            };

            boolean loaded = item.load(callback);

            // When load reports the item is ready, the callback runs at once on the calling
            // thread.
            if (loaded)
                callback.run();

            // Only raises the flag, so a true already set by a synchronous callback is kept.
            asyncLoaded.compareAndSet(false, loaded);
        }
        catch (Exception ignored) {}

        return asyncLoaded.get();
    }
    private void equip(SimpleRecyclerAdapter.ViewHolder holder, CheckItem item)
    {
        if (holder == null) return;
        if (item == null) return;

        final boolean selectable = this.selectable;

        boolean checked = false;
        if (selectable)
            checked = item.isChecked();

        // For non-selectable adapters, the item's checked state is cleared and read back so that
        // the hidden checkbox matches it.
        if (!selectable)
        {
            try
            {
                item.setChecked(false, false);
                checked = item.isChecked();
            }
            catch (Exception ignored) {}
        }

        // Becomes true only after equip has finished filling every view, so refresh requests that
        // arrive while equipping are ignored.
        final AtomicBoolean drawn = new AtomicBoolean(false);

        ConstraintLayout layout = (ConstraintLayout) holder.findViewById(R.id.check_layout);
        CheckBox checkBox = (CheckBox) holder.findViewById(R.id.check_box);
        ImageView image = (ImageView) holder.findViewById(R.id.check_image);
        ImageView subImage = (ImageView) holder.findViewById(R.id.check_sub_image);
        TextView text = (TextView) holder.findViewById(R.id.check_text);
        TextView subText = (TextView) holder.findViewById(R.id.check_sub_text);

        try
        {
            checkBox.setChecked(checked);
            checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        }
        catch (Exception ignored) {}
        // Passes false as the toggle argument, which becomes selectItem's callNotify, so the row
        // is not rebound because the checkbox already shows the change; a row click passes true.
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickItem(v, item, false);
                // Keep the checkbox in line with the item when the change did not apply.
                try
                {
                    ((CheckBox) v).setChecked(item.isChecked());
                }
                catch (Exception ignored) {}
            }
        });
        checkBox.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                longClickItem(v, item);
                return true;
            }
        });


        // Reload the item when the image view asks for a refresh after it was drawn
        if (image != null)
        {
            try
            {
                if (image instanceof CustomImageView)
                {
                    ((CustomImageView) image).setOnRefreshListener(new Reloadable<ImageView>()
                    {
                        @Override
                        public void onReload(ImageView view)
                        {
                            if (drawn.get())
                            {
                                try
                                {
                                    boolean asyncLoaded = loadItem(holder, item);
                                    // If the reload drew the row at once, equip has installed a
                                    // new listener with its own flag, so this one turns false;
                                    // otherwise it stays true so a later refresh can try again.
                                    drawn.compareAndSet(true, !asyncLoaded);
                                }
                                catch (Exception ignored) {}
                            }
                        }
                    });
                }
            }
            catch (Exception ignored) {}
        }

        try
        {
            // A bitmap wins over a drawable. With neither, the view is cleared to transparent and
            // hidden so that a recycled row does not keep the old image.
            Bitmap bmp = item.getBitmap();
            if (bmp != null)
            {
                image.setImageBitmap(bmp);
                image.setVisibility(View.VISIBLE);
            }
            else
            {
                Drawable drawable = item.getImage(getContext());
                if (drawable != null)
                {
                    image.setImageDrawable(drawable);
                    image.setVisibility(View.VISIBLE);
                }
                else
                {
                    image.setImageResource(android.R.color.transparent);
                    image.setVisibility(View.GONE);
                }
            }

            int color = item.getImageColor();
            // A color of 0 removes any tint; any other value tints the image with SRC_ATOP.
            if (color == 0)
                image.clearColorFilter();
            else
                image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        catch (Exception ignored) {}

        try
        {
            // The sub image uses the same bitmap, drawable, hidden and tint order as the main
            // image.
            Bitmap bmp = item.getSubBitmap();
            if (bmp != null)
            {
                subImage.setImageBitmap(bmp);
                subImage.setVisibility(View.VISIBLE);
            }
            else
            {
                Drawable subDrawable = item.getSubImage(getContext());
                if (subDrawable != null)
                {
                    subImage.setImageDrawable(subDrawable);
                    subImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    subImage.setImageResource(android.R.color.transparent);
                    subImage.setVisibility(View.GONE);
                }
            }

            int subColor = item.getSubImageColor();
            if (subColor == 0)
                subImage.clearColorFilter();
            else
                subImage.setColorFilter(subColor, PorterDuff.Mode.SRC_ATOP);
        }
        catch (Exception ignored) {}

        try
        {
            String t = item.getText(getContext());
            // Null or empty text hides the line.
            text.setVisibility(t != null && t.length() > 0 ? View.VISIBLE : View.GONE);
            text.setBackgroundResource(android.R.color.transparent);
            text.setText(t);

            // A marquee runs only while the view is selected, and a repeat limit of -1 loops it
            // forever. The other branch deselects the view so that a marquee left over from a
            // previous bind stops.
            if (scrollText && t != null && t.length() > 0)
            {
                text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                text.setMarqueeRepeatLimit(-1);
                text.setSelected(true);
            }
            else
            {
                text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                text.setSelected(false);
            }
        }
        catch (Exception ignored) {}

        try
        {
            String t = item.getSubText(getContext());
            subText.setVisibility(t != null && t.length() > 0 ? View.VISIBLE : View.GONE);
            subText.setBackgroundResource(android.R.color.transparent);
            subText.setText(t);

            if (scrollSubText && t != null && t.length() > 0)
            {
                subText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                subText.setMarqueeRepeatLimit(-1);
                subText.setSelected(true);
            }
            else
            {
                subText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                subText.setSelected(false);
            }
        }
        catch (Exception ignored) {}
        // Set last, so a refresh can reload only after the whole row has been filled.
        drawn.set(true);
    }

    protected void clickItem(View view, CheckItem item)
    {
        clickItem(view, item, true);
    }
    /**
     * pos is the item's index in getList, or -1 if the item is absent or the lookup throws. The
     * select hooks receive a different value, the one from getAdapterItemPos.
     */
    protected void clickItem(View view, CheckItem item, boolean toggle)
    {
        int pos = -1;
        try
        {
            pos = getList().indexOf(item);
        }
        catch (Exception ignored) {}

        try
        {
            // An exception from the hook is printed and does not stop the toggle.
            onClickItem(view, item, pos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (selectable)
            toggleItem(view, item, toggle);
    }
    protected void longClickItem(View view, CheckItem item)
    {
        int pos = -1;
        try
        {
            pos = getList().indexOf(item);
        }
        catch (Exception ignored) {}

        try
        {
            onLongClickItem(view, item, pos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null item counts as unchecked, and selectItem then returns false for it.
     */
    protected boolean toggleItem(View view, CheckItem item, boolean callNotify)
    {
        boolean isChecked = item != null && item.isChecked();
        return selectItem(view, item, !isChecked, callNotify);
    }
    /**
     * Returns true only when item.setChecked reports a change. A selectable adapter and a non-null
     * item are required.
     */
    protected boolean selectItem(View view, CheckItem item, boolean newState, boolean callNotify)
    {
        if (!selectable)
            return false;

        if (item == null)
            return false;

        int adapterIdx = getAdapterItemPos(item);
        boolean oldState;
        boolean isChanged;
        boolean cacheChecked;

        try
        {
            // oldState is true when newState differs from the current checked state, and only then
            // are the veto hooks asked. For example, with the item checked and newState false,
            // onUnselectItem runs, and if it returns false nothing changes.
            oldState = newState != item.isChecked();
        }
        catch (Exception ignored)
        {
            oldState = false;
        }

        if (oldState)
        {
            boolean cancel;
            try
            {
                cancel = !(newState ? onSelectItem(view, item, adapterIdx) : onUnselectItem(view, item, adapterIdx));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A hook that throws does not cancel the change.
                cancel = false;
            }

            if (cancel)
                return false;
        }

        try
        {
            // setChecked still runs when the state is already equal; its return value alone
            // decides whether the adapter is notified and the after-change hooks run.
            isChanged = item.setChecked(newState, false);
        }
        catch (Exception ignored)
        {
            isChanged = false;
        }

        if (isChanged)
        {
            if (callNotify && adapterIdx >= 0)
            {
                try
                {
                    // Notifies only when the item has an adapter position.
                    notifyItemChanged(adapterIdx);
                }
                catch (Exception ignored) {}
            }
        }

        if (isChanged)
        {
            try
            {
                // The hook is chosen from the state read back after setChecked, not from newState.
                cacheChecked = item.isChecked();

                if (cacheChecked)
                    onItemSelected(view, item, adapterIdx);
                else
                    onItemUnselected(view, item, adapterIdx);
            }
            catch (Exception ignored) {}
        }

        return isChanged;
    }

    /**
     * Default click hooks do nothing; pos comes from getList, or is -1.
     */
    protected void onClickItem(View view, CheckItem item, int pos)
    {
    }
    protected void onLongClickItem(View view, CheckItem item, int pos)
    {
    }
    /**
     * Default veto hooks allow every change.
     */
    protected boolean onSelectItem(View view, CheckItem item, int adapterIdx)
    {
        return true;
    }
    protected boolean onUnselectItem(View view, CheckItem item, int adapterIdx)
    {
        return true;
    }
    /**
     * Default after-change hooks do nothing; they run only after a real state change.
     */
    protected void onItemSelected(View view, CheckItem item, int adapterIdx)
    {
    }
    protected void onItemUnselected(View view, CheckItem item, int adapterIdx)
    {
    }
}
