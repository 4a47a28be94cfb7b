/*
 * Keeps one KeyStorage per process over the store "keys"; getPublicKey returns the stored key or,
 * the first time, creates and stores a random one.
 */
package com.dorrelor.general.storages;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Holds the app's own key, made once from random bytes on first use and kept across starts.
 */
public class KeyStorage extends ObjStorage {

    private static final String KEY_PUBLIC = "public_key";

    private static KeyStorage storage;

    public KeyStorage(Context context) {
        super(context, "keys");
    }

    public static synchronized KeyStorage get(Context context) {
        if (storage == null && context != null)
            storage = new KeyStorage(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return storage;
    }

    /**
     * Synchronized so two threads on one instance cannot each create and store a different key; 32
     * random bytes become a 44-character Base64 string without line breaks.
     */
    public synchronized String getPublicKey() {
        String key = getString(KEY_PUBLIC, null);
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            put(KEY_PUBLIC, key);
        }
        return key;
    }
}
