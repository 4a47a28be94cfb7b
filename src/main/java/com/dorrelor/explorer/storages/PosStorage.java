/*
 * Keeps position strings in a storage named "positions", with a shared instance from init and get.
 * The constructor calls setSavable(false) on the base storage, so every instance, shared or not,
 * starts with that setting.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PosStorage extends com.dorrelor.utility.storages.Storage<String> {

    //static vars

    private static PosStorage storage;

    //constructor

    public PosStorage(Context context) {
        super(context, "positions");
        setSavable(false);
    }

    //static methods

    public static PosStorage init(Context context) {
        if (storage == null && context != null)
            storage = new PosStorage(context);

        return storage;
    }

    public static PosStorage get() {
        return storage;
    }

    //instance methods

    @Override
    public Type getType() {
        return new TypeToken<String>(){}.getType();
    }
}
