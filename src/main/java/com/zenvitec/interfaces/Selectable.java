package com.zenvitec.interfaces;

public interface Selectable {
    boolean isSelectable();

    boolean isSelected();

    /**
     * Returns whether the new state was taken.
     */
    boolean setSelected(boolean selected);
}
