/*
 * The drawer listener registered in the constructor drives the effects: each slide calls onSlide,
 * which looks up the side's Setting by absolute gravity, applies scrim and drawer elevation,
 * updates the colours, then scales, rounds and moves the card through updateSlideOffset. Settings
 * are made lazily through getSetting, so any setter for a side turns the card behaviour on there.
 * Status bar colour and flags are captured on the first slide and dropped when a drawer closes.
 */
package com.dorrelor.general.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashMap;

/**
 * DrawerLayout that puts its content into a card. For a drawer side with a Setting (see
 * useCustomBehavior) the card scales down and gains corner radius and elevation while that drawer
 * opens, and updateSlideOffset moves it aside; scrim and drawer elevation come from the Setting too. Optionally
 * the background, the status bar colour and the status bar icon contrast follow the drawer's
 * background colour.
 */
public class AdvancedDrawerLayout extends DrawerLayout {

    /**
     * Translucent black, the scrim of sides without a Setting and the starting scrim of a new
     * Setting.
     */
    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;

    /** Settings by absolute gravity (Gravity.LEFT or Gravity.RIGHT). */
    protected final HashMap<Integer, Setting> settings = new HashMap<>();
    protected Rect viewInsets;

    private final CardView cardView;
    private final float defaultDrawerElevation;
    /**
     * Stays 0 until setViewOffsetRes, so the card then follows the drawer's full width.
     */
    private float viewOffset;

    private boolean changeBackgroundColor, changeStatusBarColor, changeContrast, invertContrast;
    private float contrastThreshold = 3f;
    /**
     * Status bar colour and system UI flags from before the drawer started opening; null between a
     * close and the next slide.
     */
    private Integer statusBarColor, systemUiVisibility;

    public AdvancedDrawerLayout(Context context) {
        this(context, null);
    }

    public AdvancedDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read before any Setting changes it, so sides without a Setting get the original
        // elevation back.
        defaultDrawerElevation = getDrawerElevation();
        cardView = new CardView(context);
        cardView.setCardElevation(0f);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                onSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                statusBarColor = systemUiVisibility = null;
            }
        });
    }

    /** The first content child (one without drawer gravity) is placed into the card. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the first content child is wrapped, as the card can have one parent; drawers keep
        // their gravity and are added directly. The card takes the child's params and the child
        // fills the card.
        if (child != cardView && cardView.getParent() == null && params instanceof LayoutParams
                && ((LayoutParams) params).gravity == Gravity.NO_GRAVITY) {
            cardView.addView(child, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            child = cardView;
        }
        super.addView(child, index, params);
    }

    private void onSlide(View drawerView, float slideOffset) {
        int gravity = getDrawerViewAbsoluteGravity(((LayoutParams) drawerView.getLayoutParams()).gravity);
        Setting setting = settings.get(gravity);
        // Set on every slide because the left and right drawers can carry different values.
        setScrimColor(setting != null ? setting.scrimColor : DEFAULT_SCRIM_COLOR);
        setDrawerElevation(setting != null ? setting.drawerElevation : defaultDrawerElevation);
        if (drawerView.getBackground() instanceof ColorDrawable)
            updateColors(((ColorDrawable) drawerView.getBackground()).getColor(), slideOffset);
        // Colours follow even without a Setting; only the card work needs one, and needs the card
        // inside this layout.
        if (setting == null || cardView.getParent() != this)
            return;
        // With percentage 0.9: slideOffset 0 gives 1, 0.5 gives 0.95, 1 gives 0.9.
        float scale = 1f - (1f - setting.percentage) * slideOffset;
        cardView.setScaleX(scale);
        cardView.setScaleY(scale);
        cardView.setRadius(setting.radius * slideOffset);
        cardView.setCardElevation(setting.elevation * slideOffset);
        // Centred between the top and bottom insets.
        if (viewInsets != null)
            cardView.setTranslationY((viewInsets.top - viewInsets.bottom) / 2f * slideOffset);
        boolean isLeft = gravity == Gravity.LEFT;
        // Positive for a left drawer, negative for a right one; e.g. width 300 and viewOffset 40
        // give 260 or -260.
        float sourceOffset = (isLeft ? 1 : -1) * (drawerView.getWidth() - viewOffset);
        updateSlideOffset(cardView, setting, sourceOffset, slideOffset, isLeft);
    }

    /**
     * Moves the card by sourceOffset * viewRelOffset (plus the side inset), so its scaled edge
     * follows the drawer's edge.
     */
    protected void updateSlideOffset(CardView cardView, Setting settings, float sourceOffset, float viewRelOffset, boolean isLeft) {
        float offset = sourceOffset * viewRelOffset;
        if (viewInsets != null)
            offset += (isLeft ? viewInsets.left : -viewInsets.right) * viewRelOffset;
        // Scaling uses the default centre pivot, so each visible edge moves inward by shrink;
        // subtracting it on the left (adding on the right) puts that edge at offset. E.g. width
        // 1000 at scale 0.95 gives shrink 25, so offset 130 yields x 105.
        float shrink = cardView.getWidth() * (1f - cardView.getScaleX()) / 2f;
        ViewCompat.setX(cardView, isLeft ? offset - shrink : offset + shrink);
    }

    private void updateColors(int drawerColor, float slideOffset) {
        if (changeBackgroundColor)
            setBackgroundColor(drawerColor);
        Window window = getActivityWindow();
        // Without an activity window only the background follows the drawer.
        if (window == null)
            return;
        View decor = window.getDecorView();
        // Both values are saved together, so unboxing systemUiVisibility below cannot meet null.
        if (statusBarColor == null) {
            statusBarColor = window.getStatusBarColor();
            systemUiVisibility = decor.getSystemUiVisibility();
        }
        // slideOffset 0 keeps the saved colour, 1 gives the drawer's colour, values between blend.
        if (changeStatusBarColor)
            window.setStatusBarColor(ColorUtils.blendARGB(statusBarColor, drawerColor, slideOffset));
        if (changeContrast && Build.VERSION.SDK_INT >= 23) {
            // Dark icons when white ones would not reach the threshold on the drawer's colour.
            boolean dark = ColorUtils.calculateContrast(Color.WHITE, ColorUtils.setAlphaComponent(drawerColor, 255)) < contrastThreshold;
            // calculateContrast rejects a translucent background, hence the alpha forced to 255
            // above.
            int flags = systemUiVisibility;
            // Until half open the saved flags return; past it, dark XOR invertContrast picks dark
            // or light icons.
            if (slideOffset > 0.5f)
                flags = dark != invertContrast ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    private Window getActivityWindow() {
        Context context = getContext();
        // Unwraps wrappers such as themed contexts until an Activity is found.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? ((Activity) context).getWindow() : null;
    }

    protected int getDrawerViewAbsoluteGravity(int gravity) {
        // Maps START and END to LEFT or RIGHT for the layout direction and drops vertical bits, so
        // START|TOP in left-to-right becomes LEFT; setters and onSlide thus share the same keys.
        return GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this)) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    protected Setting createSetting() {
        return new Setting();
    }

    private Setting getSetting(int drawerGravity) {
        int gravity = getDrawerViewAbsoluteGravity(drawerGravity);
        Setting setting = settings.get(gravity);
        // Created on first use, so every setter also enables the behaviour for that side.
        if (setting == null)
            settings.put(gravity, setting = createSetting());
        return setting;
    }

    /** Moves the content card aside when the drawer at this gravity opens. */
    public void useCustomBehavior(int drawerGravity) {
        getSetting(drawerGravity);
    }

    /** Scale of the card with the drawer fully open, e.g. 0.9. */
    public void setViewScale(int drawerGravity, float percentage) {
        getSetting(drawerGravity).percentage = percentage;
    }

    public void setViewElevation(int drawerGravity, float elevation) {
        getSetting(drawerGravity).elevation = elevation;
    }

    public void setViewScrimColor(int drawerGravity, int scrimColor) {
        getSetting(drawerGravity).scrimColor = scrimColor;
    }

    public void setRadius(int drawerGravity, float radius) {
        getSetting(drawerGravity).radius = radius;
    }

    public void setViewInsets(Rect viewInsets) {
        this.viewInsets = viewInsets;
    }

    /** How far the card stays short of the drawer's width. */
    public void setViewOffsetRes(int dimenRes) {
        viewOffset = getResources().getDimension(dimenRes);
    }

    public void setCardBackgroundColor(int color) {
        cardView.setCardBackgroundColor(color);
    }

    public void setChangeBackgroundColor(boolean changeBackgroundColor) {
        this.changeBackgroundColor = changeBackgroundColor;
    }

    public void setChangeStatusBarColor(boolean changeStatusBarColor) {
        this.changeStatusBarColor = changeStatusBarColor;
    }

    public void setChangeContrast(boolean changeContrast) {
        this.changeContrast = changeContrast;
    }

    public void setInvertContrast(boolean invertContrast) {
        this.invertContrast = invertContrast;
    }

    public void setContrastThreshold(float contrastThreshold) {
        this.contrastThreshold = contrastThreshold;
    }

    /** Card and drawer look of one drawer side. */
    protected class Setting {
        /**
         * 1 leaves the card unscaled until setViewScale is called.
         */
        float percentage = 1f;
        float elevation;
        float radius;
        int scrimColor = DEFAULT_SCRIM_COLOR;
        /**
         * An inner class, so this default reads the layout's original drawer elevation.
         */
        float drawerElevation = defaultDrawerElevation;
    }
}
