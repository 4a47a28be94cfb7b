/*
 * Tracks whether the app may use root shell access by combining a RootBeer root check, a boolean
 * stored in GlobalStorage under ADVANCED_ACCESS_KEY and a libsu Shell.rootAccess() probe. init
 * computes the state into the static advancedAccessEnabled flag, either on the caller's thread or
 * on a new one. isAdvancedAccessEnabled and setAdvancedAccessEnabled both read or write the stored
 * key and refresh that flag. Disabling access, or a refused root request, closes libsu's cached
 * shell.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;

import com.dorrelor.general.storages.GlobalStorage;
import com.scottyab.rootbeer.RootBeer;
import com.topjohnwu.superuser.Shell;

import java.util.concurrent.TimeUnit;

public class AdvancedAccessHelper {
    public static final String ADVANCED_ACCESS_KEY = "advanced_access";
    public static boolean advancedAccessEnabled;

    static {
        Shell.Config.setFlags(8);
        Shell.Config.verboseLogging(false);
        Shell.Config.setTimeout(10);
    }

    /**
     * With instantRun false the check, which may wait on a root prompt, runs on a new thread;
     * until it finishes, advancedAccessEnabled keeps its previous value, false at first load.
     */
    public static void init(Context context, boolean instantRun)
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                advancedAccessEnabled = isAdvancedAccessEnabled(context);
            }
        };
        try {
            if(instantRun)
                run.run();
            else
                new Thread(run).start();
        } catch (Exception ignored) {}
    }

    public static boolean hasAdvancedAccess(Context context)
    {
        // Starts as true, so if RootBeer throws, the device counts as rooted and the
        // Shell.rootAccess() probe later decides.
        boolean result = true;
        try {
            result = new RootBeer(context).isRooted();
        } catch (Exception ignored) {}
        return result;
    }

    public static boolean isAdvancedAccessEnabled(Context context)
    {
        if(context == null)
            return false;
        if(!hasAdvancedAccess(context))
            return false;
        GlobalStorage gs = null;
        try {
            gs = GlobalStorage.init(context);
        } catch (Exception ignored) {}
        if(gs == null)
            return false;
        try {
            boolean result = gs.getBoolean(ADVANCED_ACCESS_KEY, false);
            // Only a stored true is re-verified; for example, stored true with root now denied
            // gives new_result false, which rewrites the key to false and closes the cached shell.
            if(result)
            {
                boolean new_result = Shell.rootAccess();
                if(new_result != result)
                    setAdvancedAccessEnabled(context, new_result);
                result = new_result;
            }
            advancedAccessEnabled = result;
            return result;
        } catch (Exception ignored) {}
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean setAdvancedAccessEnabled(Context context, boolean enabled)
    {
        if(context == null)
            return false;
        if(enabled && !hasAdvancedAccess(context))
            return false;
        GlobalStorage gs = GlobalStorage.init(context);
        if(gs == null)
            return false;
        // Disabling needs no probe, so result stays true and the false value is stored; enabling
        // stores true only when Shell.rootAccess() returns true.
        boolean result = true;
        try {
            if(enabled)
                result = Shell.rootAccess();
        } catch (Exception ignored) {}
        if(result)
            try {
                gs.put(ADVANCED_ACCESS_KEY, enabled);
                advancedAccessEnabled = enabled;
            } catch (Exception ignored) {}
        // Runs when disabling or when root was refused, waiting up to 10 seconds for a live cached
        // shell to close.
        if(!result || !enabled)
            try {
                Shell shell = Shell.getCachedShell();
                if(shell != null && shell.isAlive())
                    shell.waitAndClose(10, TimeUnit.SECONDS);
            } catch (Exception ignored) {}
        return result;
    }
}
