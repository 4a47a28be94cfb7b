package com.zenvitec.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of items under an always expanded root group. T names the kind of values the tree's items
 * stand for; the tree itself does not use it.
 */
public class Tree<T> {
    private final ItemGroup root = new Root();

    public ItemGroup getRoot() {
        return root;
    }

    /**
     * Builds a tree from the constants of an enum of creators, in declaration order. A creator's
     * level (1 = child of the root) places its item under the last group created one level above;
     * a null level, or a level with no such group, leaves the creator out.
     */
    public static <T, O> Tree<T> with(O options, Class<? extends ItemCreator<O>> creatorClass) {
        Tree<T> tree = new Tree<>();
        List<ItemGroup> path = new ArrayList<>();
        path.add(tree.root);
        for (ItemCreator<O> creator : creatorClass.getEnumConstants()) {
            Integer level = creator.getLevel(options);
            if (level == null || level < 1 || level > path.size())
                continue;
            Item item = creator.create(options);
            while (item instanceof ItemGroup && path.size() > level)
                path.remove(path.size() - 1);
            path.get(level - 1).attachChild(item);
            if (item instanceof ItemGroup)
                path.add((ItemGroup) item);
        }
        return tree;
    }

    /**
     * Number of groups above the item: 0 for the root, 1 for its children.
     */
    public static int getLevel(Item item) {
        int level = 0;
        for (ItemGroup parent = item.getParent(); parent != null; parent = parent.getParent())
            level++;
        return level;
    }

    public interface Item {
        ItemGroup getParent();
    }

    public interface ItemManager {
        void attachChild(Item child);

        int getChildCount();

        Item getChildAt(int index);
    }

    public interface ItemGroup extends Item, ItemManager {
        boolean isExpanded();

        void setExpanded(boolean expanded);
    }

    /**
     * Makes one tree item from options; a null level hides it.
     */
    public interface ItemCreator<O> {
        Integer getLevel(O options);

        Item create(O options);
    }

    /**
     * A leaf. While selectable, its selected state is shown by the tree adapter.
     */
    public abstract static class IItem implements Item {
        public boolean selectable = true;
        public boolean selected;
        private ItemGroup parent;

        @Override
        public ItemGroup getParent() {
            return parent;
        }
    }

    /**
     * A group, collapsed until expanded.
     */
    public abstract static class IItemGroup extends IItem implements ItemGroup {
        private final List<Item> children;
        private boolean expanded;

        protected IItemGroup() {
            this(new ArrayList<>());
        }

        /**
         * Takes the list as its child list; items already in it become its children.
         */
        protected IItemGroup(List<Item> children) {
            this.children = children;
            for (Item child : children)
                adopt(child);
        }

        private void adopt(Item child) {
            if (child instanceof IItem)
                ((IItem) child).parent = this;
        }

        @Override
        public synchronized void attachChild(Item child) {
            children.add(child);
            adopt(child);
        }

        @Override
        public synchronized int getChildCount() {
            return children.size();
        }

        @Override
        public synchronized Item getChildAt(int index) {
            return children.get(index);
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    private static class Root extends IItemGroup {
        Root() {
            setExpanded(true);
        }
    }

    public static final class Helper {
        private Helper() {
        }

        /**
         * Expands or collapses every group above the item, so the item's level is shown or hidden.
         */
        public static void setLevelExpanded(Item item, boolean expanded) {
            for (ItemGroup parent = item.getParent(); parent != null; parent = parent.getParent())
                if (!(parent instanceof Root))
                    parent.setExpanded(expanded);
        }
    }
}
