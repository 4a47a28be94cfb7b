/*
 * Renders a string into a width-by-height bitmap for an ImageLoader request, with rounded corners
 * if asked. The setters store the text, color, font and size, and onLoad reads them only when it
 * runs, so they must be set before the loader calls it.
 */
package com.dorrelor.explorer.image.requests;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.ImageTools;

/**
 * Draws a text centered on a transparent bitmap, shrunk to fit its width. Without a text size the
 * text is half as high as the bitmap.
 */
public abstract class TextImageRequest extends ImageLoader.ImageRequest {

    /**
     * Not final: setText can replace the drawn text, while the key given to super stays the same.
     */
    private String text;
    private final int width;
    private final int height;
    private final boolean cropRound;
    private final int cornerRadius;

    private int textColor = Color.BLACK;
    private Typeface textFont;
    /**
     * Zero or less means no size is set, and onLoad then uses half the bitmap height.
     */
    private float textSizeInSp;

    /**
     * The text is also the request key.
     */
    public TextImageRequest(String text, int width, int height, boolean cropRound, int cornerRadius) {
        this(text, text, width, height, cropRound, cornerRadius);
    }

    public TextImageRequest(String key, String text, int width, int height, boolean cropRound, int cornerRadius) {
        super(key);

        this.text = text;
        this.width = width;
        this.height = height;
        this.cropRound = cropRound;
        this.cornerRadius = cornerRadius;
    }

    public void setText(String text) { this.text = text; }

    public void setTextColor(int textColor) { this.textColor = textColor; }

    public void setTextFont(Typeface textFont) { this.textFont = textFont; }

    public void setTextSizeInSp(float textSizeInSp) { this.textSizeInSp = textSizeInSp; }

    @Override
    public Bitmap onLoad() {
        String text = this.text;
        // An empty text or a non-positive size gives no bitmap, since createBitmap below needs
        // positive dimensions.
        if(text == null || text.length() <= 0 || width <= 0 || height <= 0) return null;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        if(textFont != null) paint.setTypeface(textFont);
        // Example: with no sp size and height 100, the text size is 50 px.
        paint.setTextSize(textSizeInSp > 0
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeInSp, Resources.getSystem().getDisplayMetrics())
                : height / 2f);
        float textWidth = paint.measureText(text);
        // Scales the size in proportion so the text fits the bitmap width. For example, width 100
        // and a measured 250 turn size 50 into 20. Text already narrower keeps its size.
        if(textWidth > width) paint.setTextSize(paint.getTextSize() * width / textWidth);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline is placed so that the text's ascent and descent are centered.
        float y = height / 2f - (paint.descent() + paint.ascent()) / 2f;
        // With CENTER alignment, x is the middle of the text, so the text is centered
        // horizontally.
        new Canvas(result).drawText(text, width / 2f, y, paint);
        // The crop runs after drawing, so it also clips any glyphs near the corners.
        if(cropRound) result = ImageTools.cropBitmap(result, width, height, true, cornerRadius, 0);
        return result;
    }
}
