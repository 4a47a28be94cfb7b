/*
 * Sets up a SimpleMenuPopup so it closes on outside touches and takes focus. Its background, item
 * text and highlighted text use colors from the attributes of the context's theme. Both
 * constructors run the same initialize after the superclass is built.
 */
package com.dorrelor.explorer.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;

import com.dorrelor.explorer.R;
import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.popup.SimpleMenuPopup;

import java.util.ArrayList;

public class CustomPopupMenu extends SimpleMenuPopup {

    public CustomPopupMenu(View anchor) {
        super(anchor);
        initialize();
    }

    public CustomPopupMenu(View anchor, ArrayList<SimpleMenuItem> menuItems) {
        super(anchor, menuItems);
        initialize();
    }


    private void initialize() {
        try {
            //prepare popup settings
            setOutsideTouchable(true);
            setFocusable(true);
        } catch (Exception ignore) {}

        // This runs even if the touch and focus setup threw, so colors are applied independently
        // of it.
        updateColors();
    }

    /**
     * Public so callers can apply the theme colors again. If reading the attributes fails, the
     * catch skips all three setters and the current colors stay in place.
     */
    public void updateColors() {
        try {
            Context c = getContext();

            int[] attrs = { R.attr.backgroundColor, R.attr.textColorPrimary,
                    R.attr.textColorSecondary };
            Resources.Theme iTheme = c.getTheme();
            TypedArray a = iTheme.obtainStyledAttributes(attrs);

            int bgC, bgTextC, startTextC;
            try {
                // An unset attribute resolves to 0, which as an ARGB color is fully transparent.
                bgC = a.getColor(0, 0);
                bgTextC = a.getColor(1, 0);
                startTextC = a.getColor(2, 0);
            } finally {
                a.recycle();
            }

            //update the settings
            setBackgroundColor(bgC);
            setTextColor(bgTextC);
            setTextColorHighlighted(startTextC);
        } catch (Exception ignore) {}
    }
}
