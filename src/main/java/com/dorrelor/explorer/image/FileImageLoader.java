/*
 * Same lazy pattern as the app loader but with its own static ImageLoader, so file images queue
 * and dispatch separately from other groups.
 */
package com.dorrelor.explorer.image;

import com.zenvitec.image.ImageLoader;

import java.util.List;

public class FileImageLoader extends ImageLoader {

    private static ImageLoader LOADER;

    /**
     * Runs before every use, making explicit calls optional.
     */
    public static void init() {
        if(LOADER == null) LOADER = new ImageLoader();
    }

    public static ImageLoader get() {
        init();
        return LOADER;
    }

    public static void requestImage(ImageRequest request) {
        init();
        LOADER.request(request);
    }

    public static void requestImages(List<ImageRequest> requests) {
        init();
        LOADER.request(requests);
    }

    public static void dispatchLoader() {
        init();
        LOADER.dispatch();
    }
}
