package com.zenvitec.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class ImageTools {

    private ImageTools() {}

    /**
     * A mutable copy that shares no state with the original; a drawable without constant state is
     * returned as it is.
     */
    public static Drawable copyDrawable(Drawable drawable) {
        if (drawable == null)
            return null;
        Drawable.ConstantState state = drawable.getConstantState();
        return state != null ? state.newDrawable().mutate() : drawable;
    }

    /**
     * Center-crops to a square of the shorter side.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, boolean round, int cornerRadius, int backgroundColor) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return cropBitmap(bitmap, side, side, round, cornerRadius, backgroundColor);
    }

    /**
     * Scales the bitmap to cover width x height and cuts off what sticks out. With round the
     * corners are rounded by cornerRadius (negative: half the shorter side) and show
     * backgroundColor.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height, boolean round, int cornerRadius, int backgroundColor) {
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        return draw(bitmap, width, height, scale, round, cornerRadius, backgroundColor);
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, to the largest size that fits in width x height.
     */
    public static Bitmap fitImageIn(Bitmap bitmap, int width, int height, boolean round, int cornerRadius, int backgroundColor) {
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        return draw(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)),
                scale, round, cornerRadius, backgroundColor);
    }

    private static Bitmap draw(Bitmap bitmap, int width, int height, float scale, boolean round, int cornerRadius, int backgroundColor) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(backgroundColor);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (!round) {
            canvas.drawBitmap(bitmap, matrix, paint);
            return result;
        }
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = cornerRadius < 0 ? Math.min(width, height) / 2f : cornerRadius;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }

    /**
     * The bitmap of a BitmapDrawable, otherwise the drawable drawn at its intrinsic size.
     */
    public static Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        return getBitmap(drawable, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
    }

    /**
     * Draws the drawable into a new mutable bitmap of the given size; its bounds are restored.
     */
    public static Bitmap getBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }

    public static Drawable getDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Trusts the content type when the resolver knows one, otherwise reads the image header.
     */
    public static boolean isImageFile(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type != null)
            return type.startsWith("image/");
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options options = boundsOnly();
            BitmapFactory.decodeStream(stream, null, options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isImageFile(File file) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static BitmapFactory.Options boundsOnly() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }
}
