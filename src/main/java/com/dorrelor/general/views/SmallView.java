/*
 * A View whose measured size on each axis is its suggested minimum size plus padding, fitted to
 * the parent's MeasureSpec; it has no drawing code of its own.
 */
package com.dorrelor.general.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SmallView extends View {

    /** Konstruktor<br>
     * für Java*/
    public SmallView(Context context) {
        super(context);
        init(null); // Null parsen, da kein AttributeSet gebraucht wird.
    }

    /** Konstruktor<br>
     * für XML*/
    public SmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /** Konstruktor<br>
     * für XML*/
    public SmallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /** Konstruktor<br>
     * für XML*/
    public SmallView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The suggested minimum is the larger of the minimum size and the background's minimum,
        // and padding is added on both sides.
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

        int w = measureDimension(desiredWidth, widthMeasureSpec);
        int h = measureDimension(desiredHeight, heightMeasureSpec);

        // These values replace the ones super.onMeasure stored.
        setMeasuredDimension(w , h);
    }

    @Override
    protected void onLayout(boolean changed, int x1, int y1, int x2, int y2) {
        super.onLayout(changed, x1, y1, x2, y2);

    }

    private int measureDimension(int desiredSize, int measureSpec) {
        int size;
        int mode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Example with desired size 40: EXACTLY 100 gives 100, AT_MOST 30 gives 30, AT_MOST 100
        // gives 40, and UNSPECIFIED gives 40.
        if (mode == MeasureSpec.EXACTLY) {
            size = specSize;
        }else {
            size = desiredSize;
            if (mode == MeasureSpec.AT_MOST)
                size = Math.min(size, specSize);
        }
        return size;
    }

    /**
     * The body is empty, so attributes passed from XML are not read here.
     */
    private void init(AttributeSet set) {
    }
}
