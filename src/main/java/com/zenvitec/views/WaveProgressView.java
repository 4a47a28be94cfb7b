/*
 * Draws a round gauge: a translucent fill rises with progress inside a bordered circle, and its
 * surface is a sine wave, with optional centered text on top. Each setter stores its value or
 * changes a paint, then calls invalidate, and onDraw derives everything else on each pass. onDraw
 * fits the circle into the padded area, clips the wave path to it, draws the border and text
 * outside that clip, and asks for another frame while the surface is moving. The two Path fields
 * are reset and rebuilt on every draw rather than allocated.
 */
package com.zenvitec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Circle filled up to the progress with a moving wave, with a text in its middle.
 */
public class WaveProgressView extends View {
    /**
     * One full cycle of the wave's phase takes this many wall-clock milliseconds, so 500 ms into a
     * cycle gives a phase of π/2.
     */
    private static final long WAVE_PERIOD_MS = 2000;

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final Path wave = new Path();
    private float maxProgress = 100f;
    private float progress;
    private String text;

    public WaveProgressView(Context context) {
        this(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        // 2 dp is converted to pixels, for example 4 px at density 2; onDraw subtracts this width
        // from the radius.
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // These setters run here, not just plain paint calls, so the wave and border paints get
        // their alpha split and the text size is scaled from sp.
        setWaveColor(Color.BLUE);
        setTextColor(Color.BLACK);
        setTextSizeInSp(16);
    }

    /**
     * A value of zero or less makes onDraw treat the gauge as empty.
     */
    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    /**
     * Values outside 0..maxProgress are stored unchanged; onDraw clamps the fraction.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSizeInSp(int size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
        // The fill gets half the color's alpha while the border keeps all of it: opaque 255 gives
        // a fill alpha of 127.
        wavePaint.setAlpha(Color.alpha(color) / 2);
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Subtracting the stroke width keeps the border inside the padded area.
        float radius = Math.min(w, h) / 2f - borderPaint.getStrokeWidth();
        // A view with no room to draw returns before posting an animation frame, so nothing keeps
        // redrawing.
        if (radius <= 0)
            return;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        // For example, progress 30 of 100 gives 0.3. A maxProgress of zero or less gives 0 instead
        // of dividing by it.
        float fraction = maxProgress > 0 ? Math.max(0f, Math.min(1f, progress / maxProgress)) : 0f;
        // The surface's y runs from the circle's bottom at 0 to its top at 1. A fraction of 0.3
        // with radius 100 puts it at cy + 40.
        float level = cy + radius - 2 * radius * fraction;
        // Empty and full gauges get a flat, still surface. Otherwise the wave height is a twelfth
        // of the radius, for example 10 px at radius 120.
        float amplitude = fraction > 0f && fraction < 1f ? radius / 12f : 0f;
        // The phase is taken from the clock, not a stored counter, so each frame picks up where
        // time has moved it.
        float phase = (float) (2 * Math.PI * (System.currentTimeMillis() % WAVE_PERIOD_MS) / WAVE_PERIOD_MS);

        circle.reset();
        circle.addCircle(cx, cy, radius, Path.Direction.CW);
        wave.reset();
        // The path starts and ends at the bottom corners of the circle's bounding square, so
        // closing it fills everything under the surface.
        wave.moveTo(cx - radius, cy + radius);
        // Sampling every 2 px, the sine's argument runs from -2π to 2π across the diameter, which
        // draws two full waves.
        for (float x = cx - radius; x <= cx + radius; x += 2f)
            wave.lineTo(x, level + amplitude * (float) Math.sin(phase + (x - cx) / radius * Math.PI * 2));
        wave.lineTo(cx + radius, cy + radius);
        wave.close();

        // Saving and restoring around the clip keeps the border and text from being cut by it.
        int save = canvas.save();
        canvas.clipPath(circle);
        canvas.drawPath(wave, wavePaint);
        canvas.restoreToCount(save);
        canvas.drawCircle(cx, cy, radius, borderPaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // to center the glyphs on cy.
        if (text != null)
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        // Only a moving surface schedules the next frame; empty and full gauges stop animating.
        if (amplitude > 0f)
            postInvalidateOnAnimation();
    }
}
