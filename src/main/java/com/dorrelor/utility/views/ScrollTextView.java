/*
 * Single-line text view that scrolls its text horizontally in repeated rounds with a linear
 * Scroller. Setters store sizes and timing, startScrolling and stopScrolling flip a flag and
 * request a redraw, and every onDraw runs updateScrolling, which creates and installs the Scroller
 * on first use, aborts it when scrolling is off, and starts a new round once the previous one has
 * finished. Because each finished round restarts on the next draw, the text keeps looping while
 * drawing continues.
 */
package com.dorrelor.utility.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatTextView;

@SuppressWarnings("unused")
public class ScrollTextView extends AppCompatTextView {
    public static final int DEFAULT_GAP_SIZE_DP = 100;
    public static final int DEFAULT_ROUND_DELAY = 3000;
    public static final int DEFAULT_ROUND_DURATION = 10000;

    private static int dpToPx(int dp){
        // Uses the system display density, not this view's context; at densityDpi 320 the factor
        // is 320 / 160 = 2, so the default 100 dp gap becomes 200 px.
        return (int)(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    private Scroller scroller;

    private int offset;
    private int gapSize;
    private int roundDelay;
    private int roundDuration;

    private int length, distance, duration;

    private boolean scrollingEnabled;
    private boolean pausing;
    private int pos;

    public ScrollTextView(Context context) {
        super(context);
        init();
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // One row without ellipsis keeps the whole text drawn so it can scroll past the view's
        // edge.
        setSingleLine();
        setEllipsize(null);
        setGapSizeInDp(DEFAULT_GAP_SIZE_DP);
        setRoundDelay(DEFAULT_ROUND_DELAY);
        setRoundDuration(DEFAULT_ROUND_DURATION);
        startScrolling();
    }

    public void setOffsetInDp(int offsetInDp) {
        offsetInDp = offsetInDp < 0 ? 0 : offsetInDp;
        setOffset(dpToPx(offsetInDp));
    }

    public void setOffset(int offset) {
        this.offset = offset < 0 ? 0 : offset;
    }

    public void setGapSizeInDp(int gapSizeInDp) {
        gapSizeInDp = gapSizeInDp < 0 ? 0 : gapSizeInDp;
        setGapSize(dpToPx(gapSizeInDp));
    }

    public void setGapSize(int gapSize) {
        this.gapSize = gapSize < 0 ? 0 : gapSize;
    }

    public void setRoundDelay(int roundDelay){
        this.roundDelay = roundDelay < 0 ? 0 : roundDelay;
    }

    public void setRoundDuration(int roundDuration){
        this.roundDuration = roundDuration < 0 ? 0 : roundDuration;
    }

    public boolean canScrollAutomatically(){
        // A round duration of zero or a view that is not visible stops new rounds from starting.
        return scrollingEnabled && roundDuration > 0 && getVisibility() == VISIBLE;
    }

    public boolean isScrollingEnabled(){
        return scrollingEnabled;
    }

    public void startScrolling(){
        scrollingEnabled = true;
        invalidate();
    }

    public void stopScrolling(){
        scrollingEnabled = false;
        invalidate();
    }

    private void updateScrolling(){
        setHorizontallyScrolling(true);

        if(scroller == null) setScroller(scroller = new Scroller(getContext(), new LinearInterpolator()));
        if(!scrollingEnabled && !scroller.isFinished()) scroller.abortAnimation();

        // Each round moves from offset by text width plus gap; 300 px of text and a 200 px gap
        // scroll 500 px over the round duration, 10000 ms by default.
        if(scrollingEnabled && canScrollAutomatically() && scroller.isFinished()){
            update();
            scroller.startScroll(offset, 0, distance, 0, duration);
            invalidate();
        }
    }

    private void update(){
        setHorizontallyScrolling(true);

        length = calculateTextWidth();
        distance = length + gapSize;
        duration = roundDuration;
    }

    private int calculateTextWidth(){
        TextPaint paint = getPaint();
        String text = getText().toString();
        Rect bounds = new Rect();
        // Measures the painted bounds of the whole text; a negative width is clamped to zero.
        paint.getTextBounds(text, 0, text.length(), bounds);

        int width = bounds.width();
        width = width < 0 ? 0 : width;

        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateScrolling();
        super.onDraw(canvas);
    }
}
