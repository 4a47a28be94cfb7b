package com.zenvitec.container;

import com.zenvitec.interfaces.Selectable;

/**
 * A SimpleItem that can be selected while it is checkable.
 */
public class SimpleCheckItem extends SimpleItem implements Selectable {
    private boolean checkable = true;
    private boolean selected;

    /**
     * Making the item uncheckable also drops its selection.
     */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        if (!checkable)
            selected = false;
    }

    @Override
    public boolean isSelectable() {
        return checkable;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean setSelected(boolean selected) {
        if (!checkable)
            return false;
        this.selected = selected;
        return true;
    }
}
