/*
 * Stores a key-protected Bundle as a session and turns it to and from text. encode writes the
 * session to JSON with Gson, with the update listener taken out, and then encrypts it with
 * AESCrypt under the session's own key. decode reverses this and then sets the key to the one the
 * caller passed. A session counts as valid only while its key is non-empty, and its data can only
 * be read or made while it is valid. setKey and update hand the session to an optional
 * UpdateListener, which SessionLoader uses to save changes.
 */
package com.dorrelor.utility.session;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorrelor.utility.factory.BundleTypeAdapterFactory;
import com.dorrelor.utility.tools.AESCrypt;

import java.lang.reflect.Type;

public final class Session {
    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Static interface
    // ++++++++ ++++++++ ++++++++ ++++++++

    public static final Session with(String sessionKey) {
        return new Session(sessionKey);
    }

    public static final Session with(String sessionKey, UpdateListener listener) {
        return new Session(sessionKey, listener);
    }

    /**
     * With a null encoded string and a non-null key, this returns a fresh empty session. With a
     * null encoded string and a null key, it returns null. Otherwise it decrypts and then parses.
     */
    public static final Session decode(String encoded, String sessionKey) {
        String ec = encoded;
        if (ec == null && sessionKey != null) {
            try {
                return Session.with(sessionKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ec == null)
            return null;
        Session session = null;
        if (sessionKey != null) {
            try {
                // If decryption throws or yields null, ec keeps the input text, so unencrypted
                // JSON is parsed as it is.
                String t = AESCrypt.decrypt(sessionKey, ec);
                if (t != null)
                    ec = t;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            Gson g = Session.getGson();
            final Type sessionType = new TypeToken<Session>() {
            }.getType();
            session = g.fromJson(ec, sessionType);
            // The key always comes from the caller, not from the JSON. If fromJson yields null,
            // this line throws, the catch logs it and decode returns null.
            session.key = sessionKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }

    public static final String encode(Session sessionObject) {
        if (sessionObject == null)
            return null;

        // The listener is detached so that Gson does not write it into the JSON. It is restored
        // whether or not serialization failed. This uses the same monitor as update(), so the two
        // cannot interleave.
        synchronized (sessionObject) {
            UpdateListener sessionListener = sessionObject.updateListener;
            sessionObject.updateListener = null;
            String encoded = null;

            try {
                sessionObject.removeUpdateListener();

                Gson g = Session.getGson();
                final Type sessionType = new TypeToken<Session>() {
                }.getType();
                encoded = g.toJson(sessionObject, sessionType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            sessionObject.updateListener = sessionListener;

            // A blank or failed serialization gives null, which the caller treats as nothing to
            // save.
            if (encoded == null || encoded.trim().length() <= 0)
                return null;

            try {
                // If the key is null or encryption fails, the plain JSON is returned, and decode
                // reads that too.
                String s = sessionObject.key;
                if (s != null) {
                    String t = AESCrypt.encrypt(s, encoded);
                    if (t != null)
                        encoded = t;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return encoded;
        }
    }

    /**
     * Registers the bundle adapter factory so the Bundle field can be written and read. encode and
     * decode must share this configuration to round-trip.
     */
    private static final Gson getGson() {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapterFactory(new BundleTypeAdapterFactory());
        return b.create();
    }


    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Interface
    // ++++++++ ++++++++ ++++++++ ++++++++

    private String key;
    private UpdateListener updateListener;
    private Bundle data;

    private Session(String sessionKey) {
        key = sessionKey;
    }

    private Session(String sessionKey, UpdateListener listener) {
        key = sessionKey;
        updateListener = listener;
    }

    /**
     * Valid means a non-null, non-empty key. For example, a key of "" is invalid. getData, hasData
     * and SessionLoader all depend on this check.
     */
    public final boolean isValid() {
        return key != null && key.length() > 0;
    }

    public final String getKey() {
        return key;
    }

    /**
     * The listener is told even when the new key makes the session invalid. SessionLoader's
     * listener skips saving in that case.
     */
    public final boolean setKey(String newKey) {
        key = newKey;

        //Inform about update or wrong key
        update();
        return isValid();
    }

    public final boolean hasData() {
        try {
            return data != null && isValid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates the Bundle on first use. Returns null while the key is invalid. Edits to the
     * returned Bundle do not notify the listener, so they are stored only once update() or a save
     * runs.
     */
    public final Bundle getData() {
        try {
            if (isValid()) {
                if (data == null)
                    data = new Bundle();
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops the Bundle entirely, so hasData turns false until getData creates a new empty one.
     */
    public final boolean clearData() {
        try {
            if (hasData()) {

                synchronized (data) {
                    data.clear();
                }
                data = null;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The listener is held in a local and the field is nulled during the callback. A nested
     * update() from inside the callback, for example through setKey, then finds no listener and
     * does not recurse. Afterward the saved listener is put back, replacing any listener set
     * during the callback.
     */
    public final void update() {
        UpdateListener listener;
        synchronized (this) {
            listener = updateListener;
            updateListener = null;
        }

        if (listener != null) {
            try {
                listener.onUpdate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        synchronized (this) {
            updateListener = listener;
        }
    }


    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Internal methods
    // ++++++++ ++++++++ ++++++++ ++++++++

    protected final Session setUpdateListener(UpdateListener listener) {
        synchronized (this) {
            updateListener = listener;
            return this;
        }
    }

    protected final Session removeUpdateListener() {
        synchronized (this) {
            updateListener = null;
            return this;
        }
    }


    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Helpers
    // ++++++++ ++++++++ ++++++++ ++++++++

    protected static interface UpdateListener {
        void onUpdate(Session sessionObject);
    }
}
