/*
 * Dialog that lists a Tree in a RecyclerView through a SimpleTreeAdapter and reports item clicks
 * to a Listener. Tree, root visibility, provider and filter are kept in fields until create()
 * builds the adapter from them. After that, the with* methods also forward each change to the
 * adapter, optionally reloading it. A click that the listener answers with true closes the dialog.
 * Cancelling notifies onCancel. There is no accept button. Subclasses can change colors, dividers
 * and the finished views through applyColors, applyDecoration and applyModification.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.tools.ColorUtils;
import com.dorrelor.utility.tools.UIUtils;
import com.zenvitec.adapter.SimpleRecyclerAdapter.Provider;
import com.zenvitec.container.SimpleFilter;
import com.zenvitec.decoration.DividerTreeItemDecoration;
import com.zenvitec.interfaces.Item;
import com.zenvitec.struct.Tree;
import com.zenvitec.struct.adapter.SimpleTreeAdapter;
import com.zenvitec.tools.Tools;

public class TreeDialog<E extends Item> extends CustomMaterialDialog
{
    private Tree tree;
    private boolean showRoot;
    private Provider<Tree.Item, E> provider;
    private SimpleFilter<Tree.Item, E> filter;

    /**
     * Levels that get divider lines; null removes all dividers.
     */
    private int[] levelDecoration;

    private RecyclerView treeView;
    private RecyclerView.LayoutManager treeManager;
    private SimpleTreeAdapter<E> treeAdapter;

    private Listener<E> listener;

    public TreeDialog(Context context)
    {
        // Without a tree the dialog is not showable until withTree supplies one.
        this(context, null, false, null, new int[]{1});
    }

    public TreeDialog(Context context, Tree tree, boolean showRoot, Provider<Tree.Item, E> provider, int[] levelDecoration)
    {
        super(context, R.layout.tree_dialog);
        // Passes update=false because no adapter exists yet; withLevelDecoration likewise only
        // stores the array, since applyDecoration returns while treeView is null.
        withTree(tree, showRoot, provider, false);
        withLevelDecoration(levelDecoration);

        this.negativeText = getContext().getString(R.string.cancel_dialog);
        this.positiveText = getContext().getString(R.string.accept_dialog);

        this.negativeButton = true;
        // Only cancel is shown; a choice is made by clicking an item.
        this.positiveButton = false;

        setCancelable(true);
    }

    public void withTree(Tree tree, boolean showRoot, Provider<Tree.Item, E> provider)
    {
        withTree(tree, showRoot, provider, true);
    }

    /**
     * Showability follows whether a tree is set. The three adapter setters skip their own reloads
     * so that at most one reloadTreeData runs.
     */
    public void withTree(Tree tree, boolean showRoot, Provider<Tree.Item, E> provider, boolean update)
    {
        this.tree = tree;
        this.showRoot = showRoot;
        setShowable(this.tree != null);
        this.provider = provider;
        if(treeAdapter != null)
        {
            treeAdapter.setProvider(provider, false);
            treeAdapter.setTree(this.tree, false);
            treeAdapter.setShowRoot(showRoot, false);
            if(update)
                treeAdapter.reloadTreeData();
        }
    }

    public void withShowRoot(boolean showRoot)
    {
        withShowRoot(showRoot, true);
    }

    public void withShowRoot(boolean showRoot, boolean update)
    {
        this.showRoot = showRoot;
        if(treeAdapter != null)
        {
            treeAdapter.setShowRoot(showRoot, update);
        }
    }

    public void withProvider(Provider<Tree.Item, E> provider)
    {
        withProvider(provider, true);
    }

    public void withProvider(Provider<Tree.Item, E> provider, boolean update)
    {
        this.provider = provider;
        if(treeAdapter != null)
        {
            treeAdapter.setProvider(provider, update);
        }
    }

    public void withFilter(SimpleFilter<Tree.Item, E> filter)
    {
        withFilter(filter, true);
    }

    public void withFilter(SimpleFilter<Tree.Item, E> filter, boolean update)
    {
        this.filter = filter;
        if(treeAdapter != null)
        {
            treeAdapter.setFilter(filter, update);
        }
    }

    /**
     * Once the view exists, this replaces all current item decorations with ones for the new
     * levels.
     */
    public void withLevelDecoration(int[] levelDecoration)
    {
        this.levelDecoration = levelDecoration;
        applyDecoration();
    }

    public Tree getTree() {
        return tree;
    }

    public boolean isShowRoot() {
        return showRoot;
    }

    /**
     * Prefers a non-null provider from the adapter and copies it into the field so both stay in
     * step.
     */
    public Provider<Tree.Item, E> getProvider()
    {
        if(treeAdapter != null)
        {
            Provider<Tree.Item, E> provider = treeAdapter.getProvider();
            if(provider != null)
                this.provider = provider;
        }
        return provider;
    }

    public SimpleFilter<Tree.Item, E> getFilter() {
        if(treeAdapter != null)
        {
            SimpleFilter<Tree.Item, E> filter = treeAdapter.getFilter();
            if(filter != null)
                this.filter = filter;
        }
        return filter;
    }

    public RecyclerView getTreeView() {
        return treeView;
    }

    public RecyclerView.LayoutManager getTreeManager() {
        return treeManager;
    }

    public SimpleTreeAdapter<E> getTreeAdapter() {
        return treeAdapter;
    }

    public void setListener(Listener<E> listener) {
        this.listener = listener;
    }

    @Override
    protected void create(View customView)
    {
        setToolbarById(R.id.dialog_toolbar_bar);

        treeView = findViewById(R.id.tree_dialog_tree);
        treeManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        treeView.setLayoutManager(treeManager);

        // The filter, provider and root flag are all set without reloading before the tree, and
        // the adapter is only then attached to the view.
        treeAdapter = new SimpleTreeAdapter<>();
        treeAdapter.setFilter(filter, false);
        treeAdapter.setProvider(provider, false);
        treeAdapter.setShowRoot(showRoot, false);
        treeAdapter.setTree(tree, false);
        treeView.setAdapter(treeAdapter);

        treeAdapter.setOnClickListener(new SimpleTreeAdapter.OnClickListener<E>() {
            @Override
            public void onClick(Tree.Item node, E item)
            {
                try
                {
                    // With no listener, or when onClick returns false or throws, the dialog stays
                    // open; only a true result destroys it.
                    if(listener == null)
                        return;
                    if(!listener.onClick(node, item))
                        return;
                }catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
                try
                {
                    destroy();
                }catch (Exception e) {    }
            }

            @Override
            public boolean onLongClick(Tree.Item node, E item)
            {
                try
                {
                    // Returns the listener's answer, or true when there is no listener or it
                    // throws.
                    if(listener != null)
                        return listener.onLongClick(node, item);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                return true;
            }
        });

        applyColors(treeAdapter);
        applyDecoration();

        // Runs last so subclasses see the adapter with colors and dividers applied.
        applyModification(tree, treeView, treeManager, treeAdapter);
    }

    /**
     * Theme attributes are read in a fixed order, so colors[0..4] map to arrow tint, text,
     * subtext, selection and press. When the accent color can be read, it replaces the selection
     * color at 12% alpha.
     */
    protected void applyColors(SimpleTreeAdapter<E> treeAdapter)
    {
        if(treeAdapter == null)
            return;
        Integer accentColor = null;
        try
        {
            accentColor = ColorManager.init(getContext()).getCurrentColor();
        }catch (Throwable e) {    }
        try
        {
            int[] defaultColorRes = new int[] {R.attr.foregroundColorPrimary, R.attr.textColorPrimary, R.attr.textColorSecondary, R.attr.indicatorSelected, R.attr.colorControlHighlight};
            Integer[] colors = UIUtils.getColors(getContext(), defaultColorRes, (Integer[]) null);
            if(accentColor != null)
            {
                colors[3] = ColorUtils.setAlphaF(accentColor, 0.12F);
            }
            treeAdapter.arrow.tint.color = colors[0];
            treeAdapter.textColor.color = colors[1];
            treeAdapter.subTextColor.color = colors[2];
            treeAdapter.selectedColor.color = colors[3];
            treeAdapter.pressedColor.color = colors[4];
        }catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Vertical inset in dp applied above and below each divider.
     */
    private static final int DIVIDER_INSETS_DP = 8;
    private void applyDecoration()
    {
        if(treeView == null)
            return;
        try
        {
            // Removes every decoration, including any added by applyModification, before the
            // levels decide whether a new one is added.
            while (treeView.getItemDecorationCount() > 0)
                treeView.removeItemDecorationAt(0);
        }catch (Exception e) {  }

        if(levelDecoration == null)
            return;

        applyDecoration(tree, treeView);
    }

    protected void applyDecoration(Tree tree, RecyclerView treeView)
    {
        if(treeView == null)
            return;

        // Math.max keeps the inset at zero or above whatever dpToPx returns.
        int dividerInsets = Math.max(Tools.dpToPx(DIVIDER_INSETS_DP), 0);

        // Dividers are drawn for the last item but not the first, only at the levels in
        // levelDecoration.
        DividerTreeItemDecoration itemDecoration = new DividerTreeItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        itemDecoration.setShowAfter(false);
        itemDecoration.setShowForFirst(false);
        itemDecoration.setShowForLast(true);
        itemDecoration.setVerticalInsets(dividerInsets, dividerInsets);

        itemDecoration.setShowForLevels(levelDecoration);

        treeView.addItemDecoration(itemDecoration);
    }

    @Override
    protected void onDeny()
    {
        // Runs the base denial first, then tells the listener that the dialog was cancelled.
        super.onDeny();
        try {
            if(listener != null)
                listener.onCancel();
        }catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onAccept()
    {
        super.onAccept();
    }

    /**
     * Hook that receives the finished views at the end of create(); it does nothing unless
     * overridden.
     */
    protected void applyModification(Tree tree, RecyclerView treeView, RecyclerView.LayoutManager treeManager, SimpleTreeAdapter<E> treeAdapter) { }

    /**
     * onClick's result decides whether the dialog closes; by default onLongClick returns true and
     * onCancel does nothing.
     */
    public interface Listener<E extends Item>
    {
        boolean onClick(Tree.Item node, E item);
        default boolean onLongClick(Tree.Item node, E item) { return true; }
        default void onCancel() { }
    }
}
