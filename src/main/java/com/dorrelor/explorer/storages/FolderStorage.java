/*
 * Persists lists of FileItem values in a storage named "folder", with one shared instance created
 * by init and returned by get. Its only logic of its own is getType, which gives the base storage
 * the full generic list type to read values back.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.dorrelor.explorer.container.fileitems.FileItem;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FolderStorage extends com.dorrelor.utility.storages.Storage<ArrayList<FileItem>> {

    //static vars

    private static FolderStorage storage;

    //constructor

    public FolderStorage(Context context) {
        super(context, "folder");
    }

    //static methods

    public static FolderStorage init(Context context) {
        if (storage == null && context != null)
            storage = new FolderStorage(context);
        return storage;
    }

    public static FolderStorage get() {
        return storage;
    }

    //instance methods

    @Override
    public Type getType() {
        return new TypeToken<ArrayList<FileItem>>(){}.getType();
    }
}
