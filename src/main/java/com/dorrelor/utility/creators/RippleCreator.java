package com.dorrelor.utility.creators;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import androidx.annotation.ColorInt;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * This can be used to create a ripple drawable without the requirement of
 * creating an xml file for it.
 *
 * Only the appearance model from the material components is required
 * to be used and you need to create it by yourself.
 */
public final class RippleCreator {

    /**
     * Only static factory methods; no instances.
     */
    private RippleCreator() {}

    /**
     * Create a ripple without specifying a background color.
     *
     * The background color is {@link Color#TRANSPARENT}.
     *
     * @param context context where the ripple drawable will be shown
     * @param appearanceModel shape description of the drawable to create
     * @param activeColor color which shall be used as indicator for ripple
     *
     * @return ripple drawable or state list drawable if the sdk level is too low
     */
    public static Drawable getRippleDrawable(Context context, ShapeAppearanceModel appearanceModel, @ColorInt final int activeColor) {
        // Defaults to an animated real ripple with a transparent background.
        return getRippleDrawable(context, appearanceModel, activeColor, true, false);
    }

    /**
     * Create a ripple without specifying a background color and the ability to disable state animation
     * or to use a fake ripple.
     *
     * The background color is {@link Color#TRANSPARENT}.
     *
     * @param context context where the ripple drawable will be shown
     * @param appearanceModel shape description of the drawable to create
     * @param activeColor color which shall be used as indicator for ripple
     * @param animate enable/disable animation for active state if enabled
     * @param fakeRipple enable/disable checking for ripple effect
     *
     * @return ripple drawable or state list drawable if the sdk level is too low or fake ripple specified
     */
    public static Drawable getRippleDrawable(Context context, ShapeAppearanceModel appearanceModel, @ColorInt final int activeColor, final boolean animate, final boolean fakeRipple) {
        // A background of 0 is a fully transparent color.
        return getRippleDrawable(context, appearanceModel, 0, activeColor, animate, fakeRipple);
    }

    /**
     * Create a ripple with the ability to disable state animation and selected background color in case the ripple can't be used or using fake ripple.
     *
     * @param context context where the ripple drawable will be shown
     * @param appearanceModel shape description of the drawable to create
     * @param backgroundInActiveColor color which shall be used as background for the ripple
     * @param activeColor color which shall be used as indicator for ripple
     * @param animate enable/disable animation for active state if enabled
     * @param fakeRipple enable/disable checking for ripple effect
     *
     * @return ripple drawable or state list drawable if the sdk level is too low or fake ripple specified
     */
    public static Drawable getRippleDrawable(Context context, ShapeAppearanceModel appearanceModel, @ColorInt final int backgroundInActiveColor, @ColorInt final int activeColor, final boolean animate, final boolean fakeRipple) {
        return getRippleDrawable(context, appearanceModel, backgroundInActiveColor, activeColor, null, animate, fakeRipple);
    }

    /**
     * Create a ripple using an appearance model as drawable with a by
     * color chooseable ripple color.
     *
     * You can specify a background color if you don't want to have
     * the ripple drawable to be transparent on non active state.
     *
     * You can also enable animation for active state for a more
     * fluent experience. A real ripple is only created if animation
     * is enabled on lollipop and upwards, otherwise a state list
     * drawable is used.
     *
     * You can use fake ripple if you want to get the color changes like
     * a ripple drawable but you don't want to have any background related
     * touch animations like the appearance of a circle inside the background
     * with a different (brighter) color.
     *
     * @param context context where the ripple drawable will be shown
     * @param appearanceModel shape description of the drawable to create
     * @param backgroundInActiveColor color which shall be used as background for the ripple
     * @param activeColor color which shall be used as indicator for ripple
     * @param insets the custom element bounds inside the whole area
     * @param animate enable/disable animation for active state if enabled
     * @param fakeRipple enable/disable checking for ripple effect
     *
     * @return ripple drawable or state list drawable if the sdk level is too low or fake ripple specified
     */
    public static Drawable getRippleDrawable(Context context, ShapeAppearanceModel appearanceModel, @ColorInt final int backgroundInActiveColor, @ColorInt final int activeColor, Rect insets, final boolean animate, final boolean fakeRipple) {
        // Both checks fail fast, before any drawable is built.
        if (context == null) {
            throw new NullPointerException("No context attached");
        }

        if (appearanceModel == null) {
            throw new NullPointerException("No appearance model attached");
        }

        Drawable drawable;

        // Fake ripple wins over the animate flag and the SDK level. This branch uses plain color
        // drawables, so the appearance model and the insets have no effect on its result.
        if (fakeRipple) {
            //Handle as state list drawable as fake ripple
            drawable = new StateListDrawable();

            // Fade durations make state changes cross-fade instead of switching instantly.
            if (animate) {
                int animTime = getAnimDuration(context);
                ((StateListDrawable) drawable).setEnterFadeDuration(animTime);
                ((StateListDrawable) drawable).setExitFadeDuration(animTime);
            }

            ColorDrawable backDrawable = new ColorDrawable(backgroundInActiveColor);
            // States are matched in the order they are added and the first match wins, so the
            // empty state set must stay last as the catch-all background.
            ColorDrawable activeDrawable = new ColorDrawable(activeColor);

            ((StateListDrawable) drawable).addState(new int[]{android.R.attr.state_pressed}, activeDrawable);
            ((StateListDrawable) drawable).addState(new int[]{android.R.attr.state_focused}, activeDrawable);
            ((StateListDrawable) drawable).addState(new int[]{android.R.attr.state_activated}, activeDrawable);
            ((StateListDrawable) drawable).addState(new int[]{android.R.attr.state_selected}, activeDrawable);
            ((StateListDrawable) drawable).addState(new int[]{}, backDrawable);

        } else if (!animate || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // This branch runs when animation is off, or below Lollipop where RippleDrawable does
            // not exist. Both layers share the same shape and differ only in fill color.
            MaterialShapeDrawable backDrawable = new MaterialShapeDrawable(appearanceModel);
            backDrawable.setFillColor(ColorStateList.valueOf(backgroundInActiveColor));

            MaterialShapeDrawable activeDrawable = new MaterialShapeDrawable(appearanceModel);
            activeDrawable.setFillColor(ColorStateList.valueOf(activeColor));

            Drawable backState = backDrawable;
            Drawable activeState = activeDrawable;

            // The same insets wrap both layers so the active and inactive states cover identical
            // bounds.
            if (insets != null) {
                backState = new InsetDrawable(backDrawable, insets.left, insets.top, insets.right, insets.bottom);
                activeState = new InsetDrawable(activeDrawable, insets.left, insets.top, insets.right, insets.bottom);
            }

            StateListDrawable stateDrawable = new StateListDrawable();
            drawable = stateDrawable;

            // Animation can only be on here below Lollipop, where cross-fading stands in for the
            // ripple.
            if (animate) {
                int animTime = getAnimDuration(context);
                stateDrawable.setEnterFadeDuration(animTime);
                stateDrawable.setExitFadeDuration(animTime);
            }

            // Order matters: the first matching entry wins, and the empty set must remain last as
            // the default.
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, activeState);
            stateDrawable.addState(new int[]{android.R.attr.state_focused}, activeState);
            stateDrawable.addState(new int[]{android.R.attr.state_activated}, activeState);
            stateDrawable.addState(new int[]{android.R.attr.state_selected}, activeState);
            stateDrawable.addState(new int[]{}, backState);
        } else {

            // Real ripple, used only on Lollipop and newer with animation enabled.
            MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(appearanceModel);
            // The mask is judged by its alpha, so an opaque fill makes the whole shape area the
            // ripple bounds.
            shapeDrawable.setFillColor(ColorStateList.valueOf(Color.BLACK));

            //The shape is only used as mask for the ripple
            Drawable maskDrawable = shapeDrawable;

            if (insets != null) {
                maskDrawable = new InsetDrawable(shapeDrawable, insets.left, insets.top, insets.right, insets.bottom);
            }

            // colorStates and colors are parallel arrays matched by index and checked in order.
            // The empty state set is the fallback and must stay last.
            int[][] colorStates = {{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {android.R.attr.state_activated}, {android.R.attr.state_selected}, {}};
            int[] colors = {activeColor, activeColor, activeColor, activeColor, backgroundInActiveColor};
            // With null content, only the ripple itself is drawn, clipped to the mask.
            drawable = new RippleDrawable(new ColorStateList(colorStates, colors), null, maskDrawable);
        }

        return drawable;
    }

    @SuppressLint("PrivateResource")
    private static int getAnimDuration(Context context) {
        // Stays 0 when there is no context or the lookup throws, which makes the fades instant.
        int animTime = 0;

        try {
            if (context != null) {
                animTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            }
        } catch (Exception e) {}

        return animTime;
    }
}
