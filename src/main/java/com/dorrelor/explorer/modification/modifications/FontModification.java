/*
 * Shows .otf and .ttf files with a typeface icon at first, then renders a square preview image of
 * sample text in the font itself. postLoad builds the typeface from the file and queues the
 * TextImageRequest only when that succeeds, so unreadable or unparsable fonts keep the icon. A
 * finished request with result code 1 replaces the icon and calls the listener.
 */
package com.dorrelor.explorer.modification.modifications;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.helper.PreviewImageHelper;
import com.dorrelor.explorer.image.FileImageLoader;
import com.dorrelor.explorer.image.requests.TextImageRequest;
import com.dorrelor.explorer.modification.ModificationLoader;
import com.zenvitec.tools.Tools;

import java.io.File;

public class FontModification extends ModificationLoader.Modification {

    @Override
    public void init() {
        addExtension("otf");
        addExtension("ttf");
    }

    @Override
    public boolean load(FileItem item) {

        if(!item.isDirectory()) {
            item.setImageById(R.mipmap.ic_typeface);
        }

        return true;
    }

    @Override
    public boolean postLoad(final FileItem item, final Runnable onFinishListener) {

        try{
            // An unreadable file ends postLoad before any work; if the readability check itself
            // throws, processing continues.
            if(!new File(item.getAbsolutePath()).canRead()){
                return false;
            }
        }catch (Exception ignored){}

        if(!item.isDirectory()){

            String sampleText = getContext().getString(R.string.preview_font_text);
            if(sampleText != null){
                sampleText = sampleText.trim();
            }

            // A blank sample string from the resources means no preview is requested at all.
            if(sampleText != null && sampleText.length() > 0) {

                // The item's absolute path becomes the request's first text argument, with the
                // sample text as fallback when the path is empty; the sample text is also passed
                // on its own as the second argument.
                String text = item.getAbsolutePath();
                if(text == null || text.length() <= 0){
                    text = sampleText;
                }

                if(text == null || text.length() <= 0){
                    text = "";
                }

                int w = Tools.dpToPx(90);
                if(w <= 0){
                    w = 100;
                }
                int h = w;
                int state = PreviewImageHelper.getState(getContext());
                // Both the round shape and the corner radius come from the current preview state.
                boolean isCircle = PreviewImageHelper.isRound(state);
                int cornerRadius = PreviewImageHelper.getCornerRadius(state);

                TextImageRequest request = new TextImageRequest(text, sampleText, w, h,   isCircle, cornerRadius) {
                    @Override
                    public void onFinish(Bitmap result) {

                        if(hasResultCode(1)) {

                            item.setImage(result);

                            if(onFinishListener != null){
                                onFinishListener.run();
                            }
                        }
                    }
                };

                Typeface tf = null;
                try{
                    if(item != null && item.canRead()){
                        // A file that Typeface cannot parse throws here, and the catch leaves tf
                        // null.
                        tf = Typeface.createFromFile(item);
                    }
                }catch (Exception ignored){}

                request.setTextFont(tf);
                request.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                request.setTextSizeInSp(30);

                // The request is queued only with a real typeface, so no preview is drawn in a
                // default font.
                if(tf != null){
                    FileImageLoader.requestImage(request);
                }
            }

        }

        // False lets ModificationLoader.postLoad continue with later matching modifications.
        return false;
    }
}
