/*
 * Builds ColorStateLists for Material widgets from the theme's colorSurface and colorOnSurface
 * attributes and a primary color, and applies them to widgets with null-tolerant setters.
 * ColorApplyHelper caches the lists from the get methods and passes them to the apply overloads. A
 * ColorStateList returns the first entry whose states match, so the specific states come first and
 * a catch-all entry, where there is one, comes last. A negated state id follows ColorStateList's
 * convention of matching when that state is off.
 */
package com.dorrelor.explorer.helper;

import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.builder.ColorListBuilder;
import com.dorrelor.utility.tools.ColorUtils;

public final class ColorListHelper {
    /**
     * Activated icons take primColor. Otherwise disabled icons take onSurface through setAlphaF
     * with 0.38. Any other icon falls to the null-state entry with 0.54, for example an enabled,
     * non-activated icon.
     */
    public static ColorStateList getIconList(ColorBuilder builder, int primColor)
    {
        return ColorListBuilder.withBuilder(builder)
                .add(android.R.attr.state_activated, primColor)
                .addAttr(-android.R.attr.state_enabled, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.38f))
                .addAttr(null, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.54f))
                .buildList();
    }

    /**
     * Focused comes before hovered and disabled, so a focused disabled box still takes primColor,
     * and a hovered enabled box takes onSurface with 0.46.
     */
    public static ColorStateList getBorderList(ColorBuilder builder, int primColor)
    {
        return ColorListBuilder.withBuilder(builder)
                .add(android.R.attr.state_focused, primColor)
                .addAttr(android.R.attr.state_hovered, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.46f))
                .addAttr(-android.R.attr.state_enabled, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.38f))
                .addAttr(null, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.42f))
                .buildList();
    }

    /**
     * No primary-color entry: disabled text takes onSurface with 0.38, and all other text takes it
     * with 0.6.
     */
    public static ColorStateList getDescriptionTextList(ColorBuilder builder)
    {
        return ColorListBuilder.withBuilder(builder)
                .addAttr(-android.R.attr.state_enabled, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.38f))
                .addAttr(null, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.6f))
                .buildList();
    }

    /**
     * Focused comes before disabled, so the focused hint takes primColor in every case; otherwise
     * disabled hints use 0.38 and other hints 0.42.
     */
    public static ColorStateList getFloatingDescriptionTextTintList(ColorBuilder builder, int primColor)
    {
        return ColorListBuilder.withBuilder(builder)
                .add(android.R.attr.state_focused, primColor)
                .addAttr(-android.R.attr.state_enabled, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.38f))
                .addAttr(null, R.attr.colorOnSurface, null, level -> ColorUtils.setAlphaF(level, 0.42f))
                .buildList();
    }

    /**
     * A null builder is replaced by ColorBuilder.create(). The four entries cover every enabled
     * and checked combination, so no catch-all is needed. Each entry passes surface, a foreground
     * color and a fraction: enabled checked gives primColor at 1, disabled checked gives primColor
     * at 0.38, and unchecked gives onSurface at 0.08.
     */
    public static ColorStateList getThumbList(ColorBuilder builder, int primColor)
    {
        if(builder == null)
            builder = ColorBuilder.create();
        Integer surface = builder.getColor(R.attr.colorSurface, null);
        Integer onSurface = builder.getColor(R.attr.colorOnSurface, null);
        return ColorListBuilder.withBuilder(builder)
                .add(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, surface, primColor, 1f, null)
                .add(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, surface, onSurface, 0.08f, null)
                .add(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, surface, primColor, 0.38f, null)
                .add(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, surface, onSurface, 0.08f, null)
                .buildList();
    }

    /**
     * Same shape as the thumb list, with smaller fractions: enabled checked gives primColor at
     * 0.54, enabled unchecked gives onSurface at 0.32, and both disabled cases use 0.12.
     */
    public static ColorStateList getTrackList(ColorBuilder builder, int primColor)
    {
        if(builder == null)
            builder = ColorBuilder.create();
        Integer surface = builder.getColor(R.attr.colorSurface, null);
        Integer onSurface = builder.getColor(R.attr.colorOnSurface, null);
        return ColorListBuilder.withBuilder(builder)
                .add(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, surface, primColor, 0.54f, null)
                .add(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, surface, onSurface, 0.32f, null)
                .add(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, surface, primColor, 0.12f, null)
                .add(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, surface, onSurface, 0.12f, null)
                .buildList();
    }

    /**
     * Unlike the thumb and track lists, disabled checked boxes take onSurface rather than
     * primColor, at the same 0.38 as disabled unchecked, so any disabled checkbox looks the same.
     */
    public static ColorStateList getButtonList(ColorBuilder builder, int primColor)
    {
        if(builder == null)
            builder = ColorBuilder.create();
        Integer surface = builder.getColor(R.attr.colorSurface, null);
        Integer onSurface = builder.getColor(R.attr.colorOnSurface, null);
        return ColorListBuilder.withBuilder(builder)
                .add(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, surface, primColor, 1f, null)
                .add(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, surface, onSurface, 0.54f, null)
                .add(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, surface, onSurface, 0.38f, null)
                .add(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, surface, onSurface, 0.38f, null)
                .buildList();
    }

    /**
     * Each list is optional and null ones are skipped: the icon list tints both the start and end
     * icons, the description list sets the default hint and helper text, and the floating list
     * goes to setHintTextColor.
     */
    public static void apply(TextInputLayout layout, ColorStateList icon_list, ColorStateList border_list, ColorStateList description_list, ColorStateList floating_description_list)
    {
        if(layout == null)
            return;
        try {
            if(icon_list != null) {
                layout.setStartIconTintList(icon_list);
                layout.setEndIconTintList(icon_list);
            }
            if(border_list != null)
                layout.setBoxStrokeColorStateList(border_list);
            if(description_list != null) {
                layout.setDefaultHintTextColor(description_list);
                layout.setHelperTextColor(description_list);
            }
            if(floating_description_list != null)
                layout.setHintTextColor(floating_description_list);
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * SwitchMaterial's own theme colors are switched off first so its Material tinting does not
     * replace the given lists.
     */
    public static void apply(SwitchCompat switchCompat, ColorStateList thumb_list, ColorStateList track_list)
    {
        if(switchCompat == null)
            return;
        try {
            if(switchCompat instanceof SwitchMaterial)
                ((SwitchMaterial) switchCompat).setUseMaterialThemeColors(false);
            if(thumb_list != null)
                switchCompat.setThumbTintList(thumb_list);
            if(track_list != null)
                switchCompat.setTrackTintList(track_list);
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * Material theme colors are switched off for the same reason; the button tint is only set on
     * API 21 and later, so older devices keep the default look.
     */
    public static void apply(CheckBox checkBox, ColorStateList button_list)
    {
        if(checkBox == null)
            return;
        try {
            if(checkBox instanceof MaterialCheckBox)
                ((MaterialCheckBox) checkBox).setUseMaterialThemeColors(false);
            if(button_list != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    checkBox.setButtonTintList(button_list);
            }
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * Throws so that not even reflection can create an instance.
     */
    private ColorListHelper()
    {
        throw new UnsupportedOperationException();
    }
}
