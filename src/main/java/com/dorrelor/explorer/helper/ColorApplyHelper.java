/*
 * Builds, caches and applies themed ColorStateLists to text input layouts, switches and
 * checkboxes. init resolves a theme and a primary color, and ColorListHelper turns them into the
 * lists, which are kept in static fields shared by the whole process. The apply methods do nothing
 * until an init has set isSetup; passing force rebuilds the cache, for example after the theme or
 * the primary color changes.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.builder.ColorBuilder;

public class ColorApplyHelper {
    /**
     * Rebuilt together in the synchronized init; after a failed build some may hold new lists
     * while isSetup is false.
     */
    private static ColorStateList iconTintList, borderTintList, descriptionTextTintList, floatingDescriptionTextTintList, thumbTintList, trackTintList, buttonTintList;
    private static boolean isSetup = false;
    private static int primColor = 0;
    private static ColorBuilder colorBuilder = null;

    /**
     * If ColorManager throws, primColor stays 0 and the lists are built with 0 as the primary
     * color. The isSetup check here runs before the theme lookup and without the lock; the
     * synchronized overload checks it again.
     */
    public static void init(Context context, boolean force)
    {
        if(context == null)
            return;
        if(isSetup && !force)
            return;
        Resources.Theme theme = null;
        try {
            theme = context.getTheme();
        } catch (Throwable e) {e.printStackTrace();}
        if(theme == null)
            return;
        int primColor = 0;
        try {
            primColor = ColorManager.init(context).getCurrentColor();
        } catch (Throwable e) {e.printStackTrace();}
        init(theme, primColor, force);
    }

    /**
     * A failure anywhere in the build resets isSetup to false, so the apply methods skip the
     * partly built lists until a later init succeeds.
     */
    public static synchronized void init(Resources.Theme theme, int primColor, boolean force)
    {
        if(theme == null)
            return;
        if(isSetup && !force)
            return;
        try {
            ColorApplyHelper.primColor = primColor;
            colorBuilder = ColorBuilder.withTheme(theme);
            iconTintList = ColorListHelper.getIconList(colorBuilder, primColor);
            borderTintList = ColorListHelper.getBorderList(colorBuilder, primColor);
            descriptionTextTintList = ColorListHelper.getDescriptionTextList(colorBuilder);
            floatingDescriptionTextTintList = ColorListHelper.getFloatingDescriptionTextTintList(colorBuilder, primColor);
            thumbTintList = ColorListHelper.getThumbList(colorBuilder, primColor);
            trackTintList = ColorListHelper.getTrackList(colorBuilder, primColor);
            buttonTintList = ColorListHelper.getButtonList(colorBuilder, primColor);
            isSetup = true;
        } catch (Throwable e) {e.printStackTrace(); isSetup = false;}
    }

    public static boolean isSetup() {
        return isSetup;
    }

    public static int getPrimColor() {
        return primColor;
    }

    /**
     * Synchronized so a reader waits for a running init to finish before getting the builder.
     */
    public static synchronized ColorBuilder getColorBuilder() {
        return colorBuilder;
    }

    /**
     * Applies the icon, border, hint and helper lists, and does nothing before a successful init.
     */
    public static void applyInputLayout(TextInputLayout layout)
    {
        if(layout == null)
            return;
        if(!isSetup)
            return;
        try {
            ColorListHelper.apply(layout, iconTintList, borderTintList, descriptionTextTintList, floatingDescriptionTextTintList);
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * Applies the thumb and track lists, and does nothing before a successful init.
     */
    public static void applySwitchCompat(SwitchCompat switchCompat)
    {
        if(switchCompat == null)
            return;
        if(!isSetup)
            return;
        try {
            ColorListHelper.apply(switchCompat, thumbTintList, trackTintList);
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * Applies the button list, and does nothing before a successful init.
     */
    public static void applyCheckBox(CheckBox checkBox)
    {
        if(checkBox == null)
            return;
        if(!isSetup)
            return;
        try {
            ColorListHelper.apply(checkBox, buttonTintList);
        } catch (Throwable e) {e.printStackTrace();}
    }
}
