package com.dorrelor.utility.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.UpdateAppearance;

/**
 * Replacement span that draws its text itself and layers an optional wrapped span. A
 * CharacterStyle styles the paint, a ReplacementSpan draws over the text, and a
 * MetricAffectingSpan changes measuring.
 */
public class SimpleSpan extends ReplacementSpan implements UpdateAppearance {
    private Object mWrapped;
    private final Paint featurePaint = new Paint();

    public void setWrappedSpan(Object span) {
        mWrapped = span;
    }

    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The width is measured before applyWrapped changes the paint, so the background follows
        // the unstyled text width.
        onDraw(canvas, text, start, end, x, top, y, bottom, measureText(paint, text, start, end), paint);
    }

    protected void onDraw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, float measuredWidth, Paint paint) {
        //First apply character properties before the replacement is drawn
        applyWrapped(canvas, text, start, end, x, top, y, bottom, paint);

        //draw some things before the replacement is draw
        preDrawText(canvas, x, top, y, bottom, measuredWidth, paint);

        //draw the text the standard way
        drawText(canvas, text, start, end, x, top, y, bottom, paint);

        //perform replacement draw here
        drawWrapped(canvas, text, start, end, x, top, y, bottom, paint);
    }

    /**
     * Fills the span's full height with the paint's bgColor. A bgColor of 0 is fully transparent.
     * featurePaint is reused so no Paint is allocated per draw.
     */
    protected void preDrawText(Canvas canvas, float x, int top, int y, int bottom, float measuredWidth, Paint paint) {
        if (paint instanceof TextPaint) {
            TextPaint textPaint = (TextPaint) paint;
            featurePaint.setColor(textPaint.bgColor);
            canvas.drawRect(x, top, x + measuredWidth, bottom, featurePaint);
        }
    }

    protected void drawText(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }

    protected void applyWrapped(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        //First apply character properties before the replacement is drawn
        if (mWrapped instanceof CharacterStyle && paint instanceof TextPaint)
            ((CharacterStyle) mWrapped).updateDrawState((TextPaint) paint);
    }

    /**
     * Drawn after the standard text, so it appears on top of it.
     */
    protected void drawWrapped(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (mWrapped instanceof ReplacementSpan)
            ((ReplacementSpan) mWrapped).draw(canvas, text, start, end, x, top, y, bottom, paint);
    }

    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Runs first so a MetricAffectingSpan has updated the paint before the own width is
        // measured below.
        int wrappedSize = getWrappedSize(paint, text, start, end, fm);

        //Correct measured size if the current replacement is bigger than the replacement
        // specified in the wrapped replacement span
        wrappedSize = Math.max(Math.round(measureText(paint, text, start, end)), wrappedSize);

        return wrappedSize;
    }

    protected int getWrappedSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        //Check for wrapped replacement span
        int wrappedSize = 0;
        if (mWrapped instanceof ReplacementSpan)
            wrappedSize = ((ReplacementSpan) mWrapped).getSize(paint, text, start, end, fm);

        //Let a wrapped metric affecting span update the measure state of a text paint
        if (mWrapped instanceof MetricAffectingSpan && paint instanceof TextPaint)
            ((MetricAffectingSpan) mWrapped).updateMeasureState((TextPaint) paint);

        return wrappedSize;
    }

    protected static float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
