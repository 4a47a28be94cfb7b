/*
 * Keeps at most one open Session and saves it as an encrypted string under a single key of a
 * private SharedPreferences file. Each stored value carries the "secure_" prefix. loadCode strips
 * the prefix before Session.decode, and saveCode adds it after Session.encode. Opened or loaded
 * sessions get this loader's onUpdate as their listener, so a key change through setKey triggers
 * save(). Public methods synchronize on the loader and return false or null instead of throwing.
 * The only exceptions are the ones the constructor throws.
 */
package com.dorrelor.utility.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class SessionLoader {
    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Static interface
    // ++++++++ ++++++++ ++++++++ ++++++++

    private static final String DEFAULT_STORAGE_NAME = "session_storage";
    private static final String DEFAULT_STORAGE_KEY = "session_entry";
    private static final  String ENTRY_PREFIX = "secure_";

    /**
     * Uses fixed file and entry names, so all default loaders share one stored session.
     */
    public static final SessionLoader useDefault(Context context) {
        return SessionLoader.with(context, DEFAULT_STORAGE_NAME, DEFAULT_STORAGE_KEY);
    }

    public static final SessionLoader useDefault(Context context, String sessionKey) {
        return SessionLoader.with(context, DEFAULT_STORAGE_NAME, DEFAULT_STORAGE_KEY, sessionKey);
    }

    public static final SessionLoader with(Context context, String storageName, String storageKey) {
        return SessionLoader.with(context, storageName, storageKey, null);
    }

    /**
     * With a key, this tries to load at once. A failed load still returns the loader, without a
     * session, which hasSession reports.
     */
    public static final SessionLoader with(Context context, String storageName, String storageKey, String sessionKey) {
        SessionLoader loader = new SessionLoader(context, storageName, storageKey);
        if (sessionKey != null)
            loader.load(sessionKey);
        return loader;
    }

    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Interface
    // ++++++++ ++++++++ ++++++++ ++++++++

    private SessionLoader(Context context, String storageName, String storageKey) {
        // Context, file name and entry name must be non-null. A failure to get the preferences is
        // turned into an IllegalStateException, so storage is non-null after construction.
        if (context == null) {
            throw new NullPointerException("No context attached");
        }
        if (storageName == null || storageKey == null) {
            throw new IllegalArgumentException("Illegal arguments");
        }

        try {
            this.context = context;
            storage = this.context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        } catch (Exception ignore) {}

        if (storage == null) {
            throw new IllegalStateException("Something went wrong");
        }

        this.storageName = storageName;
        this.storageKey = storageKey;
    }

    /**
     * Only a value carrying the entry prefix counts. Whether it can be decrypted is not checked.
     */
    public final boolean exists() {
        try {
            if (storage != null && storageKey != null && storageKey.length() > 0) {
                String code = storage.getString(storageKey, null);
                return code != null && isEntry(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the stored value whether or not it has the prefix. The open session stays in memory,
     * so a later save() writes it back.
     */
    public final boolean remove() {
        try {
            if (storage != null && storageKey != null && storageKey.length() > 0) {
                if (storage.contains(storageKey)) {
                    storage.edit().remove(storageKey).commit();

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Called through Session.update(). Notices from a session this loader no longer holds, or from
     * an invalid one, are ignored. This keeps a replaced or keyless session from overwriting
     * storage.
     */
    private final void onUpdate(Session sessionObject) {
        try {
            if (session == null || session != sessionObject) {
                return;
            }

            if (!session.isValid()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        save();
    }


    // --------
    //  Session helper methods
    // --------

    public final synchronized boolean hasSession() {
        try {
            return session != null && session.isValid();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final synchronized Session getSession() {
        try {
            if (hasSession()) {
                return session;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final synchronized String getSessionKey() {
        try {
            if (hasSession()) {
                return session.getKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * setKey already re-saves under the new key through onUpdate. For example, setSessionKey("")
     * makes the session invalid, so onUpdate skips saving. The code below then closes the session
     * and deletes the stored entry, and the method returns false.
     */
    public final synchronized boolean setSessionKey(String sessionKey) {
        try {
            if (!hasSession()) {
                return false;
            }

            session.setKey(sessionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!hasSession()) {
                //Session was invalidated by setting a new key
                closeSession();
                remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasSession();
    }

    public final synchronized boolean hasSessionData() {
        try {
            return hasSession() && session.hasData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Changes to this Bundle reach storage only after save() or the session's update() runs.
     */
    public final synchronized Bundle getSessionData() {
        try {
            if (hasSession()) {
                return session.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final synchronized boolean clearSessionData() {
        try {
            if (hasSession()) {
                return session.clearData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The listener is removed so a closed session that is still referenced elsewhere cannot write
     * to storage. The stored entry is kept.
     */
    public final synchronized boolean closeSession() {
        try {
            if (session != null) {
                synchronized (session) {
                    session.removeUpdateListener();
                }
                session = null;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Starts an empty session with the given key. A null or empty key leaves no session and
     * returns false. With overwriteStorage false, the stored entry stays unchanged until the next
     * save().
     */
    public final synchronized boolean open(String sessionKey, boolean overwriteStorage) {
        closeSession();

        try {
            session = Session.with(sessionKey, this::onUpdate);
            if (session != null && session.isValid()) {
                if (overwriteStorage) {
                    save();
                }
            } else {
                closeSession();
            }
        } catch (Exception e) {
            closeSession();
            e.printStackTrace();
        }

        return hasSession();
    }

    /**
     * The current session is closed first, so a failed load leaves the loader with no session.
     */
    public final synchronized boolean load(String sessionKey) {
        closeSession();

        String code = loadCode();
        if (code != null && code.length() > 0) {
            try {
                // If decode yields null, the chained call throws. The catch then closes the
                // session and the method returns false.
                session = Session.decode(code, sessionKey).setUpdateListener(this::onUpdate);

                boolean valid = session != null && session.isValid();
                if (!valid) {
                    closeSession();
                }

                return valid;
            } catch (Exception e) {
                closeSession();
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Saves nothing while the session is missing or invalid.
     */
    public final synchronized boolean save() {
        try {
            if (session == null || !session.isValid()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            //Deactivate update listener to prevent confusion
            session.removeUpdateListener();
            // encode detaches and restores the listener itself. The listener is attached again
            // only after encoding, because the Session.encode call clears it.
            String code = Session.encode(session);
            //Reactivate update listener
            session.setUpdateListener(this::onUpdate);

            if (code == null || code.length() <= 0) {
                //Something went wrong while saving session object
                return false;
            }
            saveCode(code);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Internal
    // ++++++++ ++++++++ ++++++++ ++++++++

    private final String format(String raw, boolean addSecurePrefix) {
        if (raw == null)
            return null;

        boolean isPrefixed = raw.startsWith(ENTRY_PREFIX);
        if (isPrefixed && !addSecurePrefix) {
            //Strip the entry prefix from a stored session code
            raw = raw.substring(ENTRY_PREFIX.length());
        } else if (!isPrefixed && addSecurePrefix) {
            //Mark the session code as a stored entry
            raw = ENTRY_PREFIX + raw;
        }

        return raw;
    }

    private final boolean isEntry(String raw) {
        if (raw == null) {
            return false;
        }

        return raw.startsWith(ENTRY_PREFIX);
    }

    /**
     * Returns the stored code without its prefix, or null if the entry is absent or not prefixed.
     */
    private final synchronized String loadCode() {
        try {
            if (storage != null && storageKey != null && storageKey.length() > 0) {
                if (storage.contains(storageKey)) {
                    String code = storage.getString(storageKey, null);
                    if (code != null && isEntry(code)) {
                        return format(code, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null code removes the entry. commit writes synchronously before returning.
     */
    private final synchronized boolean saveCode(String code) {
        try {
            if (storage != null && storageKey != null && storageKey.length() > 0) {
                String c = code != null ? format(code, true) : null;
                if (c != null) {
                    storage.edit().putString(storageKey, c).commit();
                } else {
                    storage.edit().remove(storageKey).commit();
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    // ++++++++ ++++++++ ++++++++ ++++++++
    //  Helpers
    // ++++++++ ++++++++ ++++++++ ++++++++

    private Context context;
    private SharedPreferences storage;
    private String storageName;
    private String storageKey;
    private Session session;
}
