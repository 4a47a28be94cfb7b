/*
 * Binds a ConstraintLayout that holds a hint text, a four-column grid RecyclerView of ContentGroup
 * items and two arrow images, and controls how they behave. use binds the child views, then setup
 * attaches the adapter, layout manager and decoration, and makes dragging over an arrow scroll the
 * list on a repeating Ticker. setupConstraints records a shown and a hidden layout for the arrows
 * and starts hidden; showMenu and hideMenu switch between the two. The adapter and the
 * ContentGroupManager may be set in either order, because each setter passes the adapter to the
 * manager once both exist, and the manager is asked to save after each drag move.
 */
package com.dorrelor.viewer.utility.layout;

import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.GroupAdapter;
import com.dorrelor.utility.decoration.FitGridDecoration;
import com.dorrelor.utility.helper.AnimationHelper;
import com.dorrelor.utility.helper.DrawableManipulator;
import com.dorrelor.utility.helper.Ticker;
import com.dorrelor.viewer.utility.container.ContentGroup;
import com.dorrelor.viewer.utility.manager.ContentGroupManager;
import com.zenvitec.adapter.SimpleItemTouchHelper;
import com.zenvitec.tools.Tools;

public class GroupLayout
{
    /**
     * Step in dp for each Ticker tick of the arrow drag scrolling.
     */
    private static final int SCROLL_DISTANCE_DP = 4;

    private View view;

    private ConstraintLayout groupLayout;
    public TextView groupHintView;
    public RecyclerView groupList;
    public GroupAdapter<ContentGroup> groupAdapter;
    public GridLayoutManager groupLayoutManager;
    public ImageView arrowDown, arrowUp;

    /**
     * setShowMenu is the layout as inflated; setHideMenu is the same layout with both arrows
     * pushed past the layout's end edge.
     */
    private ConstraintSet setShowMenu, setHideMenu;

    private ContentGroupManager groupManager;

    public GroupLayout(View view)
    {
        use(view);
    }

    public GroupLayout(View parent, int layoutId)
    {
        use(parent, layoutId);
    }

    public void setGroupManager(ContentGroupManager groupManager) {
        this.groupManager = groupManager;

        // The second argument to the manager is always true here, as it is in setGroupAdapter.
        if(groupManager != null && groupAdapter != null)
            groupManager.setGroupAdapter(groupAdapter, true);
    }

    public void use(View parent, int layoutId)
    {
        // A null parent is ignored; whatever findViewById returns goes to use(View), which drops
        // null and views that are not a ConstraintLayout.
        if(parent != null)
            use(parent.findViewById(layoutId));
    }

    public void use(View view)
    {
        if(view != null) {
            // Any other view type leaves all fields as they were.
            if (view instanceof ConstraintLayout) {
                this.view = view;

                groupLayout = (ConstraintLayout) view;
                groupHintView = groupLayout.findViewById(R.id.group_layout_hint);
                groupList = groupLayout.findViewById(R.id.group_layout_list);
                arrowUp = groupLayout.findViewById(R.id.group_layout_arrow_up);
                arrowDown = groupLayout.findViewById(R.id.group_layout_arrow_down);

                // setup must come before setupConstraints, which clones the layout as it stands at
                // that moment to get the shown state.
                setup();
                setupConstraints();
            }
        }
    }

    public void setup()
    {
        if(groupList != null) {
            if (groupList.getContext() != null) {
                try {
                    // The adapter is attached here only if one was set earlier; otherwise
                    // setGroupAdapter attaches it later.
                    if (groupAdapter != null)
                        groupList.setAdapter(groupAdapter);
                } catch (Exception ignore) {
                }

                // A new four-span vertical grid manager replaces the previous one on every setup
                // call.
                groupLayoutManager = new GridLayoutManager(groupList.getContext(), 4, GridLayoutManager.VERTICAL, false);
                groupList.setLayoutManager(groupLayoutManager);

                //Clear for a new clean start
                try{
                    for(int i = 0; i < groupList.getItemDecorationCount(); i++)
                        groupList.removeItemDecorationAt(i);
                }catch (Exception ignore) {}

                //Grid decoration
                FitGridDecoration groupDecoration = new FitGridDecoration(0);
                // The decoration is added after the existing ones are removed, so repeated setup
                // calls do not stack decorations.
                groupList.addItemDecoration(groupDecoration);
            }
        }

        if(groupLayout != null && arrowDown != null && arrowUp != null)
        {
            // Each DrawableManipulator acts as its arrow's touch listener and is also toggled by
            // that arrow's drag listener through addFilter and removeFilter, using this colour.
            int color = ContextCompat.getColor(groupLayout.getContext(), R.color.actionbar_opacity);
            DrawableManipulator arrowUpManipulator = new DrawableManipulator(color, new Drawable[]{arrowUp.getDrawable()});
            DrawableManipulator arrowDownManipulator = new DrawableManipulator(color, new Drawable[]{arrowDown.getDrawable()});

            arrowUp.setOnTouchListener(arrowUpManipulator);
            arrowDown.setOnTouchListener(arrowDownManipulator);

            View.OnDragListener arrowUpDragListener = new View.OnDragListener() {

                // Each tick scrolls up by the negative distance. With a vertical grid,
                // RecyclerView.scrollBy applies only the y part, so the x value has no effect.
                private Ticker ticker = new Ticker(20)
                {
                    @Override
                    public void onTick()
                    {
                        super.onTick();

                        if(groupList != null) {
                            int distance = Tools.dpToPx(SCROLL_DISTANCE_DP);
                            groupList.scrollBy(-distance, -distance);
                        }
                    }
                };

                @Override
                public boolean onDrag(View view, DragEvent dragEvent)
                {
                    // ENTERED and LOCATION keep the scroll running and the arrow highlighted;
                    // every other action, such as EXITED, DROP or ENDED, stops the ticker and
                    // removes the filter. Returning true for every event, including DRAG_STARTED,
                    // keeps this view receiving the rest of the drag.
                    if(dragEvent.getAction() == DragEvent.ACTION_DRAG_ENTERED || dragEvent.getAction() == DragEvent.ACTION_DRAG_LOCATION)
                    {
                        ticker.start();
                        arrowUpManipulator.addFilter();
                    }else
                    {
                        ticker.stop();
                        arrowUpManipulator.removeFilter();
                    }

                    return true;
                }
            };
            arrowUp.setOnDragListener(arrowUpDragListener);

            View.OnDragListener arrowDownDragListener = new View.OnDragListener()
            {
                // Mirror of the up arrow's ticker, scrolling down by the positive distance on each
                // tick.
                private Ticker ticker = new Ticker(20)
                {
                    @Override
                    public void onTick()
                    {
                        super.onTick();

                        if(groupList != null) {
                            int distance = Tools.dpToPx(SCROLL_DISTANCE_DP);
                            groupList.scrollBy(distance, distance);
                        }
                    }
                };

                @Override
                public boolean onDrag(View view, DragEvent dragEvent)
                {
                    // Same action handling as the up arrow, driving the down ticker and its
                    // manipulator.
                    if(dragEvent.getAction() == DragEvent.ACTION_DRAG_ENTERED || dragEvent.getAction() == DragEvent.ACTION_DRAG_LOCATION)
                    {
                        ticker.start();
                        arrowDownManipulator.addFilter();
                    }else
                    {
                        ticker.stop();
                        arrowDownManipulator.removeFilter();
                    }

                    return true;
                }
            };
            arrowDown.setOnDragListener(arrowDownDragListener);
        }
    }

    public void setupConstraints()
    {
        if(groupLayout != null)
        {
            // setShowMenu is cloned from the live layout, so its contents depend on the layout's
            // state when setupConstraints runs.
            setShowMenu = new ConstraintSet();
            setShowMenu.clone(groupLayout);

            setHideMenu = new ConstraintSet();
            setHideMenu.clone(setShowMenu);

            if (arrowUp != null && arrowDown != null) {
                // Clearing END and tying each arrow's START to the layout's END places the arrows
                // just beyond the right edge, which hides them.
                setHideMenu.clear(arrowUp.getId(), ConstraintSet.END);
                setHideMenu.clear(arrowDown.getId(), ConstraintSet.END);

                setHideMenu.connect(arrowUp.getId(), ConstraintSet.START, groupLayout.getId(), ConstraintSet.END);
                setHideMenu.connect(arrowDown.getId(), ConstraintSet.START, groupLayout.getId(), ConstraintSet.END);
            }

            // Starts in the hidden state without animation.
            switchTo(setHideMenu, false);
        }
    }

    public void showMenu(boolean animate) {
        switchTo(setShowMenu, animate);
    }

    public void hideMenu(boolean animate) {
        switchTo(setHideMenu, animate);
    }

    private void switchTo(ConstraintSet constraintSet) {
        switchTo(constraintSet, true);
    }
    private void switchTo(ConstraintSet constraintSet, boolean animate)
    {
        // Before setupConstraints has run, both sets are null, so showMenu and hideMenu do
        // nothing.
        if(constraintSet != null) {
            if (groupLayout != null) {
                // The set is applied first; when animate is true, AnimationHelper.animate is then
                // called on the layout with 700.
                constraintSet.applyTo(groupLayout);

                if (animate)
                    AnimationHelper.animate(groupLayout, 700);
            }
        }
    }

    public ConstraintLayout getGroupLayout() {
        return groupLayout;
    }

    public void setGroupAdapter(GroupAdapter<ContentGroup> groupAdapter)
    {
        this.groupAdapter = groupAdapter;

        // A null adapter is only stored; a non-null one is attached straight away when the list
        // exists and, if a manager is present, handed to it.
        if(groupAdapter != null && groupList != null) {
            groupList.setAdapter(groupAdapter);

            if(groupManager != null)
                groupManager.setGroupAdapter(this.groupAdapter, true);
        }
    }

    public void makeGroupsDraggable()
    {
        // Long-press dragging of groups is switched on and swiping off; every move reported to
        // onMoveItem asks the manager to postSave, and returning true accepts each move.
        SimpleItemTouchHelper groupTouchHelper = new SimpleItemTouchHelper(groupList)
        {
            @Override
            protected boolean onMoveItem(RecyclerView.ViewHolder viewHolder, int i, int i1)
            {
                if(groupManager != null)
                    groupManager.postSave();

                return true;
            }
        };
        groupTouchHelper.getSettings().setItemViewSwipeEnabled(false);
        groupTouchHelper.getSettings().setLongPressDragEnabled(true);
    }
}
