/*
 * Represents a favorite folder as a path plus a display name and turns it into a chip whose image
 * is a single letter drawn by an image request. The constructors derive a missing name from the
 * path. buildChip creates a FavoriteChipItem with fixed icons and that name, and the chip's load
 * recycles any previous bitmap before it requests a new one. equals treats two favorites as the
 * same when either their absolute paths or their names match.
 */
package com.dorrelor.explorer.container;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.image.MiscImageLoader;
import com.dorrelor.explorer.image.requests.TextImageRequest;
import com.zenvitec.tools.Tools;

import java.io.File;

public class FavoriteItem {

    private File path;
    private String name;

    /**
     * Will read name and path from the path file
     */
    public FavoriteItem(File path){
        this(path, null);
    }

    /**
     * Will read path from the path file
     */
    public FavoriteItem(File path, String name) {
        // A new File is built from the path string, so this item does not hold the caller's File
        // instance.
        if(path != null)
            path = new File(path.getPath());

        // A null or empty name falls back to the last path segment: /sdcard/Music gives "Music".
        if((name == null || name.length() <= 0) && path != null)
            name = path.getName();

        this.path = path;
        this.name = name;
    }

    public File getPath() {
        return path;
    }

    public ChipItem buildChip(Context context) {
        // Returns null instead of a chip when there is no path or no context.
        if(path == null || context == null)
            return null;
        return new FavoriteChipItem(context, path)
                .setImageId(R.mipmap.ic_shortcut)
                .setSubImageId(R.mipmap.ic_favorite)
                .setText(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not a FavoriteItem, including null, falls back to Object.equals, which
        // compares identity.
        if(obj == null || !(obj instanceof FavoriteItem))
            return super.equals(obj);
        FavoriteItem f = (FavoriteItem)obj;
        String tP = path != null?path.getAbsolutePath():null;
        String fP = f.path != null?f.path.getAbsolutePath():null;
        boolean isPathEqual = isTextEquals(tP, fP);
        // Either match is enough. /a/Music and /b/Music with default names are equal, because both
        // names are "Music".
        return isPathEqual || isTextEquals(name, f.name);
    }

    private boolean isTextEquals(String t, String f) {
        // This also covers the case where both are null, so two null names count as equal.
        if(t == f)
            return true;

        if(t == null || f == null)
            return false;

        return t.equals(f);
    }

    public static class FavoriteChipItem extends ChipItem {

        private Context context;
        private File path;

        public FavoriteChipItem(Context c, @NonNull File path) {
            context = c;
            this.path = path;
        }

        public File getPath() {
            return path;
        }

        @Override
        public boolean load(final Runnable onFinishLoadingListener) {
            //Recycle the previous bitmap if available
            try{
                // The old bitmap is recycled to free it before a replacement is requested.
                Bitmap bitmap = getBitmap();

                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }catch (Exception e){}

            // The letter comes from the chip's text. A missing context, empty text or an exception
            // gives "#".
            String text;
            try{
                //Get or load
                if(context != null){
                    text = getText(context);
                    if(text == null || text.length() <= 0)
                        text = "#";
                }else
                    text = "#";
            }catch (Exception e){
                text = "#";
            }

            try{
                // Only the first character is kept: "Music" becomes "M".
                text = text.length() > 0?text.substring(0, 1):"#";
            }catch (Exception e){
                text = "#";
            }

            // The image is square. Its side is 45 dp converted to pixels, or 100 px if the
            // conversion gives zero or less.
            int size = Tools.dpToPx(45);
            if(size <= 0)
                size = 100;

            TextImageRequest textImageRequest = new TextImageRequest(text, size, size, true, -1) {
                @Override
                public void onFinish(Bitmap bitmap) {
                    // The bitmap is stored only for result code 1, but the finish listener runs
                    // whatever the result.
                    if(hasResultCode(1))
                        FavoriteChipItem.this.setBitmap(bitmap);
                    if(onFinishLoadingListener != null)
                        onFinishLoadingListener.run();
                }
            };

            textImageRequest.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            textImageRequest.setTextSizeInSp(30);

            MiscImageLoader.requestImage(textImageRequest);

            // Returns false once the request has been handed to MiscImageLoader. Completion is
            // signalled through onFinishLoadingListener from onFinish.
            return false;
        }

        @Override
        public void unload() {
            // Recycles the current bitmap and swallows any exception while doing so.
            try{
                Bitmap bitmap = getBitmap();

                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }catch (Exception e){}
        }

    }

}
