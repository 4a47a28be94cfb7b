// Stands in for PageIndicatorView's AnimationType (com.rd): how the selected dot stands out.
package com.rd.animation.type;

public enum AnimationType {
    /** The selected dot grows as the pager moves onto its page. */
    SCALE
}
