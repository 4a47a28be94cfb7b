/*
 * Gives image files and picture folders their icons, thumbnails, a full-size preview drawable and
 * a resolution property. load sets a placeholder icon right away. postLoad then queues an
 * asynchronous thumbnail request whose callback either swaps in the bitmap or switches to a
 * broken-image icon, and in both cases runs the caller's listener. cancelLoading drops that
 * pending request for the same item. getDrawableAdapter decodes GIFs straight from the file when
 * it can, and other images downscaled toward the screen size, while loadProperties reads only the
 * image header to report its dimensions.
 */
package com.dorrelor.explorer.modification.modifications;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.drawable.adapter.ImageStreamDrawableAdapter;
import com.dorrelor.explorer.helper.PreviewImageHelper;
import com.dorrelor.explorer.helper.StreamHelper;
import com.dorrelor.explorer.image.FileImageLoader;
import com.dorrelor.explorer.image.requests.FileImageRequest;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.explorer.interfaces.fetcher.StreamFetcher;
import com.dorrelor.explorer.modification.ModificationLoader;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.tools.ImageLoaderTools;
import com.zenvitec.tools.Tools;

import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;

public class ImageModification extends ModificationLoader.Modification {

    @Override
    public void init() {

        addFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

        addExtension("png");
        addExtension("jpg");
        addExtension("jpeg");
        addExtension("bmp");
        addExtension("gif");
        addExtension("ico");
        addExtension("img");
        setMimeType("image/*");

    }

    @Override
    public boolean load(FileItem fileItem) {

        if(fileItem.isDirectory()){

            // Directories get a folder icon flagged colorable, while files get the plain image
            // icon flagged not colorable until postLoad delivers a thumbnail.
            fileItem.setImageById(R.mipmap.ic_folder_image_dark);
            fileItem.setColorable(true);

        }else{

            fileItem.setImageById(R.mipmap.ic_image);
            fileItem.setColorable(false);

        }

        return true;
    }

    @Override
    public boolean postLoad(FileItem fileItem, Runnable onFinishListener){

        if(!fileItem.isDirectory()) {
            // Square thumbnail edge of 90 dp in pixels; if the conversion gives zero or less, 100
            // px is used instead.
            int size = Tools.dpToPx(90);
            if(size <= 0) size = 100;

            // Roundness and corner radius are both derived from the single preview state value
            // read here.
            int state = PreviewImageHelper.getState(getContext());
            boolean round = PreviewImageHelper.isRound(state);
            int radius = PreviewImageHelper.getCornerRadius(state);

            FileImageLoader.requestImage(new FileImageRequest(getContext(), fileItem, size, size, round, radius){
                @Override
                public void onFinish(Bitmap bitmap) {
                    // 1: image loaded, 2: image could not be loaded
                    if(hasResultCode(1)){
                        // The icon id is reset before the bitmap is attached. On failure the
                        // broken icon replaces it and any earlier bitmap is removed. Result codes
                        // other than 1 and 2 change nothing and do not run the listener.
                        fileItem.setImageById(R.mipmap.ic_image);
                        fileItem.setImage(bitmap);
                        if(onFinishListener != null) onFinishListener.run();
                    }else if(hasResultCode(2)){
                        fileItem.setImageById(R.mipmap.ic_image_broken);
                        fileItem.removeImage();
                        if(onFinishListener != null) onFinishListener.run();
                    }
                }
            });
        }

        // Returns false at once for files and directories alike; the thumbnail arrives later
        // through the request callback.
        return false;
    }

    @Override
    public void cancelLoading(FileItem fileItem) {
        // Cancels by file item on the shared loader instance, so it matches the request queued in
        // postLoad.
        FileImageRequest.cancelRequest(FileImageLoader.get(), fileItem);
    }

    @Override
    protected DrawableAdapter getDrawableAdapter(FileItem fileItem) {
        // A null item, a directory or any exception while getting the stream fetcher all end in a
        // null adapter.
        if(fileItem == null) return null;

        try{
            if(!fileItem.isDirectory()){

                StreamFetcher streamFetcher = StreamHelper.getStreamFetcher(getContext(), fileItem);

                return new ImageStreamDrawableAdapter(streamFetcher){

                    @Override
                    protected Drawable getGifDrawable(InputStream stream) throws Exception {
                        try{
                            // Decodes the GIF directly from the file item when it is readable. Any
                            // failure falls through to the superclass, which decodes from the
                            // given stream instead.
                            if(fileItem != null && fileItem.isFileReadable())
                                return new GifDrawable(fileItem);
                        }catch (Exception ignore){}

                        return super.getGifDrawable(stream);
                    }

                    @Override
                    protected Drawable getDrawable() throws Exception {
                        // Both values stay -1 unless display metrics are read. The target is 1.25
                        // times the screen width by 1.5 times its height, so a 1080×2340 screen
                        // gives 1350×3510.
                        int width = -1;
                        int height = -1;
                        try{
                            DisplayMetrics dm = null;

                            // Without a context, the system resources still supply the device
                            // display metrics.
                            if(ImageModification.this.getContext() != null)
                                dm = ImageModification.this.getContext().getResources().getDisplayMetrics();
                            else
                                dm = Resources.getSystem().getDisplayMetrics();

                            if(dm != null){
                                width = (int) (dm.widthPixels * 1.25f);
                                height = (int) (dm.heightPixels * 1.5f);
                            }
                        }catch (Throwable t){t.printStackTrace();}

                        // If either bound is 500 or less, both become -1 before being passed to
                        // the loader. For example, a 400×800 screen gives 500×1200, and since the
                        // width is not above 500, both are set to -1.
                        if(width <= 500 || height <= 500){
                            height = width = -1;
                        }

                        // The fetcher's openInputStream is passed as a method reference, so the
                        // loader opens the stream itself. A null bitmap leads to a null drawable
                        // rather than an exception.
                        Bitmap bitmap = ImageLoaderTools.loadInReqSize(streamFetcher::openInputStream, true, width, height);

                        if(bitmap == null)
                            return null;

                        try{
                            // Wraps the bitmap with the system resources. If that throws, it falls
                            // back to the constructor without resources.
                            return new BitmapDrawable(Resources.getSystem(), bitmap);
                        }catch (Exception e){
                            return new BitmapDrawable(bitmap);
                        }
                    }
                };
            }
        }catch (Exception ignore){}

        return null;
    }

    @Override
    public void loadProperties(FileItem fileItem) {
        // Cleared first so a null item or a non-file leaves an empty list instead of values from a
        // previous item.
        clearProperties();
        if(fileItem == null) return;

        if(!fileItem.isFile()) return;

        InputStream stream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the dimensions without allocating pixels. If decoding
            // fails, outWidth and outHeight are -1, so the property reads "-1x-1".
            options.inJustDecodeBounds = true;

            stream = fileItem.openInputStream(getContext());
            if(stream != null) {
                BitmapFactory.decodeStream(stream, null, options);

                String resolution = Integer.toString(options.outWidth) + "x" + Integer.toString(options.outHeight);
                addProperty(getContext().getString(R.string.file_attribute_resolution), resolution);
            }
        }catch (Exception e){
        }finally {
            // Runs whether decoding succeeded, threw or never started because the stream was null.
            SessionHelper.closeWithoutFail(stream);
        }

    }
}
