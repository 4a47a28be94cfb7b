/*
 * Picks the dialog theme and toolbar item color from the app settings and the current theme.
 * getDefaultTheme maps the use_dark_theme flag in GlobalStorage to one of two dialog styles.
 * getDefaultToolbarItemColor resolves the foregroundColorSecondary attribute. Both use
 * getWrapper's context first and the dialog's own context second. Both return the superclass
 * default when there is no context or storage, or when an exception occurs. setTheme(boolean) and
 * its two helpers pass one of the same two style ids to setTheme(int).
 */
package com.dorrelor.explorer.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.dorrelor.explorer.R;
import com.dorrelor.general.storages.GlobalStorage;

public abstract class CustomMaterialDialog extends CustomDialog {

    public static final int MATERIAL_THEME_DARK = R.style.DialogStyleDark;
    public static final int MATERIAL_THEME_LIGHT = R.style.DialogStyleLight;

    public CustomMaterialDialog(Context context, int theme) {
        super(context,theme);
    }

    public CustomMaterialDialog(Context context, View view) {
        super(context, view);
    }

    public CustomMaterialDialog(Context context, int theme, String title) {
        super(context, theme, title);
    }

    public CustomMaterialDialog(Context context, View view, String title) {
        super(context, view, title);
    }

    public CustomMaterialDialog(Context context, int theme, String title, String navigation) {
        super(context, theme, title, navigation);
    }

    public CustomMaterialDialog(Context context, View view, String title, String navigation) {
        super(context, view, title, navigation);
    }

    @Override
    protected int getDefaultTheme() {
        try {
            Context context = getWrapper();
            if (context == null)
                context = getContext();
            if (context == null)
                return super.getDefaultTheme();

            GlobalStorage gs = GlobalStorage.init(context);
            if (gs == null)
                return super.getDefaultTheme();

            // A missing setting counts as false, which selects the light style. A stored true
            // selects DialogStyleDark.
            boolean isDark = gs.getBoolean("use_dark_theme", false);
            return !isDark ? MATERIAL_THEME_LIGHT : MATERIAL_THEME_DARK;
        } catch (Exception e) {
            // Any failure, such as GlobalStorage.init throwing, yields the superclass theme
            // instead of propagating to the caller.
            return super.getDefaultTheme();
        }
    }

    @Override
    protected int getDefaultToolbarItemColor() {
        try {
            Context context = getWrapper();
            if (context == null)
                context = getContext();
            if (context == null)
                return super.getDefaultToolbarItemColor();

            // This is read before the lookup so that an unset attribute yields the superclass
            // color rather than 0.
            int def = super.getDefaultToolbarItemColor();

            int[] relevantAttr = { R.attr.foregroundColorSecondary };
            TypedArray a = context.getTheme().obtainStyledAttributes(relevantAttr);
            try {
                return a.getColor(0, def);
            } finally {
                // Recycling in finally releases the TypedArray even when getColor throws. That
                // exception then reaches the outer catch.
                a.recycle();
            }
        } catch (Exception e) {
            return super.getDefaultToolbarItemColor();
        }
    }

    /**
     * true selects the light style and false the dark one. The method is final, so subclasses
     * cannot change this mapping.
     */
    public final void setTheme(boolean light) {
        if (light)
            setToLightTheme();
        else
            setToDarkTheme();
    }

    public final void setToLightTheme() {
        setTheme(MATERIAL_THEME_LIGHT);
    }

    public final void setToDarkTheme() {
        setTheme(MATERIAL_THEME_DARK);
    }

}
