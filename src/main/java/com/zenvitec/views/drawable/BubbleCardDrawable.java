/*
 * Fills its bounds with a rounded rectangle whose corner radius is half the shorter side, so the
 * short ends become semicircles. Color, alpha and color filter all live on the one Paint, and each
 * change invalidates the drawable.
 */
package com.zenvitec.views.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A filled bubble: a rectangle whose short sides are fully rounded.
 */
public class BubbleCardDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The one RectF is reused on every draw.
        rect.set(bounds);
        // For example, 200 by 60 bounds give radius 30, and square bounds give a circle.
        float radius = Math.min(rect.width(), rect.height()) / 2f;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // This replaces only the alpha of the color set by setColor, and a later setColor replaces
        // it in turn.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners always leave uncovered pixels, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
