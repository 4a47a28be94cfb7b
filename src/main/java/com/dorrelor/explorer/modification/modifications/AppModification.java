/*
 * Handles .apk items: a placeholder app icon is set at once, then a rounded preview bitmap is
 * requested in the background. Clicks and open requests on readable regular files are intercepted
 * with an ApkDialog. The dialog's callbacks hand control back to the caller through the listener
 * Runnables.
 */
package com.dorrelor.explorer.modification.modifications;

import android.graphics.Bitmap;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.ApkDialog;
import com.dorrelor.explorer.helper.PreviewImageHelper;
import com.dorrelor.explorer.image.FileImageLoader;
import com.dorrelor.explorer.image.requests.ApkFileImageRequest;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.explorer.modification.ModificationLoader;
import com.zenvitec.tools.Tools;

public class AppModification extends ModificationLoader.Modification {

    @Override
    public void init() {
        addExtension("apk");
    }

    @Override
    public boolean load(FileItem item) {

        if(!item.isDirectory()){
            item.setImageById(R.mipmap.ic_app);
        }

        // Returning true ends ModificationLoader.load's search, so no later modification replaces
        // this icon.
        return true;
    }

    @Override
    public boolean postLoad(final FileItem item, final Runnable onFinishListener) {

        if(!item.isDirectory()){

            // The preview is square and 90 dp wide; if the conversion gives zero or less, 100
            // pixels is used instead.
            int w = Tools.dpToPx(90);
            if(w <= 0){
                w = 100;
            }
            int h = w;
            int state = PreviewImageHelper.getState(getContext());
            int cornerRadius = PreviewImageHelper.getCornerRadius(state);

            ApkFileImageRequest request = new ApkFileImageRequest(getContext(), item, w, h, false, cornerRadius) {
                @Override
                public void onFinish(Bitmap result) {

                    // Only result code 1 applies the bitmap and notifies the listener; any other
                    // result leaves the placeholder icon.
                    if(hasResultCode(1)) {

                        item.setImage(result);

                        if(onFinishListener != null){
                            onFinishListener.run();
                        }
                    }
                }
            };
            FileImageLoader.requestImage(request);
        }

        // False reports the file as not handled, so ModificationLoader.postLoad goes on to later
        // matching modifications while this request keeps running.
        return false;
    }

    @Override
    public void cancelLoading(FileItem item) {
        // Cancels this item's pending request in the shared FileImageLoader, the kind started by
        // postLoad.
        ApkFileImageRequest.cancelRequest(FileImageLoader.get(), item);
    }

    @Override
    protected DrawableAdapter getDrawableAdapter(FileItem item) {
        return null;
    }

    @Override
    public boolean handleClick(FileItem item, final Runnable openDialogListener) {

        // Directories and unreadable files fall back to the default click handling.
        if(!item.isFile() || !item.isFileReadable()){
            return true;
        }

        new ApkDialog(getContext(), item){
            @Override
            public void onAccept() {
                if(openDialogListener != null){
                    openDialogListener.run();
                }
            }
        }.show();

        // False stops the default handling, since the dialog now takes over the interaction.
        return false;
    }

    @Override
    public boolean handleFileOpening(FileItem item, final Runnable openDialogListener, final Runnable openFileListener) {

        if(!item.isFile() || !item.isFileReadable()){
            return true;
        }

        // The extra true argument selects the dialog variant with an enter action: onEnter resumes
        // normal opening through openFileListener, and onAccept runs openDialogListener.
        new ApkDialog(getContext(), item, true){
            @Override
            public void onEnter() {
                if(openFileListener != null){
                    openFileListener.run();
                }
            }

            @Override
            public void onAccept() {
                if(openDialogListener != null){
                    openDialogListener.run();
                }
            }
        }.show();

        return false;
    }
}
