/*
 * Lets the user pick explorer pages from a tree dialog, and lets code set those selections
 * directly. The tree is built from ExplorerPage with a PageProvider and handed to the TreeDialog
 * base through withTree. Later calls read it back with getTree and walk it depth-first from the
 * root. Page nodes are matched by reference against the requested ExplorerPage values, and their
 * Selectable items are changed only when the current state differs. Every public method is
 * synchronized on the dialog, and each walk also locks the child manager and the item it changes.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorrelor.explorer.init.ExplorerPage;
import com.zenvitec.interfaces.Item;
import com.zenvitec.interfaces.Selectable;
import com.zenvitec.struct.Tree;

/**
 * Tree dialog whose nodes carry explorer pages; selection changes go through the Selectable items
 * held by those nodes.
 */
public class PageSelectorDialog extends TreeDialog<Item> {

    /// page selector listener ///
    public interface SelectorListener extends Listener<Item> { }
    //////////////////////////////

    public PageSelectorDialog(Context context) {
        // Builds a one-level tree at once but does not show it; showing is left to the caller.
        this(context, true, 1);
    }

    public PageSelectorDialog(@NonNull Context context, boolean createTree, int maxLevel) {
        super(context);

        // When createTree is false no tree exists yet, so setPagesSelected answers false and
        // changeSelectionOfAll answers true until createTree is called.
        if (createTree)
            createTree(maxLevel, false);
    }

    /// methods ///
    public synchronized void createTree(int maxLevel) {
        // Same as the two-argument form, but shows the dialog once the tree is attached.
        createTree(maxLevel, true);
    }

    public synchronized void createTree(int maxLevel, boolean showAfter) {
        try {
            Tree<Item> tree = Tree.with(maxLevel, ExplorerPage.class);

            ExplorerPage.PageProvider pageProvider = new ExplorerPage.PageProvider();

            // Any failure while building or attaching the tree is caught below and marks the
            // dialog as not showable instead of propagating.
            withTree(tree, false, pageProvider, showAfter);
        }catch (Throwable e) {
            e.printStackTrace();
            setShowable(false);
        }
    }

    public synchronized @Nullable Boolean setPageSelected(@Nullable ExplorerPage page, boolean selected) {
        // A null page becomes a null array, which setPagesSelected treats as nothing to do and
        // answers true.
        return setPagesSelected(page != null ? new ExplorerPage[] { page } : null, selected);
    }

    /**
     * Returns true when no pages are given, false when there is no tree, and null if any non-null
     * page is found nowhere in the tree; otherwise it returns the outcome reported for the pages
     * that were found.
     */
    public synchronized @Nullable Boolean setPagesSelected(@Nullable ExplorerPage[] pages, boolean selected) {
        if (pages != null && pages.length > 0) {

            Tree tree = getTree();
            if (tree != null) {

                Tree.ItemGroup root = tree.getRoot();
                // Once null, result stays null for the rest of the loop; while non-null it takes
                // each page's outcome in turn, so the last page found decides.
                Boolean result = true;

                synchronized (pages) {
                    for (ExplorerPage item:pages) {
                        if (item != null) {
                            Boolean resultTemp = setPageSelectedRec(root, item, selected);
                            if (resultTemp == null)
                                result = null;
                            else if (result != null)
                                result = resultTemp;
                        }
                    }
                }

                return result;

            }else
                return false;

        }else
            return true;
    }

    /**
     * Searches depth-first for the node holding page and applies the selection there, stopping at
     * the first match. Returns null when no node in this subtree holds the page; otherwise true if
     * the item already had the wanted state, or the result of setSelected.
     */
    private synchronized @Nullable Boolean setPageSelectedRec(@NonNull Tree.Item treeItem, @NonNull ExplorerPage page, boolean selected) {

        if (treeItem instanceof ExplorerPage.TreeItemPage) {
            ExplorerPage.TreeItemPage itemPage = (ExplorerPage.TreeItemPage) treeItem;

            // Compares by reference, so only the same ExplorerPage instance matches.
            if (itemPage.getPage() == page) {
                Item item = itemPage.getItem();

                // An item that is not Selectable, or cannot be selected, counts as success for a
                // deselect request and as failure for a select request.
                if (item instanceof Selectable) {
                    Selectable sItem = (Selectable) item;
                    if (sItem.isSelectable()) {

                        synchronized (sItem) {
                            boolean isSelected = sItem.isSelected();
                            // Calling setSelected only on a real change keeps an item that already
                            // has the wanted state from being set again.
                            boolean requestChange = isSelected != selected;

                            if (requestChange) {
                                return sItem.setSelected(selected);
                            } else
                                return true;
                        }

                    } else
                        return !selected;
                } else
                    return !selected;
            }
        }

        // A page node that does not match still falls through here, so its own children are
        // searched too.
        if (treeItem instanceof Tree.ItemManager) {
            Tree.ItemManager manager = (Tree.ItemManager) treeItem;
            Boolean result = null;

            synchronized (manager) {
                int count = manager.getChildCount();
                // The loop stops at the first child subtree that yields a non-null answer.
                for (int i=0;result == null && i<count;i++) {
                    Tree.Item child = manager.getChildAt(i);
                    if (child != null)
                        result = setPageSelectedRec(child, page, selected);
                }
            }

            return result;
        }

        // A leaf that neither holds the page nor has children reports not found.
        return null;
    }

    /**
     * Same as the four-argument form, with no level expanded.
     */
    public synchronized boolean changeSelectionOfAll(boolean selected, @Nullable ExplorerPage[] chosen, @Nullable ExplorerPage[] excluded) {
        return changeSelectionOfAll(selected, chosen, excluded, false);
    }

    /**
     * Null arrays become empty ones so the recursion can loop without null checks. With no tree
     * there is nothing to change, and the call reports true.
     */
    public synchronized boolean changeSelectionOfAll(boolean selected, @Nullable ExplorerPage[] chosen, @Nullable ExplorerPage[] excluded, boolean expandAfterSelection) {
        if (chosen == null) chosen = new ExplorerPage[0];
        if (excluded == null) excluded = new ExplorerPage[0];

        Tree tree = getTree();
        if (tree != null) {

            Tree.ItemGroup root = tree.getRoot();
            return changeSelectionOfAllRec(root, selected, chosen, excluded, expandAfterSelection);

        }else
            return true;
    }

    /**
     * Visits every node, sets each page item that is not excluded, and returns the AND of all
     * outcomes beneath treeItem.
     */
    private synchronized boolean changeSelectionOfAllRec(@NonNull Tree.Item treeItem, boolean selected, @NonNull ExplorerPage[] chosen, @NonNull ExplorerPage[] excluded, boolean expand) {
        boolean result = true;
        boolean change = true;

        if (treeItem instanceof ExplorerPage.TreeItemPage) {
            ExplorerPage.TreeItemPage itemPage = (ExplorerPage.TreeItemPage) treeItem;
            boolean isExcluded = false;

            for (ExplorerPage item : excluded) {
                if (item != null) {
                    isExcluded = item == itemPage.getPage();

                    if (isExcluded)
                        break;
                }
            }

            // Excluded pages are left untouched and count as success.
            if (!isExcluded) {
                boolean ok = false;

                for (ExplorerPage item : chosen) {
                    if (item != null) {
                        ok = item == itemPage.getPage();

                        if (ok)
                            break;
                    }
                }

                // Chosen pages get the opposite of selected and all others get selected. With
                // selected true, an unchosen page is wanted selected (false != true) and a chosen
                // one deselected; with selected false, only chosen pages end up selected.
                boolean wantedSelection = ok != selected;

                Item item = itemPage.getItem();
                if (item instanceof Selectable) {
                    Selectable sItem = (Selectable) item;
                    // An item that cannot be selected succeeds only when the wanted state is
                    // deselected.
                    if (sItem.isSelectable()) {

                        synchronized (sItem) {
                            boolean isSelected = sItem.isSelected();
                            boolean requestChange = isSelected != wantedSelection;

                            if (requestChange)
                                result = sItem.setSelected(wantedSelection);
                        }

                    }else
                        result = !wantedSelection;
                }else
                    result = !wantedSelection;

                // Only a page that ends up selected, and whose change succeeded, expands its
                // level.
                if (wantedSelection && result && expand) {
                    Tree.Helper.setLevelExpanded(treeItem, true);
                }
            }

            // Marks a page node so the reset below does not discard its outcome.
            change = false;
        }

        if (change) {
            // Non-page items start from true, and this value is then ANDed with their
            // children.
            result = true;

            // Non-page nodes expand whenever the call selects, whatever happens to their children.
            if (selected && expand) {
                Tree.Helper.setLevelExpanded(treeItem, true);
            }
        }

        if (treeItem instanceof Tree.ItemManager) {
            Tree.ItemManager manager = (Tree.ItemManager) treeItem;

            synchronized (manager) {
                int count = manager.getChildCount();
                // Uses the non-short-circuit & so every child is still visited after a failure;
                // one false anywhere makes the result false.
                for (int i=0;i<count;i++) {
                    Tree.Item child = manager.getChildAt(i);
                    if (child != null)
                        result = result & changeSelectionOfAllRec(child, selected, chosen, excluded, expand);
                }
            }

        }

        return result;
    }
    //////////////
}
