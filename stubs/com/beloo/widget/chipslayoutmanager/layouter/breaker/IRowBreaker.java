// Stands in for ChipsLayoutManager's IRowBreaker (com.beloo.widget:ChipsLayoutManager): decides where a row must end.
package com.beloo.widget.chipslayoutmanager.layouter.breaker;

public interface IRowBreaker {
    /** True when the row ends after the item at this position. */
    boolean isItemBreakRow(int position);
}
