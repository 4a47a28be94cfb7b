/*
 * Persists lists of strings in a storage named "order" and exposes one shared instance through
 * init and get. getType supplies the ArrayList<String> generic type that the base storage needs to
 * read values back.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class OrderStorage extends com.dorrelor.utility.storages.Storage<ArrayList<String>> {

    //static vars

    private static OrderStorage storage;

    //constructor

    public OrderStorage(Context context) {
        super(context, "order");
    }

    //static methods

    public static OrderStorage init(Context context) {
        if (storage == null && context != null)
            storage = new OrderStorage(context);
        return storage;
    }

    public static OrderStorage get() {
        return storage;
    }

    //instance methods

    @Override
    public Type getType() {
        return new TypeToken<ArrayList<String>>(){}.getType();
    }
}
