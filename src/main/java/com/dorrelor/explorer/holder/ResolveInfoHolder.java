/*
 * Wraps a resolved intent target together with its activity name and package, showing the activity
 * class name as the label until load replaces it with the label from the PackageManager. The
 * loaded flag records whether the last load succeeded.
 */
package com.dorrelor.explorer.holder;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class ResolveInfoHolder {
    public final ResolveInfo resolveInfo;
    public final ActivityInfo activityInfo;
    public final String name;
    public final String packageName;

    private boolean loaded;
    public CharSequence label;

    public ResolveInfoHolder(ResolveInfo resolveInfo) {
        // A null info is rejected up front because every field below is derived from it; a null
        // activityInfo is allowed and leaves name and packageName null.
        if(resolveInfo == null)
            throw new NullPointerException("No info attached");
        this.resolveInfo = resolveInfo;
        this.activityInfo = resolveInfo.activityInfo;
        this.name = (activityInfo != null) ? activityInfo.name : null;
        this.packageName = (activityInfo != null) ? activityInfo.packageName : null;

        this.loaded = false;

        //Load default label
        this.label = name;
    }

    public boolean hasActivity() {
        return activityInfo != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized void load(PackageManager packageManager) {
        if(packageManager == null)
            return;

        try {
            // Any Throwable is caught, so a failure keeps the previous label and marks the holder
            // as not loaded.
            this.label = resolveInfo.loadLabel(packageManager);
            this.loaded = true;
        } catch (Throwable t) {
            t.printStackTrace();
            this.loaded = false;
        }
    }

    public CharSequence getLabel(CharSequence def) {
        CharSequence label = this.label;
        // The fallback order is the current label, then the activity name, then def.
        if(label == null)
            label = name;
        return (label != null) ? label : def;
    }
}
