// Stands in for PageIndicatorView's DrawController (com.rd): here only the holder of its click callback.
package com.rd.draw.controller;

public final class DrawController {
    public interface ClickListener {
        /** Reports the dot's page, or -1 when the touch hit no dot. */
        void onIndicatorClicked(int position);
    }
}
