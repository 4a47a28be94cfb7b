package com.dorrelor.general.interfaces;

/** marks a class as scrollable */
public interface Scrollable {
    /** @return true if this class is scrollable */
    boolean isScrollable();
}
