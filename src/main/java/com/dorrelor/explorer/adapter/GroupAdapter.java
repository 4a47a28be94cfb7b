/*
 * Shows groups in a RecyclerView as image-and-name items, marks the selected group with a
 * background shape, and can accept drag-and-drop onto items. Each bindView builds an ItemSelection
 * from the two shared shapes loaded in onAttachedToRecyclerView and lets subclasses change it
 * through onEditSelection. It then hands the selection to equip, which fills image, name and
 * shape, and to equipDrop, which sets or clears the drag listener. Selection state lives on the
 * groups: a click moves the selected flag and calls onSelect. A group's update listener re-equips
 * the holder last bound to that group, found through boundHolders and the holder's tag.
 */
package com.dorrelor.explorer.adapter;

import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.Group;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract class GroupAdapter<G extends Group> extends SimpleRecyclerFilterAdapter<G, Void>
{
    /**
     * Read by equipDrop at bind time, so a change only reaches views that are bound again, which
     * setDropEnabled does for the visible ones.
     */
    private boolean dropEnabled = false;

    /**
     * Set once per attach; every ItemSelection made in bindView starts with these same two
     * instances, and both stay null if the resources cannot be loaded.
     */
    private Drawable shapeSelected, shapeUnselected;

    // Last holder bound to each group; a group gets its update listener only once.
    private final Map<G, SimpleRecyclerAdapter.ViewHolder> boundHolders = new IdentityHashMap<>();

    public GroupAdapter() { super(); }

    public GroupAdapter(ArrayList<G> list)
    {
        super(list);
    }

    public boolean isDropEnabled()
    {
        return dropEnabled;
    }

    public void setDropEnabled(boolean dropEnabled)
    {
        this.dropEnabled = dropEnabled;
        // Only positions that have a laid-out holder are rebound; off-screen items pick up the new
        // flag when they are next bound. Any exception ends the loop silently.
        try
        {
            if(getRecyclerView() == null || getRecyclerView() == null)
                return;

            for (int i = 0; i < getItemCount(); i++)
            {
                G group = getAtAdapterPos(i);
                // Returns null for positions with no current holder, which the instanceof check
                // skips.
                RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(i);
                if(holder instanceof SimpleRecyclerAdapter.ViewHolder)
                    bindView((SimpleRecyclerAdapter.ViewHolder) holder, group, null, i);
            }
        }catch (Exception e){}
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        Drawable selected = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.group_shape_selected);
        if(selected != null)
        {
            try
            {
                // mutate gives this drawable its own state, so changes made through it do not
                // reach other drawables loaded from the same resource; if mutate throws, the
                // unmutated drawable is kept.
                selected = selected.mutate();
            }catch (Exception e){}
            shapeSelected = selected;
        }

        Drawable unselected = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.group_shape_unselected);
        if(unselected != null)
        {
            try
            {
                unselected = unselected.mutate();
            }catch (Exception e){}
            shapeUnselected = unselected;
        }

        // Called after both shapes are set, so bindings that run from here on already see them.
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    protected View createView(ViewGroup viewGroup, int p2)
    {
        return inflateLayout(viewGroup, R.layout.group_item);
    }

    @Override
    public void bindView(final SimpleRecyclerAdapter.ViewHolder viewHolder, final G group, Void obj, int i)
    {
        if(viewHolder == null || group == null)
            return;

        // A fresh selection per bind, so edits made in onEditSelection apply to this binding only.
        final ItemSelection<G> selection = new ItemSelection<>(group, shapeSelected, shapeUnselected);

        // * edit using listener *
        try
        {
            // Subclasses may swap or remove shapes here; a thrown exception is ignored and binding
            // goes on with whatever the selection holds.
            onEditSelection(selection);
        }catch (Exception e){}

        viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Example: A is selected and B is tapped, so A is unselected, B selected and
                    // onSelect(B, true) runs; tapping A while it is already selected changes
                    // nothing and calls onSelect(A, false).
                    G selected = getSelectedGroup();
                    if(selected != group)
                    {
                        if(selected != null)
                            selected.setSelected(false);
                        if(group != null)
                            group.setSelected(true);
                    }
                    onSelect(group, selected != group);
                }
            });

        // Listener
        viewHolder.itemView.setTag(R.id.group_item_image_layout, selection);
        // IdentityHashMap compares groups by reference; put returns the previous holder, so the
        // listener is added only on a group's first bind, and later binds just replace the stored
        // holder.
        if(boundHolders.put(group, viewHolder) == null)
            group.getUpdateListener().addListener(new Runnable()
                {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run()
                    {
                        // Re-equips only if the stored holder still carries a selection for this
                        // same group; once the holder is rebound to another group, its tag names
                        // that group and the update is skipped.
                        SimpleRecyclerAdapter.ViewHolder holder = boundHolders.get(group);
                        Object tag = holder == null ? null : holder.itemView.getTag(R.id.group_item_image_layout);
                        if(tag instanceof ItemSelection && ((ItemSelection<?>) tag).getGroup() == group)
                            equip(holder, group, (ItemSelection<G>) tag);
                    }
                });

        // View setup
        // - equip
        equip(viewHolder, group, selection);
        // - drop
        equipDrop(viewHolder, group, selection);
    }

    /**
     * Image, name and shape are each set in their own try block, so a failure in one still lets
     * the others apply.
     */
    private void equip(SimpleRecyclerAdapter.ViewHolder viewHolder, G group, ItemSelection<G> selection)
    {
        if(viewHolder == null || group == null)
            return;
        ViewGroup imageLayout = (ViewGroup) viewHolder.findViewById(R.id.group_item_image_layout);
        ImageView image = (ImageView) viewHolder.findViewById(R.id.group_item_image);
        TextView name = (TextView) viewHolder.findViewById(R.id.group_item_name);

        // Edit views
        // Image
        try
        {
            // Uses the group's drawable when it has one, otherwise its bitmap.
            if(group.hasDrawableImage())
            {
                image.setImageDrawable(group.getImage(getContext()));
            }
            else
            {
                image.setImageBitmap(group.getBitmap());
            }
        }catch (Exception e){}

        // Name
        try
        {
            name.setText(group.getName(getContext()));
        }catch (Exception e){}

        // Shape
        if(selection != null)
            try
            {
                // The selected shape is used only for a selected group that has one; otherwise the
                // unselected shape is used if present. With neither, the background keeps whatever
                // an earlier binding left.
                if(group.isSelected() && selection.hasShapeSelected())
                {
                    imageLayout.setBackground(selection.getShapeSelected());
                }
                else if(selection.hasShapeUnselected())
                {
                    imageLayout.setBackground(selection.getShapeUnselected());
                }
            }catch (Exception e){}
    }

    private void equipDrop(SimpleRecyclerAdapter.ViewHolder viewHolder, final G group, final ItemSelection<G> selection)
    {
        if(viewHolder == null || group == null)
            return;

        // Captured for the drag listener, which changes this layout's background while an item is
        // hovered.
        final ViewGroup imageLayout = (ViewGroup) viewHolder.findViewById(R.id.group_item_image_layout);

        // Group drop listener
        if(dropEnabled)
            viewHolder.itemView.setOnDragListener(new View.OnDragListener()
                {
                    // Per-listener flag that pairs each enter with one exit, so the +0.1 and -0.1
                    // scale changes cancel out. After a drop, the following ACTION_DRAG_ENDED
                    // finds it false and does nothing.
                    private boolean hovering = false;

                    @Override
                    public boolean onDrag(View p1, DragEvent p2)
                    {
                        if (p2.getAction() == DragEvent.ACTION_DRAG_ENTERED)
                        {
                            if (!hovering)
                            {
                                hovering = true;
                                // The selected shape is shown only as a temporary highlight on
                                // unselected groups, and only when both shapes exist so the exit
                                // branch can restore it.
                                if(selection != null && !group.isSelected() && selection.canSelectAndUnselect())
                                    imageLayout.setBackground(selection.getShapeSelected());
                                AdditiveAnimator.animate(viewHolder.itemView).scaleBy(0.1f).start();
                            }
                        }
                        else if (p2.getAction() == DragEvent.ACTION_DRAG_EXITED || p2.getAction() == DragEvent.ACTION_DRAG_ENDED || p2.getAction() == DragEvent.ACTION_DROP)
                        {
                            if (hovering)
                            {
                                hovering = false;
                                if(selection != null && !group.isSelected() && selection.canSelectAndUnselect())
                                    imageLayout.setBackground(selection.getShapeUnselected());
                                AdditiveAnimator.animate(viewHolder.itemView).scaleBy(-0.1f).start();
                            }
                        }
                        try
                        {
                            // Delivered on every ACTION_DROP, whether or not an enter was seen.
                            if (p2.getAction() == DragEvent.ACTION_DROP)
                                onDropOnto(group, p2);
                        }catch (Exception e){}
                        // Returning true, including for ACTION_DRAG_STARTED, keeps this view
                        // receiving the later events of the drag.
                        return true;
                    }
                });
            else
                viewHolder.itemView.setOnDragListener(null);
    }

    // - returns null if no group is selected
    public G getSelectedGroup()
    {
        // Returns the first selected group in list order; any exception while iterating also
        // yields null.
        try
        {
            for(G group : getList())
                if(group.isSelected())
                    return group;
        }catch (Exception e){}
        return null;
    }

    /**
     * The flag is true when the tap moved the selection to this group and false when the group was
     * already selected.
     */
    public abstract void onSelect(G group, boolean selected);

    /**
     * Runs for each drop on an item while drops are enabled; exceptions from it are ignored by the
     * drag listener. Does nothing unless overridden, as does onEditSelection.
     */
    public void onDropOnto(G group, DragEvent dragEvent) {}

    // override to edit items on selection
    public void onEditSelection(final ItemSelection<G> selection) {}

    /**
     * Per-binding holder of a group and its two shapes; canSelectAndUnselect needs both, and only
     * then does the drag highlight change backgrounds.
     */
    public static class ItemSelection<G>
    {
        private G group;

        private Drawable shapeSelected, shapeUnselected;

        public ItemSelection(G group, Drawable shapeSelected, Drawable shapeUnselected)
        {
            this.group = group;

            this.shapeSelected = shapeSelected;
            this.shapeUnselected = shapeUnselected;
        }

        public G getGroup()
        {
            return group;
        }

        public Drawable getShapeSelected()
        {
            return shapeSelected;
        }

        public void setShapeSelected(Drawable shapeSelected)
        {
            this.shapeSelected = shapeSelected;
        }

        public boolean hasShapeSelected()
        {
            return shapeSelected != null;
        }

        public Drawable getShapeUnselected()
        {
            return shapeUnselected;
        }

        public void setShapeUnselected(Drawable shapeUnselected)
        {
            this.shapeUnselected = shapeUnselected;
        }

        public boolean hasShapeUnselected()
        {
            return shapeUnselected != null;
        }

        public boolean canSelectAndUnselect()
        {
            return hasShapeSelected() && hasShapeUnselected();
        }
    }
}
