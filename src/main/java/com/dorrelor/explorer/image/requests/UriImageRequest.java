package com.dorrelor.explorer.image.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dorrelor.utility.tools.ImageLoaderTools;
import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.ImageTools;

/**
 * Decodes the image behind a content uri at about the requested size, keyed by the uri.
 */
public abstract class UriImageRequest extends ImageLoader.ImageRequest {

    private final Context context;
    private final Uri uri;
    private final int reqWidth;
    private final int reqHeight;
    private final boolean cropRound;
    private final int cornerRadius;

    public UriImageRequest(Context context, Uri uri, int reqWidth, int reqHeight, boolean cropRound, int cornerRadius) {
        super(uri.toString());

        this.context = context;
        this.uri = uri;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.cropRound = cropRound;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public Bitmap onLoad() {
        Bitmap result = ImageLoaderTools.loadInReqSize(context, uri, reqWidth, reqHeight);
        // The corner radius only takes effect when cropRound is set.
        if(result != null && cropRound) result = ImageTools.cropBitmap(result, reqWidth, reqHeight, true, cornerRadius, 0);
        return result;
    }

    /**
     * Uses the same uri key as the constructor. A null loader or uri does nothing.
     */
    public static void cancelRequest(ImageLoader loader, Uri uri) {
        if(loader != null && uri != null) {
            loader.cancelRequest(uri.toString());
        }
    }
}
