/*
 * Persists Uri values as their string form under string keys, using the generic Storage base with
 * String as the stored type, and keeps one shared instance. init creates that instance only once
 * and only from a non-null Context; get merely returns it, so it yields null until init has
 * succeeded.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UriStorage extends com.dorrelor.utility.storages.Storage<String> {

    private static UriStorage storage;

    public static UriStorage init(Context context) {
        if (storage == null && context != null)
            storage = new UriStorage(context);
        return storage;
    }

    public static UriStorage get() {
        return storage;
    }

    public UriStorage(Context context) {
        super(context, "uri");
    }

    @Override
    public Type getType() {
        return new TypeToken<String>(){}.getType();
    }

    public boolean hasUri(String key, Uri value) {
        if (value == null)
            return false;
        String currentValue = super.get(key, null);
        // Compares parsed Uri objects rather than raw strings, and a missing key gives false.
        return currentValue != null && Uri.parse(currentValue).equals(value);
    }

    public void putUri(String key, Uri value) {
        if (value == null)
            return;
        super.put(key, value.toString());
    }
    public Uri getUri(String key) {
        String uriString = super.get(key);
        return uriString != null ? Uri.parse(uriString) : null;
    }

}
