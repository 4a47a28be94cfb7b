/*
 * Frames its children on a BubbleCardDrawable background. The drawable starts with the theme's
 * android:colorBackground, and getDrawable() lets callers restyle it afterwards.
 */
package com.zenvitec.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenvitec.views.drawable.BubbleCardDrawable;

/**
 * A frame on a bubble background, colored with the theme's background color at first.
 */
public class BubbleCardView extends FrameLayout {
    private final BubbleCardDrawable drawable = new BubbleCardDrawable();

    public BubbleCardView(Context context) {
        this(context, null);
    }

    public BubbleCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // If the theme sets no background color, getColor falls back to 0, which is fully
        // transparent. The TypedArray is recycled right after the read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        drawable.setColor(a.getColor(0, 0));
        a.recycle();
        setBackground(drawable);
    }

    public BubbleCardDrawable getDrawable() {
        return drawable;
    }
}
