// Stands in for RoundTextView (com.apg.mobile:roundtextview): a TextView on a background with fully rounded ends.
package com.apg.mobile.roundtextview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundTextView extends TextView {
    private final GradientDrawable background = new GradientDrawable();

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain colour background given in the layout becomes the colour of the rounded one.
        background.setColor(getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.LTGRAY);
        setBackground(background);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setCornerRadius(Math.min(w, h) / 2f);
    }
}
