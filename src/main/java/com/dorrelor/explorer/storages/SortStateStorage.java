package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.dorrelor.explorer.states.SortState;

import java.lang.reflect.Type;

/**
 * Stored under the name "sort". The singleton is created by the first init call with a non-null
 * context.
 */
public class SortStateStorage extends com.dorrelor.utility.storages.Storage<SortState> {

    //static vars

    private static SortStateStorage storage;

    //constructor

    public SortStateStorage(Context context) {
        super(context, "sort");
    }

    //static methods

    public static SortStateStorage init(Context context) {
        if (storage == null && context != null)
            storage = new SortStateStorage(context);
        return storage;
    }

    public static SortStateStorage get() {
        return storage;
    }

    //instance methods

    @Override
    public Type getType() {
        // TypeToken lets Gson rebuild a SortState object.
        return new TypeToken<SortState>(){}.getType();
    }
}
