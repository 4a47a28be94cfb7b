package com.dorrelor.general.interfaces;

/** marks a class as selectable */
public interface Selectable<V> {
    /** gets called when the element gets selected or removed from the selection pool.
     * <p> See {@link FastSelectable} */
    void onSelect(boolean selected, V id, Object... parameters);

    /** gets called when the element has been "interacted with" */
    void onToggle(V id, Object... parameters);
}
