/*
 * Keeps the user's favorite entries as one list, stored under the key "favorites" in a storage of
 * the same name. A process-wide instance is created by init and returned by get. Reads always
 * return a list, and addFavorite and removeFavorite read the list, edit it and write the whole
 * list back. Errors from the base storage are swallowed: lookups report false or an empty list,
 * and changes report false.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.dorrelor.explorer.container.FavoriteItem;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class FavoritesStorage extends com.dorrelor.utility.storages.Storage<ArrayList<FavoriteItem>> {

    //static vars

    public static final String GLOBAL_FAVORITES = "favorites";

    /**
     * Shared instance; stays null until init succeeds with a non-null context.
     */
    private static FavoritesStorage storage;
    
    //static methods

    public static FavoritesStorage init(Context context) {
        // Creates the shared instance once; later calls ignore their context.
        if (storage == null && context != null)
            storage = new FavoritesStorage(context);
        return storage;
    }

    public static FavoritesStorage get() {
        return storage;
    }

    //constructor

    public FavoritesStorage(Context context) {
        super(context, GLOBAL_FAVORITES);
    }
    
    //instance methods

    @Override
    public Type getType() {
        // Gives the base storage the full generic type, which Gson needs because
        // ArrayList<FavoriteItem> loses its element type at runtime.
        return new TypeToken<ArrayList<FavoriteItem>>(){}.getType();
    }

    /**
     * Never returns null: a missing value or a read error becomes a new empty list, which is not
     * stored until it is written back.
     */
    public ArrayList<FavoriteItem> getFavorites() {
        ArrayList<FavoriteItem> favs = null;

        try {
            favs = get(GLOBAL_FAVORITES);
        } catch (Exception e) { }

        if (favs == null)
            favs = new ArrayList<>();

        return favs;
    }

    /**
     * Linear scan that compares each item's path with the given File through equals, skipping null
     * items and null paths.
     */
    public boolean hasFavorite(File f) {
        if (f == null)
            return false;

        try {
            ArrayList<FavoriteItem> items = getFavorites();

            if (items != null)
                for (FavoriteItem fi : items)
                    if (fi != null && fi.getPath() != null && fi.getPath().equals(f))
                        return true;

        } catch (Exception e) { }

        return false;
    }

    public void setFavorites(ArrayList<FavoriteItem> favorites) {
        if (favorites == null)
            favorites = new ArrayList<>();

        try {
            put(GLOBAL_FAVORITES, favorites);
        } catch (Exception e) { }
    }

    /**
     * Duplicates are detected through FavoriteItem.equals via contains, and the list is written
     * back even when nothing was added. Returns true only when the item was new and neither the
     * read nor the write threw.
     */
    public boolean addFavorite(FavoriteItem item) {
        boolean add = false;

        try {
            ArrayList<FavoriteItem> favs = get(GLOBAL_FAVORITES);
            if (favs == null)
                favs = new ArrayList<>();

            if (!favs.contains(item)) {
                favs.add(item);
                add = true;
            }

            put(GLOBAL_FAVORITES, favs);
        } catch (Exception e) {
            return false;
        }

        return add;
    }

    /**
     * Removes every entry whose path equals f, not just the first one, using the iterator so that
     * removing during the scan is allowed; returns whether anything matched.
     */
    public boolean removeFavorite(File f) {
        boolean removed = false;

        try {
            ArrayList<FavoriteItem> favs = get(GLOBAL_FAVORITES);
            if (favs == null)
                favs = new ArrayList<>();

            Iterator<FavoriteItem> iterator = favs.iterator();
            while (iterator.hasNext()) {
                FavoriteItem item = iterator.next();

                if (item != null && item.getPath() != null && item.getPath().equals(f)) {
                    removed = true;
                    iterator.remove();
                }
            }

            put(GLOBAL_FAVORITES, favs);
        } catch (Exception e) {
            return false;
        }

        return removed;
    }
}
