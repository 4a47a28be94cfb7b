/*
 * Decodes an image file at about the requested size and can crop it with rounded corners. The
 * request is keyed by the file's absolute path, and cancelRequest uses the same key. StreamHelper
 * picks a stream fetcher for the file, and the loader tool reads the image through that fetcher's
 * input stream.
 */
package com.dorrelor.explorer.image.requests;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorrelor.explorer.helper.StreamHelper;
import com.dorrelor.explorer.interfaces.fetcher.StreamFetcher;
import com.dorrelor.utility.tools.ImageLoaderTools;
import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.ImageTools;

import java.io.File;

/**
 * Decodes an image file at about the requested size, reading it the way the file needs (plain,
 * document or root access).
 */
public abstract class FileImageRequest extends ImageLoader.ImageRequest {

    private final Context context;
    private final File file;
    private final int reqWidth;
    private final int reqHeight;
    private final boolean cropRound;
    private final int cornerRadius;

    public FileImageRequest(Context context, File file, int reqWidth, int reqHeight, boolean cropRound, int cornerRadius) {
        super(file.getAbsolutePath());

        this.context = context;
        this.file = file;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.cropRound = cropRound;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public Bitmap onLoad() {
        StreamFetcher fetcher = StreamHelper.getStreamFetcher(context, file);
        // The stream opener is handed over as a method reference, so the stream is not opened
        // here.
        Bitmap result = ImageLoaderTools.loadInReqSize(fetcher::openInputStream, true, reqWidth, reqHeight);
        // A failed decode gives null, and the crop is then skipped.
        if(result != null && cropRound) result = ImageTools.cropBitmap(result, reqWidth, reqHeight, true, cornerRadius, 0);
        return result;
    }

    /**
     * Same path key as the constructor. A null loader or file is ignored.
     */
    public static void cancelRequest(ImageLoader loader, File file) {
        if(loader != null && file != null) {
            loader.cancelRequest(file.getAbsolutePath());
        }
    }
}
