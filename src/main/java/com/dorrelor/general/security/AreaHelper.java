/*
 * Guards protected areas behind an access dialog and remembers which areas were unlocked. check
 * asks SecurityHelper which Area protects an object. It passes at once when none does or that area
 * is already granted, joins a dialog that is still open, and otherwise shows a new AccessDialog
 * whose result grants or revokes the area. onPause schedules a delayed task that drops every grant
 * unless setLastObj or onResume records an object before it runs.
 */
package com.dorrelor.general.security;

import android.app.Activity;
import android.content.Context;

import com.dorrelor.explorer.dialogs.custom.AccessDialog;
import com.dorrelor.utility.interfaces.Listener;
import com.dorrelor.utility.session.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AreaHelper {

    private final static long RESUME_DELAY = 1000;
    private final static long RESUME_CHECK_DELAY = 1000;

    private static AreaHelper areaHelper = null;

    /**
     * Created lazily on the first call; every later call returns the same instance, so grants and
     * the open dialog are shared by all callers of get.
     */
    public static AreaHelper get() {

        if (areaHelper == null)
            areaHelper = new AreaHelper();

        return areaHelper;
    }







    private Listener resumeListener;
    /**
     * Runs check for an object coming back to the front. A pass needs no action, but an abort
     * sends the activity's task to the back, or finishes the activity if that throws, so the
     * protected screen does not stay visible; a context that is not an Activity is left alone.
     */
    final void onResumeCheck(Context context, Object obj) {
        if (context == null || obj == null)
            return;

        check(context, obj, new AccessListener() {
            @Override
            public void onPass(boolean interact) {}

            @Override
            public void onAbort() {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;

                    try {
                        activity.moveTaskToBack(true);
                    } catch (Exception e) {

                        try {
                            activity.finish();
                        } catch (Exception e1) {}
                    }
                }
            }
        });
    }

    private Object lastObj = null;
    /**
     * When the new object differs by reference from the previous one, the resume listener is
     * cancelled, emptied and reloaded. If it is still null or any of those calls throws, the catch
     * puts a new Listener in its place.
     */
    public void setLastObj(Object obj) {

        if (lastObj != obj) {

            try {
                resumeListener.cancel();
                resumeListener.clearListeners();
                resumeListener.reload();

            } catch (Exception e) {

                resumeListener = new Listener();
            }
        }

        lastObj = obj;
    }

    /**
     * Recording an object here makes a pending onPause task skip clearing the grants.
     */
    public void onResume(Context context, Object obj) {
        lastObj = obj;
    }

    private Listener protectionListener = new Listener();
    /**
     * Clears lastObj, then cancels, clears and reloads the protection listener (or creates a new
     * one if that throws) before adding the task and scheduling it with RESUME_DELAY.
     */
    public void onPause() {
        lastObj = null;

        try {
            protectionListener.cancel();
            protectionListener.clearListeners();
            protectionListener.reload();

        } catch (Exception e) {

            protectionListener = new Listener();
        }

        protectionListener.addListener(new Runnable() {

            private boolean executed = false;

            @Override
            public void run() {

                if (executed)
                    return;

                executed = true;

                // A null lastObj means neither setLastObj nor onResume ran during the delay, so
                // all granted areas are dropped and each protected area must be unlocked again.
                if (lastObj == null) {
                    lastObj = null;
                    synchronized (grantedObjList) {
                        grantedObjList.clear();
                    }
                }
            }
        });

        protectionListener.runDelayed(RESUME_DELAY);
    }

    /**
     * Holds the Area returned by SecurityHelper rather than the checked object, so one unlock
     * covers every object resolving to that area. Its own lock is used because dialog callbacks
     * and the pause task run after check has returned.
     */
    private ArrayList<Object> grantedObjList = new ArrayList<>();
    public synchronized void check(Context context, Object obj, final AccessListener accessListener) {

        // With no context or object nothing can be checked, so access is allowed with interact set
        // to true.
        if (context == null || obj == null) {

            if (accessListener != null) {
                try {
                    accessListener.onPass(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        }


        final Area area = SecurityHelper.isProtected(context, obj);
        boolean isProtected = area != null;

        synchronized (grantedObjList) {
            // Example: once an area has passed the dialog, later checks resolving to the same area
            // pass here without a dialog until onPause's task clears the grants.
            if (!isProtected || grantedObjList.contains(area)) {

                if (accessListener != null) {
                    try {
                        accessListener.onPass(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return;
            }
        }


        // Check for running dialog
        try {
            // An unfinished dialog is shared instead of opening a second one. Its abort becomes
            // onAbort and its result becomes onPass(false), and this path leaves grantedObjList to
            // the first caller's callbacks.
            if (lastAccessDialog != null && !lastAccessDialog.isDone()) {

                if (accessListener != null) {

                    try {
                        AccessDialog.DualAccessListener.add(lastAccessDialog, new AccessDialog.AccessListener() {
                            @Override
                            public void onAbort(AccessDialog.Mode mode) {

                                try {
                                    accessListener.onAbort();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onResult(AccessDialog.Mode mode, String result, boolean interact) {

                                try {
                                    accessListener.onPass(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Holds the created dialog, so the listener can tell whether it is still the current one
        final AtomicReference<AccessDialog> accessDialogRef = new AtomicReference<>();

        try {
            // The callbacks compare lastAccessDialog with the stored reference, so after close()
            // or a newer dialog, results from this one are ignored.
            AccessDialog accessDialog = SecurityHelper.check(context, true, new SecurityHelper.SecurityListener() {
                @Override
                public void onAbort() {
                    if (lastAccessDialog != accessDialogRef.get())
                        return;

                    synchronized (grantedObjList) {
                        // An abort revokes the area, so later checks for it show the dialog again.
                        if (grantedObjList.contains(area))
                            grantedObjList.remove(area);
                    }

                    lastAccessDialog = null;

                    try {
                        if (accessListener != null)
                            accessListener.onAbort();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onPass(Session session, boolean interact) {
                    if (lastAccessDialog != accessDialogRef.get())
                        return;

                    synchronized (grantedObjList) {
                        // The contains check keeps an area from being added twice.
                        if (!grantedObjList.contains(area))
                            grantedObjList.add(area);
                    }

                    lastAccessDialog = null;

                    try {
                        if (accessListener != null)
                            accessListener.onPass(interact);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            if (accessDialog != null) {
                lastAccessDialog = accessDialog;
                accessDialogRef.set(accessDialog);
                accessDialog.setCancelable(false);
                accessDialog.show();
            }

        } catch (Exception e) {
            // If creating or showing the dialog throws, the caller gets onAbort, the same as a
            // refused entry.
            lastAccessDialog = null;

            e.printStackTrace();

            if (accessListener != null) {
                try {
                    accessListener.onAbort();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private AccessDialog lastAccessDialog = null;
    /**
     * Once lastAccessDialog is cleared, any pending callbacks of the destroyed dialog fail the
     * reference comparison in check and are dropped. Throwables are swallowed.
     */
    public synchronized void close() {
        try {
            if (lastAccessDialog != null)
                lastAccessDialog.destroy();

            lastAccessDialog = null;

        } catch (Throwable throwable) {}
    }








    // ACCESS LISTENER *************************************************************************** //

    public interface AccessListener {

        /**
         * check passes true for objects that need no dialog and false for callers joining a dialog
         * already open.
         */
        void onPass(boolean interact);
        void onAbort();
    }

    /**
     * Fans each callback out to every registered listener in order; a listener that throws is
     * skipped so the rest still run.
     */
    public static class DualAccessListener implements AccessListener {

        private final List<AccessListener> accessListeners = new ArrayList<>();

        public DualAccessListener(AccessListener... accessListeners) {
            if (accessListeners != null) {

                try {
                    this.accessListeners.addAll(Arrays.asList(accessListeners));

                } catch (Exception e) {}
            }
        }

        /**
         * Returns the internal list itself, not a copy, so changes made through it affect later
         * callbacks.
         */
        public final List<AccessListener> getAccessListeners() {
            synchronized (accessListeners) {
                return accessListeners;
            }
        }

        public final DualAccessListener clear() {
            synchronized (accessListeners) {
                accessListeners.clear();
                return this;
            }
        }

        public final DualAccessListener add(AccessListener accessListener) {
            synchronized (accessListeners) {

                // Null and already registered listeners are ignored, so one listener is called at
                // most once per event.
                if (accessListener != null && !accessListeners.contains(accessListener))
                    accessListeners.add(accessListener);

                return this;
            }
        }

        public final DualAccessListener remove(AccessListener accessListener) {
            synchronized (accessListeners) {

                if (accessListener != null && accessListeners.contains(accessListener))
                    accessListeners.remove(accessListener);

                return this;
            }
        }


        @Override
        public void onAbort() {
            synchronized (accessListeners) {
                for (AccessListener accessListener : accessListeners) {

                    if (accessListener == null)
                        continue;

                    try {
                        accessListener.onAbort();
                    } catch (Exception e) {}
                }
            }
        }

        @Override
        public void onPass(boolean interact) {
            synchronized (accessListeners) {
                for (AccessListener accessListener : accessListeners) {

                    if (accessListener == null)
                        continue;

                    try {
                        accessListener.onPass(interact);
                    } catch (Exception e) {}
                }
            }
        }
    }
}
