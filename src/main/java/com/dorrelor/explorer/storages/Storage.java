/*
 * Opens a named SharedPreferences file, in private mode by default, and forwards typed reads to
 * it. The three constructors chain down to the one that takes the preferences object, so every
 * form ends with the same single field set. Writes go through edit(), and the caller has to commit
 * or apply the returned editor; clear is the only method here that applies on its own.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Thin wrapper around a SharedPreferences file.
 */
public class Storage {

    //vars

    private final SharedPreferences storage;

    //constructor

    public Storage(Context context, String storageName) {
        this(context, storageName, Context.MODE_PRIVATE);
    }

    public Storage(Context context, String storageName, int mode) {
        this(context.getSharedPreferences(storageName, mode));
    }

    public Storage(SharedPreferences sp) {
        this.storage = sp;
    }

    //instance methods

    public SharedPreferences.Editor edit() {
        return storage.edit();
    }

    /**
     * apply writes asynchronously: the removal is visible in memory at once but may not have
     * reached disk yet.
     */
    public void clear() {
        edit().clear().apply();
    }

    public int size() {
        Map<String,?> all = storage.getAll();
        return all != null ? all.size():0;
    }

    /**
     * Never returns null; callers get an empty map instead.
     */
    public Map<String, ?> getAll() {
        Map<String, ?> all = storage.getAll();
        return all == null ? Collections.<String, Object>emptyMap():all;
    }

    public String getString(String key, String def) {
        return storage.getString(key, def);
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        return storage.getStringSet(key, def);
    }

    public int getInt(String key, int def) {
        return storage.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return storage.getLong(key, def);
    }

    public float getFloat(String key, float def) {
        return storage.getFloat(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return storage.getBoolean(key, def);
    }

    public boolean contains(String key) {
        return storage.contains(key);
    }
}
