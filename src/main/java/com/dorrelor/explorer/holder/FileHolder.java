/*
 * Caches folder listings in memory, keyed by absolute folder path, and mirrors them into
 * FolderStorage so a listing that is not in memory can be recovered through load. Every static
 * method is synchronized on the class, and each one that touches the map calls init first, so
 * callers need no setup order of their own. get falls back to load on a miss, and save writes a
 * copied list back to storage. FileHolderMap exposes the same cache to ListLoader through its IMap
 * interface.
 */
package com.dorrelor.explorer.holder;

import android.content.Context;

import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.storages.FolderStorage;
import com.zenvitec.loader.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileHolder {

    private static HashMap<String, List<FileItem>> folderItems;

    /**
     * FolderStorage.init receives a null context here.
     */
    public synchronized static void init() {
        init(null);
    }

    /**
     * The map is created only once, so repeated calls keep cached entries, but FolderStorage.init
     * runs on every call and any failure from it is swallowed.
     */
    public synchronized static void init(Context context) {
        if(folderItems == null)
            folderItems = new HashMap<>();

        try {
            FolderStorage.init(context);
        } catch (Exception ignored) { }
    }

    public synchronized static HashMap<String, List<FileItem>> getFolderItems() {
        return folderItems;
    }

    public synchronized static void clear() {
        // init runs first so that folderItems is non-null before clear; both the memory map and
        // persistent storage are emptied.
        init();

        folderItems.clear();
        try {
            if(FolderStorage.get() != null)
                FolderStorage.get().clear();
        } catch (Exception ignored) { }
    }

    public synchronized static boolean hasFile(File file) {
        return hasFile((file != null) ? file.getAbsolutePath() : null);
    }

    public synchronized static boolean hasFile(String key) {
        if(key == null)
            return false;

        init();

        // Memory is checked first; storage is consulted only on a miss, so a path that was saved
        // but never loaded back still counts as present.
        if (folderItems.containsKey(key))
            return true;
        else try {
            if(FolderStorage.get() != null && FolderStorage.get().contains(key))
                return true;
        } catch (Exception ignored) { }

        return false;
    }

    public synchronized static List<FileItem> remove(File file) {
        return remove((file != null) ? file.getAbsolutePath() : null);
    }

    public synchronized static List<FileItem> remove(String key) {
        if(key == null)
            return null;

        init();

        // Storage is purged before memory, but only the in-memory list is returned, so a key held
        // only in storage yields null even though it was removed.
        try {
            if(FolderStorage.get() != null && FolderStorage.get().contains(key))
                FolderStorage.get().remove(key);
        } catch (Exception ignored) { }

        if(folderItems.containsKey(key))
            return folderItems.remove(key);
        return null;
    }

    public synchronized static List<FileItem> push(File file, List<FileItem> list) {
        return push((file != null) ? file.getAbsolutePath() : null, list);
    }

    public synchronized static List<FileItem> push(String key, List<FileItem> list) {
        try {
            init();
            // A null or empty key or a null list is ignored and gives null; otherwise the previous
            // list for that key comes back, as HashMap.put does.
            if(key != null && key.length() > 0 && list != null)
                return folderItems.put(key, list);
        } catch (Exception ignored) { }
        return null;
    }

    public synchronized static List<FileItem> get(File file) {
        // A null file yields a fresh empty list rather than null.
        return (file != null) ? get(file.getAbsolutePath()) : new ArrayList<FileItem>();
    }

    public synchronized static List<FileItem> get(String key) {
        init();

        // On a miss, load tries to pull the list from storage before the lookup below.
        if(!folderItems.containsKey(key))
            load(key);

        // A null or empty key always gives a new empty list, even if an entry was stored under it.
        if(key != null && key.length() > 0 && folderItems.containsKey(key))
            return folderItems.get(key);
        else
            return new ArrayList<>();
    }

    //--------------------------------------------//

    public synchronized static void save(File file) {
        if(file == null)
            return;

        // A path that is not a directory, including one that does not exist, is replaced by its
        // parent, so /a/b/c.txt saves under /a/b.
        if(!file.isDirectory())
            file = file.getParentFile();

        if(file != null)
            save(file.getAbsolutePath());
    }

    public synchronized static void save(String key) {
        try {
            init();

            if(FolderStorage.get() != null) {
                List<FileItem> items = folderItems.get(key);
                // Storage receives a new list of FileItem objects built from the cached ones, not
                // the cached list itself; a key with no cached list stores an empty list.
                ArrayList<FileItem> fillItems = new ArrayList<>();

                if(items != null)
                    for (FileItem item : folderItems.get(key)) {
                        fillItems.add(new FileItem(item, false));
                    }

                FolderStorage.get().put(key, fillItems);
            }
        } catch (Exception ignored) { }
    }

    public synchronized static void load(File file) {
        if(file == null)
            return;

        if(!file.isDirectory())
            file = file.getParentFile();

        if(file != null)
            load(file.getAbsolutePath());
    }

    public synchronized static void load(String key) {
        try {
            init();

            if(FolderStorage.get() != null && FolderStorage.get().contains(key)) {
                // The stored value is cast to ArrayList; if it is another type, the
                // ClassCastException is swallowed and nothing is loaded.
                ArrayList<FileItem> items = (ArrayList<FileItem>) FolderStorage.get().get(key);
                if(items != null)
                    folderItems.put(key, items);
            }
        } catch (Exception ignored) { }
    }

    public static class FileHolderMap implements ListLoader.IMap<String, FileItem> {
        /*
        This class is a implementation for ListLoader to automatically access for loaded files.
         */

        private static FileHolderMap holderMap;
        /**
         * Lazy singleton, synchronized so concurrent first calls share one instance.
         */
        public synchronized static FileHolderMap get() {
            if(holderMap == null)
                holderMap = new FileHolderMap();

            return holderMap;
        }

        /**
         * Ensures the backing map exists before ListLoader uses this adapter.
         */
        private FileHolderMap() {
            try {
                FileHolder.init();
            } catch (Exception ignored) { }
        }

        /**
         * Replaces the map's contents with the cached entries. The lists themselves are shared,
         * not copied, and folderItems is read under FileHolder's class lock.
         */
        @Override
        public void applyTo(Map<String, List<FileItem>> map) {
            /**
             * Called, when {@link ListLoader} wants to access the Map or values in this map
             */

            try {
                HashMap<String, List<FileItem>> copy = null;
                synchronized (FileHolder.class) {
                    if(FileHolder.folderItems != null)
                        copy = new HashMap<>(FileHolder.folderItems);
                }
                // When folderItems is still null the caller's map is left untouched rather than
                // cleared.
                if(map != null && copy != null)
                    synchronized (map) {
                        map.clear();
                        map.putAll(copy);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean contains(String path) {
            /**
             * Called, when {@link ListLoader} wants to know, if the given key is in the map
             */

            try {
                // This check includes persistent storage, not just the in-memory map.
                return FileHolder.hasFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void clear() {
            /**
             * Called, when {@link ListLoader} wants the map to be cleared
             */

            try {
                FileHolder.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public List<FileItem> getKey(String path) {
            /**
             * Called, when {@link ListLoader} wants to know the result for the specific path
             */

            try {
                // FileHolder.get may load from storage and gives an empty list for unknown paths,
                // so null is returned only when an exception occurs.
                return FileHolder.get(path);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public List<FileItem> putKey(String path, List<FileItem> fileItems) {
            /**
             * Called, when {@link ListLoader} loaded and want to attach the given List of files with the given path
             */

            try {
                // Empty paths and null lists are dropped by FileHolder.push and return null.
                return FileHolder.push(path, fileItems);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public List<FileItem> removeKey(String path) {
            /**
             * Called, when {@link ListLoader} wants to remove the List attached to the given path
             */

            try {
                // Removal also deletes the persisted copy.
                return FileHolder.remove(path);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
