/*
 * Persists the list of image groups through the Storage base under the key image_groups, behind
 * one shared static instance.
 */
package com.dorrelor.viewer.image.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.dorrelor.utility.storages.Storage;
import com.dorrelor.viewer.image.container.ImageGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ImageViewerStorage extends Storage<ArrayList<ImageGroup>> {
    private static ImageViewerStorage storage;

    /**
     * Creates the instance on the first call only; later calls return it unchanged and ignore
     * their context.
     */
    public static ImageViewerStorage init(Context context) {
        if(storage == null) {
            storage = new ImageViewerStorage(context);
        }

        return storage;
    }

    /**
     * Returns null until init has run.
     */
    public static ImageViewerStorage get() {
        return storage;
    }

    public ImageViewerStorage(Context context) {
        super(context, "image_groups");
    }

    @Override
    public Type getType() {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise drop.
        return new TypeToken<ArrayList<ImageGroup>>(){}.getType();
    }
}
