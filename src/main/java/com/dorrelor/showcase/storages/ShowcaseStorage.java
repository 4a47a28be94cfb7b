/*
 * Process-wide object storage kept under the name "showcase", built on ObjStorage.
 */
package com.dorrelor.showcase.storages;

import android.content.Context;

import com.dorrelor.general.storages.ObjStorage;

public class ShowcaseStorage extends ObjStorage {
    private static ShowcaseStorage storage = null;

    /**
     * Creates the single instance only on the first call with a non-null context; later calls
     * return that instance unchanged, and get returns null until then.
     */
    public static ShowcaseStorage init(Context context) {
        if(storage == null && context != null)
            storage = new ShowcaseStorage(context);

        return storage;
    }

    public static ShowcaseStorage get() {
        return storage;
    }

    public ShowcaseStorage(Context context) {
        super(context, "showcase");
    }
}
