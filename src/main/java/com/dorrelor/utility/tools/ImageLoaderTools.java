package com.dorrelor.utility.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dorrelor.utility.helper.SessionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Simple helper class to load bitmaps with specific size restraints.
 */
public final class ImageLoaderTools{

    /**
     * Loads the bitmap into memory with a given size restriction of either values in pixel.
     * If either parameter is negative, the raw bitmap will be loaded.
     * This operation may throw an unchecked {@link OutOfMemoryError}, especially when reqWidth/reqHeight
     * is negative while the loaded bitmap exceeds the memory limitations.
     *
     * @param streamFetcher Returns the raw bitmap data.
     *                           Must be able to open stream multiple times in this case!
     *
     * @param preferMarks If set to true, the stream will be wrapped to support marks if needed.
     *                           Otherwise marks are only used if the stream supports them.
     *                           If marks can't be used, the fetcher will be used to get a new stream.
     *
     * @param reqWidth Max width in px.
     * @param reqHeight Max height in px.
     * @return Loaded bitmap or null upon failure.
     */
    public static Bitmap loadInReqSize(StreamFetcher streamFetcher, boolean preferMarks, int reqWidth, int reqHeight){
        InputStream img = null;

        if(streamFetcher == null)
            return null;

        try{
            img = streamFetcher.openInputStream();
            if(img == null)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // only compute a sample size if both restrictions are given
            if(reqWidth >= 0 && reqHeight >= 0){

                // if mark required
                if(preferMarks){

                    // make sure the stream supports marks
                    try{
                        if(!img.markSupported())
                            img = new BufferedInputStream(img);
                    }catch(Exception e){
                        preferMarks = false;
                    }
                }else{

                    // use marks only if the stream supports them anyway
                    try{
                        preferMarks = img.markSupported();
                    }catch(Exception e){}
                }

                // if stream needs reset
                if(preferMarks){
                    try {
                        img.mark(3072);
                    } catch (Exception e) {
                        preferMarks = false;
                    }
                }

                // get image attributes
                BitmapFactory.decodeStream(img, null, options);

                // apply attributes
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // reset stream
                if(preferMarks)
                    try {
                        img.reset();
                    } catch (Exception e) {
                        preferMarks = false;
                    }

                // if stream can't be reset
                if(!preferMarks){
                    SessionHelper.closeWithoutFail(img);
                    img = streamFetcher.openInputStream();
                    if(img == null)
                        return null;
                }
            }

            // decode stream
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(img, null, options);

        }finally{
            SessionHelper.closeWithoutFail(img);
        }
    }

    /**
     * Loads from a content resolver uri; the uri is opened again when its stream can't be reset.
     */
    public static Bitmap loadInReqSize(Context context, Uri uri, int reqWidth, int reqHeight){
        return loadInReqSize(() -> {
            try{
                return context.getContentResolver().openInputStream(uri);
            }catch(FileNotFoundException e){
                return null;
            }
        }, false, reqWidth, reqHeight);
    }

    /**
     * Loads encoded image data, for example an embedded cover picture.
     */
    public static Bitmap loadInReqSize(byte[] data, int reqWidth, int reqHeight){
        return loadInReqSize(() -> new ByteArrayInputStream(data), true, reqWidth, reqHeight);
    }

    /*
        Computes the sample size needed to fit the bitmap into the given bounds.
        If the bitmap already fits the restrictions, 1 is returned.
        Otherwise the larger of the rounded width and height ratios is used, at least 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // original height and width of the bitmap
        final int width = options.outWidth;
        final int height = options.outHeight;

        // inSampleSize == 1 returns the original-sized bitmap
        int inSampleSize = 1;

        // if image needs scale down
        if(width > reqWidth || height > reqHeight){
            int wFact, hFact;
            wFact = Math.round((float) width / (float) reqWidth);
            hFact = Math.round((float) height / (float) reqHeight);

            // take the factor with the highest ratio
            inSampleSize = Math.max(wFact, hFact);
        }
        return Math.max(inSampleSize, 1);
    }

    private ImageLoaderTools(){}

    public interface StreamFetcher{

        /**
         * Returns an input stream from which to fetch the image data.
         * When retrieving the input stream from a file,
         * also ensure its pointer is at the correct position!
         *
         * @return Attached input stream
         */
        InputStream openInputStream();
    }
}//ImageLoaderTools
