/*
 * Builds a thumbnail from a frame of a video file: onLoad opens a MediaMetadataRetriever, takes a
 * scaled frame or a full frame scaled afterwards, optionally crops it with rounded corners, and
 * releases the retriever in every case. The file's absolute path is the request key, and
 * cancelRequest uses the same path to cancel it.
 */
package com.dorrelor.explorer.image.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.dorrelor.explorer.helper.MediaHelper;
import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.ImageTools;

import java.io.File;

public abstract class FileVideoThumbnailRequest extends ImageLoader.ImageRequest {

    private Context context;
    private File file;
    private int reqWidth;
    private int reqHeight;
    private boolean cropRound;
    private int cornerRadius;

    public FileVideoThumbnailRequest(Context context, File file) {
        // Passing -1 as the size leads onLoad to keep the full-size frame.
        this(context, file, -1);
    }

    public FileVideoThumbnailRequest(Context context, File file, int reqSize) {
        this(context, file, reqSize, reqSize);
    }

    public FileVideoThumbnailRequest(Context context, File file, int reqWidth, int reqHeight) {
        this(context, file, reqWidth, reqHeight, false, -1);
    }

    public FileVideoThumbnailRequest(Context context, File file, int reqWidth, int reqHeight, boolean cropRound, int cornerRadius) {
        // Keying by absolute path lets two requests for the same file share one key.
        super(file.getAbsolutePath());

        this.context = context;
        this.file = file;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.cropRound = cropRound;
        this.cornerRadius = cornerRadius;
    }

    public File getFile() { return file; }

    public void setCropRound(boolean cropRound) { this.cropRound = cropRound; }

    public void setCornerRadius(int cornerRadius) { this.cornerRadius = cornerRadius; }

    @Override
    public Bitmap onLoad() {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = MediaHelper.getMediaMetadataRetriever(context, file);
            // If the retriever cannot be opened, the request produces no bitmap.
            if(retriever == null) return null;
            Bitmap result;
            // getScaledFrameAtTime exists only from API 27, needs positive dimensions and scales
            // while decoding. Older versions fetch a full-size frame and scale it afterwards;
            // requests without a size keep the full-size frame.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && reqWidth > 0 && reqHeight > 0) {
                // A negative time lets the retriever return any frame it considers representative,
                // with the sync option ignored in that case.
                result = retriever.getScaledFrameAtTime(
                        -1,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        reqWidth,
                        reqHeight
                );
            } else {
                // For example, reqWidth 200 with reqHeight -1 fails the size check, so the
                // full-size frame is returned unscaled.
                result = retriever.getFrameAtTime();
                if(reqWidth > 0 && reqHeight > 0)
                    result = ImageTools.fitImageIn(
                            result,
                            reqWidth,
                            reqHeight,
                            false,
                            -1,
                            0
                    );
            }
            // Cropping reuses the requested dimensions and runs only when enabled.
            if(cropRound) {
                result = ImageTools.cropBitmap(
                        result,
                        reqWidth,
                        reqHeight,
                        cropRound,
                        cornerRadius,
                        0
                );
            }
            return result;
        } finally {
            // The finally block frees the retriever on every path, and errors from release are
            // ignored so the frame is still returned.
            if(retriever != null) try {
                retriever.release();
            } catch(Throwable ignore) { }
        }
    }

    /**
     * Nothing happens when the loader or file is null.
     */
    public static void cancelRequest(ImageLoader loader, File file) {
        if(loader != null && file != null) {
            loader.cancelRequest(file.getAbsolutePath());
        }
    }
}
