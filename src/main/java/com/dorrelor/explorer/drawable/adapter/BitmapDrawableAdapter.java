/*
 * Turns a bitmap from the subclass's loadBitmap into a BitmapDrawable for the base loader, and
 * frees that bitmap when recycled.
 */
package com.dorrelor.explorer.drawable.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public abstract class BitmapDrawableAdapter extends BaseDrawableAdapter {
    public BitmapDrawableAdapter() {

    }

    @Override
    protected boolean isLoaded(Drawable drawable) {
        // Loaded only when the drawable is a BitmapDrawable whose bitmap is present and not
        // recycled; any other drawable type reads as not loaded.
        if(!super.isLoaded(drawable))
            return false;
        synchronized (this) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null)
                    return !bitmap.isRecycled();
                else
                    return false;
            }
        }
        return false;
    }

    protected abstract Bitmap loadBitmap();
    @Override
    protected Drawable load() {
        Drawable drawable = null;
        try{
            Bitmap bitmap = loadBitmap();
            if(bitmap != null) {
                try {
                    // If building with the system resources throws, the constructor without
                    // resources is used instead.
                    drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
                } catch (Exception e) {
                    drawable = new BitmapDrawable(bitmap);
                }
            }
        } catch (Exception e) {
            // Failures are logged and load returns null rather than throwing, so the base task
            // finishes without a drawable instead of taking its rethrow path.
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                System.gc();
            } catch (Throwable ignored) {
            }
        }
        return drawable;
    }

    @Override
    protected void recycle(Drawable drawable) {
        synchronized (this) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null)
                    bitmap.recycle();
            }
        }
    }
}
