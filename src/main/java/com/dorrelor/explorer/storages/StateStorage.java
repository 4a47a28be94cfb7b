package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Stored under the name "state". The singleton exists only after init with a non-null context.
 */
public class StateStorage extends com.dorrelor.utility.storages.Storage<String> {

    //static vars

    private static StateStorage storage;

    //constructor

    public StateStorage(Context context) {
        super(context, "state");
    }

    //static methods

    public static StateStorage init(Context context) {
        if (storage == null && context != null)
            storage = new StateStorage(context);
        return storage;
    }

    public static StateStorage get() {
        return storage;
    }

    //instance methods

    @Override
    public Type getType() {
        // TypeToken gives Gson the String type.
        return new TypeToken<String>(){}.getType();
    }
}
