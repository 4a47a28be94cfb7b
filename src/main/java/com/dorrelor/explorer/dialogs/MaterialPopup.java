/*
 * Builds a bubble menu popup with fixed sizing (wrap-content width, 350 dp height, 3 dp elevation,
 * image and text spacing) and colors taken from the theme. It implements Closeable so the app's
 * close handling can dismiss it. Each constructor runs setup for size and touch behaviour, then
 * initialize for colors. initialize stores an indicator color from the theme, or from ColorManager
 * when that is non-zero. setImageColorFilterEnabled later uses that color to tint item images.
 * Exceptions inside setup's try blocks are swallowed, so settings that fail there are simply not
 * applied.
 */
package com.dorrelor.explorer.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.WindowManager;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.interfaces.Closeable;
import com.dorrelor.explorer.manager.ColorManager;
import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.popup.SimpleBubbleMenuPopup;
import com.zenvitec.tools.Tools;

import java.util.List;

public class MaterialPopup extends SimpleBubbleMenuPopup implements Closeable {

    public static final int MATERIAL_WIDTH = WindowManager.LayoutParams.WRAP_CONTENT;
    public static final int MATERIAL_HEIGHT = Tools.dpToPx(350);
    public static final float MATERIAL_ELEVATION = Tools.dpToPx(3);

    public static final int MATERIAL_IMAGE_MARGINS = Tools.dpToPx(2);
    public static final int MATERIAL_IMAGE_SIZE = Tools.dpToPx(35);
    public static final int MATERIAL_TEXT_MARGINS = Tools.dpToPx(5);
    public static final int MATERIAL_TEXT_SIZE = Tools.dpToPx(130);
    //ui
    private int indicatorColor;

    public MaterialPopup(View anchor) {
        super(anchor);
        setup();
        initialize();
    }

    public MaterialPopup(View anchor, List<SimpleMenuItem> menuItems) {
        super(anchor, menuItems);
        setup();
        initialize();
    }


    private void setup () {
        //prepare popup settings
        setWidth(MATERIAL_WIDTH);
        setHeight(MATERIAL_HEIGHT);

        try {
            //prepare popup settings
            setOutsideTouchable(true);
            setFocusable(true);
        } catch (Exception ignore) {}

        try {
            setElevation(MATERIAL_ELEVATION);

            setImageMargins(MATERIAL_IMAGE_MARGINS);
            setLayoutImageSize(MATERIAL_IMAGE_SIZE);
            setTextMargins(MATERIAL_TEXT_MARGINS);
            setLayoutTextSize(MATERIAL_TEXT_SIZE);
        } catch (Exception ignore) {}
    }

    private void initialize() {
        Context c = getContext();
        // Without a context nothing is themed, and indicatorColor keeps its field default of 0.
        if (c == null)
            return;

        //prepare colors
        indicatorColor = Color.BLACK;

        //update colors from theme
        try {
            int[] attrs = { R.attr.backgroundColor, R.attr.backgroundColorAccent,
                    R.attr.textColorPrimary, R.attr.textColorSecondary, R.attr.indicatorColor, R.attr.indicatorColorDark };
            TypedArray a = c.obtainStyledAttributes(attrs);

            int bgColor = a.getColor(0, Color.WHITE);
            int selBgColor = a.getColor(1, Color.WHITE);
            int textColor = a.getColor(2, 0xFF757575);
            int textColorHL = a.getColor(3, 0xFF03A9F4);
            // Falls back to the black assigned above when the attribute is unset.
            indicatorColor = a.getColor(4, indicatorColor);

            // If any read above throws, control jumps to the catch and none of the four setters
            // below run.
            a.recycle();

            //update the settings
            setBackgroundColor(bgColor);
            setBackgroundColorSelected(selBgColor, 0.8f);
            setTextColor(textColor);
            setTextColorHighlighted(textColorHL);
        } catch (Exception ignore) {}

        //update indicator color from color manager
        try {
            // A non-zero ColorManager color overrides the theme's indicator color. A return of 0
            // counts as unset, so the theme value is kept.
            if (ColorManager.getColor() != 0)
                indicatorColor = ColorManager.getColor();
        } catch (Exception ignore) {}
    }

    /**
     * The filter is built from indicatorColor at call time. SRC_ATOP draws that color only where
     * the image has alpha, so the image's shape is kept while its color is replaced.
     */
    public void setImageColorFilterEnabled(boolean enabled) {
        if (enabled) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
            setImageColorFilter(filter);
        }
        else
            setImageColorFilter(null);
    }

    @Override
    public boolean isCloseable() {
        try {
            return isShowing();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onClose() {
        // Returns true whether or not the popup was showing. It returns false only when isShowing
        // or dismiss throws.
        try {
            if (isShowing())
                dismiss();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
