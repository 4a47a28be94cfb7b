package com.dorrelor.general.storages;

import android.content.Context;

import com.dorrelor.utility.storages.Storage;

import java.lang.reflect.Type;

/**
 * Named store of plain values (booleans, numbers, strings), kept across starts. A value of
 * another type than asked for counts as missing.
 */
public class ObjStorage extends Storage<Object> {

    public ObjStorage(Context context, String name) {
        super(context, name);
    }

    @Override
    public Type getType() {
        return Object.class;
    }

    public boolean getBoolean(String key, boolean def) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public void setBoolean(String key, boolean value) {
        put(key, value);
    }

    /**
     * Numbers come back from JSON as doubles, so any number is read as int.
     */
    public int getInteger(String key, int def) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public void setInteger(String key, int value) {
        put(key, value);
    }

    public int getColor(String key, int def) {
        return getInteger(key, def);
    }

    public void setColor(String key, int color) {
        setInteger(key, color);
    }

    public String getString(String key, String def) {
        Object value = get(key);
        return value instanceof String ? (String) value : def;
    }
}
