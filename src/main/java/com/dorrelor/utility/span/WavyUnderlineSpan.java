/*
 * Draws a zigzag line of straight diagonal segments along the bottom or top edge of a span, after
 * SimpleSpan's own drawing. Each segment moves mWaveSize across and mWaveSize up or down, and the
 * direction alternates. The last segment's end point, direction and text end are kept in static
 * fields shared by all instances. A following span that starts near that point then continues the
 * zigzag instead of restarting it. breakConnection clears this state.
 */
package com.dorrelor.utility.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenvitec.tools.Tools;

public class WavyUnderlineSpan extends SimpleSpan {

    /**
     * BOTTOM draws between bottom and bottom minus the wave size. BELOW draws between bottom and
     * bottom plus it. ABOVE draws between top and top minus it. TOP draws between top and top plus
     * it. Any other value draws nothing.
     */
    public static final int ALIGN_BOTTOM = 0;
    public static final int ALIGN_BELOW = 1;
    public static final int ALIGN_TOP = 2;
    public static final int ALIGN_ABOVE = 3;
    private final int mAlignment;
    private final Paint mWavyPaint;
    private final float mWaveSize;
    /**
     * The furthest left of x the previous end point may lie and still be joined. Null in the
     * constructor means the wave size. A negative value turns joining off.
     */
    private final float mConnectDist;

    public WavyUnderlineSpan() {
        this(ALIGN_BOTTOM, Color.RED, Tools.dpToPx(1.48f), Tools.dpToPx(2.43f));
    }

    public WavyUnderlineSpan(int color, float strokeWidth, float waveSize) {
        this(ALIGN_BOTTOM, color, strokeWidth, waveSize, null);
    }

    public WavyUnderlineSpan(int alignment, int color, float strokeWidth, float waveSize) {
        this(alignment, color, strokeWidth, waveSize, null);
    }

    public WavyUnderlineSpan(int alignment, int color, float strokeWidth, float waveSize, Float connectDist) {
        mAlignment = alignment;
        mWavyPaint = new Paint();
        mWavyPaint.setAntiAlias(true);
        mWavyPaint.setColor(color);
        mWavyPaint.setStrokeWidth(strokeWidth);
        mWavyPaint.setStrokeCap(Paint.Cap.ROUND);
        mWaveSize = waveSize;
        mConnectDist = connectDist != null ? connectDist : waveSize;
    }

    @Override
    protected void onDraw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, float measuredWidth, Paint paint) {
        super.onDraw(canvas, text, start, end, x, top, y, bottom, measuredWidth, paint);

        final int align = mAlignment;
        Paint wavePaint = mWavyPaint;
        // For wave sizes above 1, each segment except the last ends one unit short along its
        // diagonal. The round caps then close the gap.
        float lineBloatWidth = (mWaveSize > 1f ? 1f : 0f); //Allows better visible rendering for larger line widths
        float connectDist = mConnectDist;
        if (mWaveSize <= 0f) {
            return;
        }

        //Check if the span continues the wave drawn last, connect if valid
        boolean connect = false;
        Boolean lastDirection = WavyUnderlineSpan.lastDirection;
        float lastXPoint = WavyUnderlineSpan.lastX;
        float lastYPoint = WavyUnderlineSpan.lastY;
        // Joining needs a previous end, text starting at or after the previous span's end, and the
        // previous end's x within [x - connectDist, x + measuredWidth]. For example, with a wave
        // size of 10 and ALIGN_BOTTOM at bottom 100, the previous y must also lie in [83, 107].
        if (connectDist >= 0f) {
            int lastEnd = WavyUnderlineSpan.lastEnd;
            if (lastDirection != null && start >= lastEnd
                    && !(lastXPoint < x - connectDist) && !(lastXPoint > x + measuredWidth)) {
                connect = true;
                float aboveLimit = 1.7f * mWaveSize;
                float belowLimit = 0.7f * mWaveSize;
                if (align == ALIGN_BOTTOM) {
                    if (lastYPoint < bottom - aboveLimit || lastYPoint > bottom + belowLimit) {
                        //Vertical difference too great
                        connect = false;
                    }
                } else if (align == ALIGN_BELOW) {
                    if (lastYPoint < bottom - belowLimit || lastYPoint > bottom + aboveLimit) {
                        connect = false;
                    }
                } else if (align == ALIGN_ABOVE) {
                    if (lastYPoint < top - aboveLimit || lastYPoint > top + belowLimit || align == ALIGN_TOP) {
                        connect = false;
                    }
                } else if (align == ALIGN_TOP) {
                    if (lastYPoint < top - belowLimit || lastYPoint > top + aboveLimit) {
                        connect = false;
                    }
                }
            }
        }

        // When joining, startOffset can be negative, so drawing may start left of x at the
        // previous end point.
        float startOffset = 0f;
        Float startYOverride = null;
        boolean upDirection = false;
        if (connect) {
            //Continue with the opposite direction from the last end point
            upDirection = !lastDirection;
            startYOverride = lastYPoint;
            startOffset = lastXPoint - x;
        }

        float drawWidth = measuredWidth - startOffset;
        // Rounds to the nearest whole segment count. For example, a width of 47 and a size of 10
        // give 4 segments with a remainder of 7. Since 7 is more than 5, there are 5 segments.
        int waveCount = (int) (drawWidth / mWaveSize);
        if (drawWidth % mWaveSize > mWaveSize / 2f) {
            waveCount++;
        }

        float endX = -1f;
        float endY = -1f;
        Boolean updatedUpDirection = null;

        for (int i = 0; i < waveCount; i += 1) {
            // Segments alternate. Without joining, the first one goes down on screen. When
            // joining, the first one runs opposite to the last segment drawn before.
            boolean currentUpward = i % 2 == (upDirection ? 0 : 1);
            float startX = i * mWaveSize + (startOffset + x);
            float nextX = startX + mWaveSize;
            float endLineOffset = (i < waveCount - 1 ? lineBloatWidth : 0f);
            float tempStartY;
            float startY;
            if (align == ALIGN_BOTTOM) {
                tempStartY = bottom;
                startY = (currentUpward
                        ? (tempStartY)
                        : (tempStartY - mWaveSize));
                endY = (currentUpward
                        ? (tempStartY - mWaveSize)
                        : (tempStartY));
            } else if (align == ALIGN_BELOW) {
                tempStartY = bottom;
                startY = (currentUpward
                        ? (tempStartY + mWaveSize)
                        : (tempStartY));
                endY = (currentUpward
                        ? (tempStartY)
                        : (tempStartY + mWaveSize));
            } else if (align == ALIGN_ABOVE) {
                tempStartY = top;
                startY = (currentUpward
                        ? (tempStartY)
                        : (tempStartY - mWaveSize));
                endY = (currentUpward
                        ? (tempStartY - mWaveSize)
                        : (tempStartY));
            } else if (align == ALIGN_TOP) {
                tempStartY = top;
                startY = (currentUpward
                        ? (tempStartY + mWaveSize)
                        : (tempStartY));
                endY = (currentUpward
                        ? (tempStartY)
                        : (tempStartY + mWaveSize));
            } else {
                //Unknown alignment
                break;
            }
            if (startYOverride != null) {
                //The first wave starts at the end point of the connected wave
                startY = startYOverride;
            }
            if (currentUpward) {
                // In both branches, the offset pulls the end point back toward the segment's
                // start, by one unit in each axis.
                canvas.drawLine(startX, startY, nextX - endLineOffset, endY + endLineOffset, wavePaint);
            } else {
                canvas.drawLine(startX, startY, nextX - endLineOffset, endY - endLineOffset, wavePaint);
            }
            updatedUpDirection = currentUpward;
            endX = nextX;
            startYOverride = null;
        }

        // State is stored only when at least one segment was drawn, so an empty span does not
        // break an existing chain.
        if (updatedUpDirection != null) {
            //Remember the end point for a following connection
            WavyUnderlineSpan.lastDirection = updatedUpDirection;
            WavyUnderlineSpan.lastX = endX;
            WavyUnderlineSpan.lastY = endY;
            WavyUnderlineSpan.lastEnd = end;
        }
    }

    /**
     * These static fields are shared by every instance and are not synchronized. They assume
     * drawing happens on one thread.
     */
    private static Boolean lastDirection;
    private static float lastX;
    private static float lastY;
    private static int lastEnd;
    /**
     * lastEnd is kept. A null direction alone is enough to stop the next span from joining.
     */
    public static void breakConnection() {
        lastDirection = null;
        lastX = -1f;
        lastY = -1f;
    }
}
