/*
 * Tints a set of Drawables with a PorterDuff OVERLAY color filter while a touch is held, driven by
 * its onTouchEvent override. A down action applies the filter and an up or cancel clears it.
 * filterApplied keeps repeated actions from reapplying or reclearing the filter.
 */
package com.dorrelor.utility.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unused")
public class DrawableManipulator extends GestureHelper
{
    private ArrayList<Drawable> drawables;
    private int overlayColor;
    private boolean filterApplied;

    public DrawableManipulator(int overlayColor, Drawable... drawables)
    {
        // The varargs array is copied into a new ArrayList. The list constructors keep the given
        // list itself, and getDrawables then returns that list.
        this(overlayColor, new ArrayList<>(Arrays.asList(drawables)));
    }

    public DrawableManipulator(int overlayColor, ArrayList<Drawable> drawables)
    {
        super();
        this.overlayColor = overlayColor;
        this.drawables = drawables;
    }

    public DrawableManipulator(Context context, int overlayColor, Drawable... drawables)
    {
        this(context, overlayColor, new ArrayList<>(Arrays.asList(drawables)));
    }

    public DrawableManipulator(Context context, int overlayColor, ArrayList<Drawable> drawables)
    {
        super(context);
        this.overlayColor = overlayColor;
        this.drawables = drawables;
    }

    /**
     * Returns the live list, so Drawables added here are tinted from the next addFilter and
     * cleared by removeFilter.
     */
    public ArrayList<Drawable> getDrawables() { return drawables; }

    @Override
    public boolean onTouchEvent(View view, MotionEvent event)
    {
        // Only down, up and cancel change the filter. Any other action leaves the
        // current state.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN: { addFilter(); break; }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: { removeFilter(); break; }
        }

        // Returns true for every action, including those that leave the filter unchanged.
        return true;
    }

    public void addFilter()
    {
        try
        {
            if (drawables == null || filterApplied) return;
            filterApplied = true;

            // One filter instance is shared by all Drawables and is built only on the change from
            // cleared to applied.
            final PorterDuffColorFilter filter = new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.OVERLAY);
            for (Drawable drawable : drawables)
                if (drawable != null) drawable.setColorFilter(filter);
        } catch(Exception ignored) {}
    }

    public void removeFilter()
    {
        try
        {
            if (drawables == null || !filterApplied) return;
            filterApplied = false;

            // clearColorFilter removes any filter on each Drawable, not only the one set here.
            for (Drawable drawable : drawables)
                if (drawable != null) drawable.clearColorFilter();
        } catch (Exception ignored) { }
    }
}
