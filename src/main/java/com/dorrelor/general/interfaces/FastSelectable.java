package com.dorrelor.general.interfaces;

/** marks a class as one that supports fast row selection. */
public interface FastSelectable {
    /**
     * switches fast row selection on or off for this element.
     */
    void setFastSelection(boolean enabled);
}
