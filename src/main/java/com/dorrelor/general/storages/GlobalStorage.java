package com.dorrelor.general.storages;

import android.content.Context;

/**
 * The app-wide settings, stored under the name "global". The singleton exists after init with a
 * non-null context.
 */
public class GlobalStorage extends ObjStorage {

    private static GlobalStorage storage;

    public GlobalStorage(Context context) {
        super(context, "global");
    }

    /**
     * Keeps the application context, so an activity passed here is not held.
     */
    public static synchronized GlobalStorage init(Context context) {
        if (storage == null && context != null)
            storage = new GlobalStorage(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return storage;
    }

    public static GlobalStorage get() {
        return storage;
    }
}
