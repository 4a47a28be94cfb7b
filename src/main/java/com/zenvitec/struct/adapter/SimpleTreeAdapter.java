/*
 * Flattens a Tree into the filter adapter's list and draws each node as an indented Row. collect()
 * walks the expanded groups depth-first into getList(), and reload() or update() then redraws.
 * bindView combines each node with the E item from the provider. The tree and the root flag are
 * read only when collect runs. Clicking a row changes the list itself: it toggles the group,
 * rebuilds the list and then notifies the listener. The public holders and flags are read again on
 * every bind, so changes to them show on the next bind.
 */
package com.zenvitec.struct.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.holder.ColorHolder;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.Selectable;
import com.zenvitec.struct.Tree;

import java.util.List;

/**
 * Shows a Tree as an indented list: the children of every expanded group, optionally with the
 * root. A click on a group with children expands or collapses it. Each node is shown through the
 * Item the provider makes for it. Settings passed with update false wait for reloadTreeData() or
 * the next attach to a RecyclerView.
 */
public class SimpleTreeAdapter<E extends com.zenvitec.interfaces.Item> extends SimpleRecyclerFilterAdapter<Tree.Item, E> {
    /**
     * Start padding per shown level. A node at shown level 2 gets 8 + 16 * 2 = 40 dp.
     */
    private static final int INDENT_DP = 16;

    /**
     * Shown only on groups that have children, rotated 180 degrees while the group is expanded.
     */
    public final ImageHolder arrow = ImageHolder.withIconRes(android.R.drawable.arrow_down_float);
    /**
     * Each color is resolved on every bind. A pressed or selected color that resolves to null
     * leaves that background state transparent.
     */
    public final ColorHolder pressedColor = ColorHolder.create();
    public final ColorHolder selectedColor = ColorHolder.create();
    /**
     * When either text color resolves to null, the TextView is left with the color it already has.
     */
    public final ColorHolder textColor = ColorHolder.create();
    public final ColorHolder subTextColor = ColorHolder.create();
    public boolean textIsSingleLine;
    public boolean subTextIsSingleLine;

    /**
     * Read only by collect(), so a new tree shows only after reloadTreeData().
     */
    private Tree<?> tree;
    /**
     * With showRoot, the root is the first row at level 0, and its children are listed only while
     * it is expanded.
     */
    private boolean showRoot;
    private OnClickListener<E> onClickListener;

    public void setTree(Tree<?> tree, boolean update) {
        this.tree = tree;
        if (update)
            reloadTreeData();
    }

    public void setShowRoot(boolean showRoot, boolean update) {
        this.showRoot = showRoot;
        if (update)
            reloadTreeData();
    }

    /**
     * The provider turns each Tree.Item into the E item passed to bindView. bindView also copes
     * with a null item.
     */
    public void setProvider(Provider<Tree.Item, E> provider, boolean update) {
        setProvider(provider);
        if (update)
            reloadTreeData();
    }

    public void setOnClickListener(OnClickListener<E> onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Lists the visible nodes of the tree again and redraws the list.
     */
    public synchronized void reloadTreeData() {
        collect();
        reload();
    }

    private void collect() {
        // The base adapter's own list, cleared and refilled. With no tree it stays empty.
        List<Tree.Item> list = getList();
        list.clear();
        if (tree == null)
            return;
        Tree.ItemGroup root = tree.getRoot();
        if (showRoot)
            list.add(root);
        // Without showRoot, the root's children are always listed, whether or not the root is
        // expanded.
        if (!showRoot || root.isExpanded())
            collect(root, list);
    }

    /**
     * Pre-order walk: each child is followed by its subtree if it is an expanded group. A
     * collapsed group therefore hides all of its descendants, whatever their own flags. Example:
     * root with A (expanded, child a1) and B (collapsed, child b1) gives A, a1, B.
     */
    private static void collect(Tree.ItemGroup group, List<Tree.Item> list) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Tree.Item child = group.getChildAt(i);
            list.add(child);
            if (child instanceof Tree.ItemGroup && ((Tree.ItemGroup) child).isExpanded())
                collect((Tree.ItemGroup) child, list);
        }
    }

    /**
     * Settings made without update take effect here at the latest.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        reloadTreeData();
    }

    /**
     * The cast truncates, so 8.7 px becomes 8.
     */
    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        // Every node uses the same Row class, whatever the viewType.
        return new Row(parent.getContext());
    }

    @Override
    protected void bindView(ViewHolder holder, final Tree.Item node, final E item, int position) {
        final Row row = (Row) holder.itemView;
        final Context context = row.getContext();

        // Tree.getLevel counts the groups above the node. Without the root row, its children move
        // up to level 0. Example: a grandchild of the root has getLevel 2; without showRoot that
        // becomes 1, giving 8 + 16 = 24 dp of padding.
        int level = Tree.getLevel(node) - (showRoot ? 0 : 1);
        row.setPaddingRelative(dp(context, 8 + INDENT_DP * Math.max(level, 0)), row.getPaddingTop(), dp(context, 8), row.getPaddingBottom());

        // With a null item, null is passed to the holder helper for every image and text slot.
        ImageHolder.applyToOrSetGone(item != null ? item.getImage() : null, row.image);
        ImageHolder.applyToOrSetGone(item != null ? item.getSubImage() : null, row.subImage);
        TextHolder.applyToOrHide(item != null ? item.getText() : null, row.text);
        TextHolder.applyToOrHide(item != null ? item.getSubText() : null, row.subText);
        row.text.setSingleLine(textIsSingleLine);
        row.subText.setSingleLine(subTextIsSingleLine);
        Integer color = textColor.getColor(context);
        if (color != null)
            row.text.setTextColor(color);
        color = subTextColor.getColor(context);
        if (color != null)
            row.subText.setTextColor(color);

        // An empty group is treated as a leaf: it gets no arrow and does not toggle on click.
        final boolean group = node instanceof Tree.ItemGroup && ((Tree.ItemGroup) node).getChildCount() > 0;
        if (group) {
            ImageHolder.applyToOrSetGone(arrow, row.arrow);
            row.arrow.setRotation(((Tree.ItemGroup) node).isExpanded() ? 180 : 0);
        } else {
            row.arrow.setVisibility(View.GONE);
        }

        // A Selectable E item decides the selection. Otherwise only an IItem node's own fields
        // count, and any other node is never shown as selected.
        boolean selected;
        if (item instanceof Selectable)
            selected = ((Selectable) item).isSelectable() && ((Selectable) item).isSelected();
        else
            selected = node instanceof Tree.IItem && ((Tree.IItem) node).selectable && ((Tree.IItem) node).selected;
        Integer pressed = pressedColor.getColor(context);
        Integer selection = selected ? selectedColor.getColor(context) : null;
        // A new drawable is made on each bind. The pressed state is added first because
        // StateListDrawable uses the first matching entry, and the empty state set matches every
        // state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed != null ? pressed : Color.TRANSPARENT));
        background.addState(new int[0], new ColorDrawable(selection != null ? selection : Color.TRANSPARENT));
        row.setBackground(background);

        // The group flag was captured at bind time. After a toggle, collect() rebuilds the list
        // before update() redraws it, and the listener runs afterwards.
        row.setOnClickListener(v -> {
            if (group) {
                Tree.ItemGroup itemGroup = (Tree.ItemGroup) node;
                itemGroup.setExpanded(!itemGroup.isExpanded());
                collect();
                update();
            }
            if (onClickListener != null)
                onClickListener.onClick(node, item);
        });
        // The long click is consumed only when a listener exists and returns true.
        row.setOnLongClickListener(v -> onClickListener != null && onClickListener.onLongClick(node, item));
    }

    /**
     * Built in code from left to right: main image, a text column that takes the remaining width,
     * sub image, then arrow.
     */
    private static class Row extends LinearLayout {
        final ImageView image;
        final ImageView subImage;
        final ImageView arrow;
        final TextView text;
        final TextView subText;

        Row(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(context, 48));
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = dp(context, 8);
            setPaddingRelative(pad, pad, pad, pad);

            image = new ImageView(context);
            LayoutParams imageParams = new LayoutParams(dp(context, 32), dp(context, 32));
            imageParams.setMarginEnd(dp(context, 16));
            addView(image, imageParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            subText = new TextView(context);
            subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            texts.addView(text);
            texts.addView(subText);
            // A width of 0 with weight 1 lets the text column fill the space the fixed-size images
            // leave.
            addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            subImage = new ImageView(context);
            addView(subImage, new LayoutParams(dp(context, 24), dp(context, 24)));
            arrow = new ImageView(context);
            addView(arrow, new LayoutParams(dp(context, 24), dp(context, 24)));
        }
    }

    public interface OnClickListener<E> {
        void onClick(Tree.Item node, E item);

        boolean onLongClick(Tree.Item node, E item);
    }
}
