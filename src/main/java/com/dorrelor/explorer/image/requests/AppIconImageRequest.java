/*
 * Loads an activity icon as a bitmap scaled to the requested size, for an ImageLoader request
 * keyed by package and class name. Each constructor sets exactly one of resolveInfo or
 * activityInfo, and onLoad picks the icon source by which one is set. cancelRequest rebuilds the
 * same key to drop a pending load.
 */
package com.dorrelor.explorer.image.requests;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.ImageTools;

/**
 * Draws the icon of an app's activity, keyed by its component name.
 */
public abstract class AppIconImageRequest extends ImageLoader.ImageRequest {

    private final PackageManager packageManager;
    /**
     * Exactly one of resolveInfo and activityInfo is non-null, and onLoad relies on this to choose
     * the icon source.
     */
    private final ResolveInfo resolveInfo;
    private final ActivityInfo activityInfo;
    private final int reqWidth;
    private final int reqHeight;

    /**
     * Takes the icon the resolved intent filter shows.
     */
    public AppIconImageRequest(PackageManager packageManager, ResolveInfo resolveInfo, int reqWidth, int reqHeight) {
        // resolveInfo.activityInfo must be non-null here. The key comes from the activity, so both
        // constructors give the same key for one component.
        super(getKey(resolveInfo.activityInfo));

        this.packageManager = packageManager;
        this.resolveInfo = resolveInfo;
        this.activityInfo = null;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    public AppIconImageRequest(Context context, ActivityInfo activityInfo, int reqWidth, int reqHeight) {
        super(getKey(activityInfo));

        this.packageManager = context.getPackageManager();
        this.resolveInfo = null;
        this.activityInfo = activityInfo;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    public Bitmap onLoad() {
        // A null icon yields no bitmap instead of reaching the scaling call.
        Drawable icon = resolveInfo != null ? resolveInfo.loadIcon(packageManager) : activityInfo.loadIcon(packageManager);
        return icon != null ? ImageTools.getBitmap(icon, reqWidth, reqHeight) : null;
    }

    /**
     * Example: package com.example and activity com.example.Main give the key
     * com.example/com.example.Main.
     */
    private static String getKey(ActivityInfo info) {
        return info.packageName + "/" + info.name;
    }

    /**
     * Uses the same component key as the constructor. A null loader or info does nothing.
     */
    public static void cancelRequest(ImageLoader loader, ResolveInfo resolveInfo) {
        if(loader != null && resolveInfo != null && resolveInfo.activityInfo != null) {
            loader.cancelRequest(getKey(resolveInfo.activityInfo));
        }
    }
}
