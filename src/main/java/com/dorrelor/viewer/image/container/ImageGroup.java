/*
 * ContentGroup whose load step runs a background Loader that keeps only the group's image files
 * and sets a thumbnail from the first image that decodes. Each onLoad cancels the previous loader
 * before starting a new one on the thread-pool executor. Progress is published once the thumbnail
 * is set, so update runs on the main thread. copySavable produces a copy that holds no loader of
 * its own.
 */
package com.dorrelor.viewer.image.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.container.Group;
import com.dorrelor.viewer.utility.container.ContentFile;
import com.dorrelor.viewer.utility.container.ContentGroup;
import com.dorrelor.utility.tools.ImageLoaderTools;
import com.zenvitec.tools.ImageTools;

import java.util.ArrayList;

public class ImageGroup extends ContentGroup {

    /**
     * Holds at most the latest loader; onLoad cancels and replaces it.
     */
    private Loader imageLoader;

    public ImageGroup(Context context) {
        super(context);
    }

    public ImageGroup(Context context, boolean isExpanded) {
        super(context, isExpanded);
    }

    public ImageGroup(Group group) {
        super(group);
    }

    @Override
    public void onLoad() {
        if(getContext() != null){
            try {
                // A cancelled loader returns inside its loop before retainAll, so a cancelled run
                // leaves the file list unfiltered.
                if(imageLoader != null)
                    imageLoader.cancel(true);
            } catch (Exception e) {

            }
            try {
                imageLoader = new Loader(this);
                imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void applySavable(ContentGroup save) {
        super.applySavable(save);
        // The saved copy drops any loader reference, so it never cancels or holds this group's
        // running task.
        if(save != null && save instanceof ImageGroup){
            ((ImageGroup) save).imageLoader = null;
        }
    }

    @Override
    public ContentGroup copySavable() {
        ImageGroup save = new ImageGroup(getContext());
        applySavable(save);
        return save;
    }

    private class Loader extends AsyncTask<Void, Void, Void> {

        private ImageGroup group;

        public Loader(ImageGroup group){
            this.group = group;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if(group != null && group.getContext() != null && group.getContentFiles() != null){
                    // Holds the group's lock for the whole scan and filter, serialising it with
                    // other code that synchronizes on the group.
                    synchronized (group) {
                    // Clears the old thumbnail first; if no image decodes, the bitmap stays null.
                    group.setBitmap(null);
                    // Collects the files that are images; everything else is dropped from the group
                    final ArrayList<ContentFile> dummy = new ArrayList<>();
                    DocumentFile imageFile = null;
                    for(ContentFile file : group.getContentFiles()){
                        if(isCancelled()) return null;
                        final DocumentFile documentFile = file.getAsDocumentFile(group.getContext());
                        if(documentFile != null){

                            // getContext() here resolves to the enclosing ImageGroup, which is the
                            // same object as group because onLoad passes this.
                            if(ImageTools.isImageFile(getContext(), documentFile.getUri())){
                                // Only the first image that decodes becomes the thumbnail, and a
                                // decode error leaves imageFile null so the next image is tried.
                                // For [a.txt, b.jpg failing, c.png], the thumbnail comes from
                                // c.png and b.jpg and c.png are kept.
                                if(imageFile == null){
                                    try {
                                        final Bitmap bitmap = ImageLoaderTools.loadInReqSize(getContext(), documentFile.getUri(), 200, 200);
                                        group.setBitmap(bitmap);
                                        try {
                                            publishProgress();
                                        } catch (Exception e) {

                                        }
                                        imageFile = documentFile;
                                    } catch (Exception e) {

                                    }
                                }
                                // Image files are kept even when their decode failed. Files
                                // without a DocumentFile, and non-images, are dropped.
                                dummy.add(file);
                            }
                        }
                    }
                    // Filtering happens in place on the group's own list and relies on ContentFile
                    // equality.
                    group.getContentFiles().retainAll(dummy);
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the main thread after publishProgress, so the group refreshes once its
            // thumbnail is set.
            if(group != null)
                group.update();
        }
    }
}
