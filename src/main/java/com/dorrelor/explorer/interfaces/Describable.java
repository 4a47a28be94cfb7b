package com.dorrelor.explorer.interfaces;

import android.content.Context;

/**
 * Describes a page with text, sub text, image and image color; by default through the fetcher of
 * getDefDataTypeFetcher.
 */
public interface Describable {

    default DefType.Fetcher getDefDataTypeFetcher() {
        return null;
    }

    /**
     * @param key 1 text, 2 sub text, 3 image, 4 image color (Integer)
     * @return The text or image as a resource id, or null if it is not known
     */
    default Object getDataType(Context context, int key) {
        DefType.Fetcher fetcher = getDefDataTypeFetcher();
        if (fetcher == null) return null;
        switch (key) {
            case 1: return fetcher.getTextId(context);
            case 3: return fetcher.getImageId(context);
            case 4: return fetcher.getImageColor(context);
            default: return null;
        }
    }

    interface DefType {
        interface Fetcher {
            int getImageId(Context context);

            int getImageColor(Context context);

            int getTextId(Context context);
        }
    }
}
