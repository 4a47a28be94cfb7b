/*
 * Drawable that paints one line of text centered in the canvas clip bounds, optionally over a
 * solid background. The static with factories build a filled, anti-aliased, left-aligned Paint
 * from a color and a size in pixels. dpToPx and spToPx turn dp or sp into such pixel sizes.
 * Setters invalidate the drawable so it redraws.
 */
package com.dorrelor.general.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class TextDrawable extends Drawable{
	/**
	 * textSize is in pixels as Paint expects; pass spToPx(14) for a 14 sp size.
	 */
	public static final TextDrawable with(String text, int color, float textSize) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		return TextDrawable.with(text, paint);
	}



	public static final TextDrawable with(String text, int color, float textSize, int backgroundColor) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		return TextDrawable.with(text, paint, backgroundColor);
	}



	public static final TextDrawable with(String text, Paint paint) {
		return new TextDrawable(text, paint);
	}



	public static final TextDrawable with(String text, Paint paint, int backgroundColor) {
		return new TextDrawable(text, paint, backgroundColor);
	}



	/**
	 * Uses the system display metrics, not an activity's, and returns 0 when they are missing or
	 * on any exception; at density 2.0, dpToPx(8) gives 16.
	 */
	public static final float dpToPx(float number) {
		try {
			DisplayMetrics metricsSys = Resources.getSystem().getDisplayMetrics();
			if(metricsSys != null) {
				return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number, metricsSys);
			}
		}catch (Exception e) {}
		return 0;
	}



	public static final float spToPx(float number) {
		try {
			DisplayMetrics metricsSys = Resources.getSystem().getDisplayMetrics();
			if(metricsSys != null) {
				return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, number, metricsSys);
			}
		}catch (Exception e) {}
		return 0;
	}








	private String text;
	private Paint textPaint;
	/**
	 * 0, the default, means no background is drawn.
	 */
	private int backgroundColor;

	public TextDrawable(String text, Paint textPaint) {
		this.text = text;
		this.textPaint = textPaint;
	}



	public TextDrawable(String text, Paint textPaint, int backgroundColor) {
		this.text = text;
		this.textPaint = textPaint;
		this.backgroundColor = backgroundColor;
	}



	public String getText() {return this.text;}
	public Paint getTextPaint() {return this.textPaint;}



	public void setText(String text) {
		this.text = text;
		super.invalidateSelf();
	}



	public void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
		super.invalidateSelf();
	}



	public int getBackgroundColor() {
		return backgroundColor;
	}



	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		super.invalidateSelf();
	}



	@Override
	public void draw(Canvas c) {
		// Null paint or null or empty text draws nothing, not even the background.
		if(textPaint == null || text == null || text.length() <= 0)
			return;

		if(backgroundColor != 0)
			c.drawColor(backgroundColor);

		Rect rect = new Rect();
		// rect first holds the clip bounds, then is reused for the text bounds.
		c.getClipBounds(rect);
		int cheight = rect.height();
		int cwidth = rect.width();
		int cleft = rect.left;
		int ctop = rect.top;
		// The x formula assumes the text starts at x, so a caller's paint is switched to LEFT
		// alignment.
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.getTextBounds(text, 0, text.length(), rect);
		// Example: clip 0,0,100,40 and text bounds left 1, bottom 4, width 30, height 24 give x =
		// 50 - 15 - 1 = 34 and baseline y = 20 + 12 - 4 = 28, so the glyphs span 35 to 65 and 8 to
		// 32, centered.
		float x = cleft + cwidth / 2f - rect.width() / 2f - rect.left;
		float y = ctop + cheight / 2f + rect.height() / 2f - rect.bottom;
		c.drawText(text, x, y, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and color filter reach only the text paint; the background drawn with drawColor is
		// not affected.
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		textPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whether or not a background color is set.
		return PixelFormat.TRANSLUCENT;
	}
}
