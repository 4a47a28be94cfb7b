/*
 * Loads an image from a stream fetcher, first trying it as an animated GIF and otherwise falling
 * back to a generic drawable decode. load opens one stream for the GIF attempt and, when that
 * gives nothing, opens a second one for the fallback, so the fetcher must supply a new stream on
 * each call. get starts a GIF's animation when it is read, and recycle frees GIF frames or the
 * bitmap behind a bitmap drawable.
 */
package com.dorrelor.explorer.drawable.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dorrelor.explorer.interfaces.fetcher.InputStreamFetcher;
import com.dorrelor.utility.helper.SessionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;

public class ImageStreamDrawableAdapter extends StreamDrawableAdapter {
    public ImageStreamDrawableAdapter(InputStreamFetcher inputStreamFetcher) {
        super(inputStreamFetcher);
    }

    @Override
    protected boolean isLoaded(Drawable drawable) {
        // Besides a bitmap drawable with a live bitmap, a GIF counts as loaded until it is
        // recycled; other drawable types read as not loaded.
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
            if (drawable instanceof GifDrawable)
                return !((GifDrawable)drawable).isRecycled();
        }
        return false;
    }


    @Override
    protected Drawable load() {
        Drawable drawable = null;
        try{
            {
                InputStream inputStream = null;
                try {
                    inputStream = inputStreamFetcher.openInputStream();
                    if(inputStream == null) { //input stream is null, could not be obtained
                        // A missing first stream ends the load with null straight away, and the
                        // fallback decode is not tried.
                        return null;
                    }
                    drawable = getGifDrawable(inputStream);
                }catch (Exception e){e.printStackTrace();}
                catch (Throwable e){
                    e.printStackTrace();
                    try {
                        System.gc();
                    } catch (Throwable ignored) {
                    }
                }
                finally {
                    try{SessionHelper.closeWithoutFail(inputStream);}catch (Exception e){e.printStackTrace();}
                }
            }
            // A null here means the data was not a decodable GIF or reading failed, so a fresh
            // stream is decoded generically; failures there are ignored and leave the result null.
            if(drawable == null) {
                try {
                    drawable = getDrawable();
                } catch (Exception ignored){}
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Loading resulted in an exception");
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                System.gc();
            } catch (Throwable ignored) {
            }
            throw new RuntimeException("Loading resulted in an exception");
        }
        return drawable;
    }

    protected Drawable getGifDrawable(InputStream inputStream) throws Exception {
        if(inputStream == null) throw new NullPointerException("No input stream attached");
        GifDrawable drawable = null;
        try {
            // The whole stream is read into memory first because the GIF is decoded from a byte
            // array; decode failures are ignored and give null.
            byte[] bytes = getBytesFromInputStream(inputStream);
            drawable = new GifDrawable(bytes);
        }catch (Exception ignored){
        } finally {
            SessionHelper.closeWithoutFail(inputStream);
        }
        return drawable;
    }

    protected Drawable getDrawable() throws Exception {
        Drawable drawable;
        InputStream inputStream = inputStreamFetcher.openInputStream();
        if(inputStream == null)
            return null;
        try {
            // createFromStream returns null when the data cannot be decoded, and that null is
            // passed on unchanged.
            drawable = Drawable.createFromStream(inputStream, "src_image");
        }finally {
            SessionHelper.closeWithoutFail(inputStream);
        }
        return drawable;
    }

    @Override
    public Drawable get() {
        synchronized (this) {
            Drawable drawable = super.get();
            try{
                if(drawable instanceof GifDrawable){
                    GifDrawable gifDrawable = (GifDrawable)drawable;
                    // A GIF begins animating when it is handed out rather than when loading ends;
                    // a recycled or already running GIF is left alone.
                    if(!gifDrawable.isRecycled() && !gifDrawable.isRunning())
                        gifDrawable.start();
                }
            }catch (Exception ignored){}
            return drawable;
        }
    }

    @Override
    protected void recycle(Drawable drawable) {
        synchronized (this) {
            if(drawable instanceof GifDrawable){
                GifDrawable gifDrawable = (GifDrawable)drawable;
                // A running GIF is stopped before its frames are freed.
                try{//just catch an exception to avoid that the gifDrawable won't be recycled
                    if(!gifDrawable.isRecycled() && gifDrawable.isRunning())
                        gifDrawable.stop();
                }catch (Exception ignored){}
                gifDrawable.recycle();
            }
            if(drawable instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                bitmap.recycle();
            }
        }
    }

    private static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Reads into a 65535-byte buffer until read returns -1, so a 200000-byte stream needs
            // at least four reads before that end marker. The stream is closed here and again in
            // each caller's finally, so it is closed whichever step fails.
            byte[] buffer = new byte[0xFFFF];
            for (int len; (len = is.read(buffer)) != -1; )
                os.write(buffer, 0, len);
            return os.toByteArray();
        }finally {
            SessionHelper.closeWithoutFail(is);
        }
    }
}
