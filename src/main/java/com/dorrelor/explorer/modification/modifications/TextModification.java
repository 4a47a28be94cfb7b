/*
 * Gives plain-text and source files a text icon, then a rendered preview. postLoad builds a
 * TextImageRequest styled with the primary color at 30 sp and wraps it in a TextFileImageRequest
 * bound to the file item. Only the wrapper goes to the shared FileImageLoader, and cancelLoading
 * cancels it by the same item. On success the callback attaches the bitmap and runs the listener.
 */
package com.dorrelor.explorer.modification.modifications;

import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.helper.PreviewImageHelper;
import com.dorrelor.explorer.image.FileImageLoader;
import com.dorrelor.explorer.image.requests.TextFileImageRequest;
import com.dorrelor.explorer.image.requests.TextImageRequest;
import com.dorrelor.explorer.modification.ModificationLoader;
import com.zenvitec.tools.Tools;

public class TextModification extends ModificationLoader.Modification {

    @Override
    public void init() {
        addExtension("txt");
        addExtension("php");
        addExtension("java");
        addExtension("kt");
        addExtension("js");
        addExtension("css");
        addExtension("html");
        addExtension("xml");
        addExtension("md");
        addExtension("yml");
        addExtension("json");
        addExtension("gradle");
        setMimeType("text/*");
    }

    @Override
    public boolean load(FileItem fileItem) {
        if(!fileItem.isDirectory()){
            // Directories keep their existing icon while true is still returned.
            fileItem.setImageById(R.mipmap.ic_text);
        }

        return true;
    }

    @Override
    public boolean postLoad(FileItem fileItem, Runnable onFinishListener) {

        if(!fileItem.isDirectory()) {
            // Preview edge is 90 dp in pixels, falling back to 100 px when the conversion gives
            // zero or less.
            int size = Tools.dpToPx(90);
            if(size <= 0) size = 100;

            int state = PreviewImageHelper.getState(getContext());
            boolean round = PreviewImageHelper.isRound(state);
            int radius = PreviewImageHelper.getCornerRadius(state);

            // The inner request gets null text and no file item; only the TextFileImageRequest
            // wrapper is given the file.
            TextImageRequest textImageRequest = new TextImageRequest(null, size, size, round, radius){
                @Override
                public void onFinish(Bitmap bitmap) {
                    // 1: image loaded
                    if(hasResultCode(1)){
                        // Only result code 1 changes the item; any other result leaves the text
                        // icon and skips the listener.
                        fileItem.setImage(bitmap);
                        if(onFinishListener != null) onFinishListener.run();
                    }
                }
            };

            // Color and text size are set before the request is queued, so they are already in
            // place when the request is handed to the loader.
            textImageRequest.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            textImageRequest.setTextSizeInSp(30F);

            FileImageLoader.requestImage(new TextFileImageRequest(getContext(), fileItem, textImageRequest));
        }

        // Returns false right away; the preview bitmap is applied later by the callback.
        return false;
    }

    @Override
    public void cancelLoading(FileItem fileItem) {
        TextFileImageRequest.cancelRequest(FileImageLoader.get(), fileItem);
    }

}
