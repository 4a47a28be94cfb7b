/*
 * Stores path strings by name in a storage called "paths" and normalises both keys and values.
 * Keys lose their spaces and are lowercased, so "Last Folder" and "lastfolder" share one entry.
 * Values are saved with "/" separators and turned back into the platform separator on read. Access
 * goes through get(Context), which builds the single instance on first use.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

public class PathStorage extends com.dorrelor.utility.storages.Storage<String> {

    //vars

    private static PathStorage storage;
    /**
     * Falls back to "/" if the separator is null; where the separator already is "/", the
     * replacements in getPath and putPath change nothing.
     */
    private static final String PATH_SEP = File.separator != null ? File.separator : "/";

    //constructor

    private PathStorage(Context context) {
        super(context, "paths");
    }


    //instance methods

    @Override
    public Type getType() {
        return new TypeToken<String>(){}.getType();
    }

    /**
     * A null key skips format and is passed through unchanged.
     */
    public synchronized String getPath(String key) {
        String path = get((key != null) ? format(key):key);
        if (path != null)
            path = path.replace("/", PATH_SEP);
        return path;
    }

    public synchronized void putPath(String key, String value) {
        put((key != null) ? format(key):key, (value != null) ? value.replace(PATH_SEP, "/"):value);
    }

    public synchronized void removePath(String key) {
        remove(key != null ? format(key):key);
    }

    //static methods

    public static synchronized PathStorage get(Context context) {
        if (storage == null && context != null)
            storage = new PathStorage(context);
        return storage;
    }

    private static String format(String string) {
        return string.replace(" ", "").toLowerCase();
    }
}
