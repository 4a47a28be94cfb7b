// Stands in for PageIndicatorView's RtlMode (com.rd).
package com.rd.draw.data;

public enum RtlMode {
    /** The dots run right to left when the view's layout is RTL. */
    Auto
}
