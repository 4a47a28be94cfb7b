/*
 * Gates access to objects behind an app password and keeps the protection settings in a second
 * session. Both sessions live in the "security" storage. The password session's existence means
 * protection is on. The data session is opened with the KeyStorage public key, cached statically,
 * and holds the fingerprint flag and the encoded set of protected areas. Callers use protect or
 * check, which consult isProtected, show an AccessDialog that validates by loading the password
 * session, and report through SecurityListener. set creates the password session, and
 * showProtectionDialog edits the stored areas; most failures are caught and printed, with
 * callbacks falling back to pass or abort.
 */
package com.dorrelor.general.security;

import android.content.Context;
import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.AccessDialog;
import com.dorrelor.explorer.dialogs.custom.CheckDialog;
import com.dorrelor.general.storages.KeyStorage;
import com.dorrelor.utility.session.Session;
import com.dorrelor.utility.session.SessionLoader;

public final class SecurityHelper {

    // Static classes, interfaces and enums
    public static class DataKey {

        // Public final static fields
        public final static String KEY_USE_FINGERPRINT = "use_fingerprint";
        public final static String KEY_PROTECTED_AREAS = "protected_area";
    }


    /**
     * Callbacks for the access flow; every public entry point that shows or skips a dialog ends in
     * one of these two.
     */
    public interface SecurityListener {

        /**
         * protectionRemoved is true with a null session when access is granted without a password
         * dialog, and false after a password was accepted or newly set.
         */
        void onPass(Session session, boolean protectionRemoved);

        /**
         * Called when the user cancels, a new password cannot be opened, or the check dialog could
         * not be built.
         */
        void onAbort();
    }


    // Static and final variables
    public final static String STORAGE_NAME = "security";
    /**
     * Password session key; isProtected(Context) treats the mere existence of this session as
     * protection being enabled.
     */
    private final static String STORAGE_KEY = "protection";
    /**
     * Data session key, opened with the device public key instead of the user password, so
     * fingerprint and area settings can be read before unlocking.
     */
    private final static String STORAGE_DATA_KEY = "protection_data";

    /**
     * Holds the data session loader once SessionLoader.with has returned one; later calls reuse it
     * without reloading.
     */
    private static SessionLoader dataSessionLoader = null;


    // Static methods
    public final static Session getDataSession(final Context context) {
        final SessionLoader sessionLoader = getDataSessionLoader(context);
        return sessionLoader != null ? sessionLoader.getSession() : null;
    }

    public final static SessionLoader getDataSessionLoader(final Context context) {
        try {
            // The assignment sits inside the condition, so setup runs only while the cache is
            // empty; if SessionLoader.with returns null the cache stays null and the next call
            // tries again.
            if (dataSessionLoader == null && context != null && (dataSessionLoader = SessionLoader.with(context,STORAGE_NAME, STORAGE_DATA_KEY)) != null) {
                String key = null;

                try {
                    key = KeyStorage.get(context).getPublicKey();
                } catch (Exception ignored) {}

                // Without a usable key the loader is cached but neither loaded nor opened.
                if (key != null && key.length() > 0) {
                    // If no existing data session loads with the key, open one with it so later
                    // reads and writes have a session to use.
                    if (!dataSessionLoader.load(key)) {
                        dataSessionLoader.open(key, true);
                    }
                }
            }

            return dataSessionLoader;
        } catch (final Exception ignored) {
            // A failure during setup yields null for this call, though the cache field may already
            // hold the loader.
            return null;
        }
    }

    public final static boolean isFingerprintUnlock(final Context context) {
        if (context == null) {
            return false;
        }

        try {
            final Session session = getDataSession(context);
            final Bundle dataSec = session != null ? session.getData() : null;

            if (dataSec != null) {
                // Reads and writes of the shared bundle lock on the bundle itself, matching
                // setFingerprintUnlock.
                synchronized (dataSec) {
                    return dataSec.getBoolean(DataKey.KEY_USE_FINGERPRINT, false);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final static boolean setFingerprintUnlock(final Context context, final boolean useFingerprint) {
        if (context == null) {
            return false;
        }

        try {
            final Session session = getDataSession(context);
            final Bundle data = session != null ? session.getData() : null;

            if (data != null) {
                synchronized (data) {
                    data.putBoolean(DataKey.KEY_USE_FINGERPRINT, useFingerprint);
                    // update persists the changed bundle; true is returned only when this write
                    // path ran without throwing.
                    session.update();

                    return true;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final static boolean showProtectionDialog(final Context context) {
        if (context == null) {
            return false;
        }

        // One checkbox per Area constant; the load and save hooks below move the selection's code
        // string between the dialog adapter and the data session.
        final CheckDialog.Adapter adapter = new CheckDialog.EnumAdapter(Area.class);
        adapter.setChangeListener(new ProtectionHelper.IdChangeAdapter() {

            @Override
            protected String load() {
                try {
                    final Session session = getDataSession(context);
                    final Bundle data = session != null ? session.getData() : null;

                    if (session != null && data != null) {
                        return data.getString(DataKey.KEY_PROTECTED_AREAS, null);
                    }
                } catch (Exception ignored) {}

                return null;
            }

            @Override
            protected void save(final String code) {
                try {
                    final Session session = getDataSession(context);
                    final Bundle data = session != null ? session.getData() : null;

                    if (session != null && data != null) {
                        // A null code clears the stored selection, so isProtected falls back to
                        // each area's isProtect default.
                        if (code != null) {
                            data.putString(DataKey.KEY_PROTECTED_AREAS, code);
                        } else {
                            data.remove(DataKey.KEY_PROTECTED_AREAS);
                        }

                        session.update();
                    }
                } catch (Exception ignored) {}
            }
        });

        try {
            final CheckDialog dialog = new CheckDialog(context, adapter);
            try {
                // A missing title string is tolerated and the dialog still shows.
                dialog.setTitle(context.getString(R.string.access_area_title));
            } catch (Exception ignored) {}

            dialog.show();

            // true means only that the dialog was shown; edits reach storage later through save.
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final static Area isProtected(final Context context, final Object object) {
        // With no stored password nothing counts as protected, whatever the area settings say.
        if (context == null || object == null || !isProtected(context)) {
            return null;
        }

        try {
            // Get data session
            final Session dataSession = getDataSession(context);
            final Bundle data = dataSession != null ? dataSession.getData() : null;

            if (dataSession != null && data != null) {
                // Get protected areas from data
                final String protectedAreaCode = data.getString(DataKey.KEY_PROTECTED_AREAS, null);
                // fromCode turns the stored code into a bundle of area id to boolean; if there is
                // no code or it returns null, an empty bundle makes every area use its default.
                Bundle protectedAreas = protectedAreaCode != null ? ProtectionHelper.fromCode(protectedAreaCode) : null;
                if (protectedAreas == null) {
                    protectedAreas = new Bundle();
                }

                // Areas are tried in enum declaration order and the first one that is protected
                // and valid for the object is returned. Example: if A defaults to protected but
                // the bundle holds A=false, A is skipped; if B defaults to unprotected, the bundle
                // holds B=true and B.isValid returns true, B is returned.
                for (final Area area : Area.values()) {
                    if (area != null) {
                        String id = null;

                        try {
                            id = area.getId();
                        } catch (Exception ignored) {}

                        // Fall back to the enum name
                        if (id == null) {
                            try {
                                id = area.name();
                            } catch (Exception ignored) {}
                        }

                        if (id != null) {
                            boolean protect = false;

                            try {
                                protect = area.isProtect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // A stored per-area choice overrides the enum default from
                                // isProtect.
                                protect = protectedAreas.getBoolean(id, protect);
                            } catch (Exception ignored) {}

                            // A failing validity check keeps the area protected
                            if (protect) {
                                try {
                                    // isValid decides whether this protected area covers the given
                                    // object.
                                    protect = area.isValid(context, object);
                                } catch (Exception ignored) {}
                            }

                            if (protect) {
                                return area;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final static AccessDialog protect(Context context, Object object, SecurityListener securityListener) {
        return protect(context, object, true, securityListener);
    }

    public final static AccessDialog protect(final Context context, final Object object, final boolean canUseFingerprint, final SecurityListener securityListener) {
        if (context == null) {
            throw new NullPointerException("No context attached");
        }
        if (object == null) {
            throw new NullPointerException("No object attached");
        }
        if (securityListener == null) {
            throw new NullPointerException("No listener attached");
        }

        boolean protect = false;

        try {
            // An exception while deciding counts as protected, so an error leads to the password
            // dialog instead of open access.
            protect = isProtected(context, object) != null;
        } catch (Exception e) {
            e.printStackTrace();
            protect = true;
        }

        if (protect) {
            try {
                // check shows the password dialog; if it throws here, the listener gets onAbort
                // instead.
                return check(context, canUseFingerprint, securityListener);
            } catch (Exception e) {
                try {
                    securityListener.onAbort();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            try {
                // No area covers the object, so access is granted at once with no session.
                securityListener.onPass(null, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public final static SessionLoader get(final Context context) {
        // Unlike the data loader, this one is not cached here; each call goes back to
        // SessionLoader.with.
        return SessionLoader.with(context, STORAGE_NAME, STORAGE_KEY);
    }

    public final static SessionLoader load(final Context context, final String password) {
        final SessionLoader sessionLoader = get(context);

        if (sessionLoader != null) {
            // The boolean from load is discarded; callers inspect the returned loader for the
            // outcome.
            sessionLoader.load(password);
        }

        return sessionLoader;
    }

    public final static boolean isProtected(final Context context) {
        // Protection is on exactly when a password session exists in storage.
        return get(context).exists();
    }

    public final static boolean removeProtection(final Context context) {
        // Only the password session is removed; the data session with fingerprint and area
        // settings is left in place.
        return get(context).remove();
    }

    public final static AccessDialog check(final Context context, final SecurityListener securityListener) {
        return check(context, true, securityListener);
    }

    public final static AccessDialog check(final Context context, final boolean canUseFingerprint, final SecurityListener securityListener) {
        if (context == null) {
            throw new NullPointerException("No context attached");
        }
        if (securityListener == null) {
            throw new NullPointerException("No listener attached");
        }

        final SessionLoader sessionLoader = get(context);
        if (sessionLoader != null && sessionLoader.exists()) {
            // Fingerprint is offered only when the caller allows it and the user enabled it in the
            // data session.
            final boolean useFingerprint = canUseFingerprint && isFingerprintUnlock(context);

            try {
                return AccessDialog.check(context, new AccessDialog.ValidationListener() {

                    @Override
                    public boolean isValid(AccessDialog.Mode mode, String password) {
                        // A password is valid when it loads the stored session; if the session no
                        // longer exists, any entry is accepted.
                        if (sessionLoader != null && sessionLoader.exists()) {
                            try {
                                return sessionLoader.load(password);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            return true;
                        }

                        return false;
                    }
                }, canUseFingerprint && useFingerprint).setAccessListener(new AccessDialog.AccessListener() {

                    @Override
                    public void onResult(AccessDialog.Mode mode, String password, boolean cancelable) {
                        Session session = null;

                        // The unlocked session is passed on only if the loader reports one.
                        if (sessionLoader.hasSession()) {
                            try {
                                session = sessionLoader.getSession();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            securityListener.onPass(session, false);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAbort(AccessDialog.Mode mode) {

                        try {
                            securityListener.onAbort();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // Building the dialog failed: treat it as an abort instead of granting access.
                e.printStackTrace();

                try {
                    securityListener.onAbort();
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            try {
                // No password is set, so the caller passes with protectionRemoved true and no
                // session.
                securityListener.onPass(null, true);
            } catch (final Exception e2) {
                e2.printStackTrace();
            }
        }

        return null;
    }

    public final static AccessDialog set(final Context context, final SecurityListener securityListener) {
        if (context == null) {
            throw new NullPointerException("No context attached");
        }

        final SessionLoader sessionLoader = get(context);

        // Without a loader no password can be stored, and the caller is passed as if unprotected.
        if (sessionLoader == null) {
            try {
                if (securityListener != null) {
                    securityListener.onPass(null, true);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        try {
            return AccessDialog.set(context, false).setAccessListener(new AccessDialog.AccessListener() {

                @Override
                public void onResult(AccessDialog.Mode mode, String password, boolean cancelable) {
                    // Set new password and open new editable session
                    boolean result = false;

                    try {
                        // open with the entered password creates the new password session, which
                        // then makes isProtected(Context) report protection as on.
                        result = sessionLoader.open(password, true);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                    // A failed open reports onAbort and skips the success callback.
                    if (!result) {
                        try {
                            if (securityListener != null) {
                                securityListener.onAbort();
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }

                        return;
                    }

                    // Try to get session
                    Session session = null;

                    try {
                        // A failure here still lets onPass run, with a null session.
                        session = sessionLoader.getSession();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                    // Run origin callback function
                    try {
                        if (securityListener != null) {
                            // The newly opened session goes to the caller with protectionRemoved
                            // false.
                            securityListener.onPass(session, false);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAbort(AccessDialog.Mode mode) {

                    try {
                        if (securityListener != null) {
                            securityListener.onAbort();
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();

            try {
                // If the set dialog cannot be built, the caller is passed with no session, as in
                // the no-loader case above.
                securityListener.onPass(null, true);
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }

        return null;
    }
}
