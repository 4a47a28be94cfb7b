/*
 * Loads the launcher icon of an apk archive through the package manager, scales it to the
 * requested width and height, and can crop it with rounded corners. The request is keyed by the
 * file's absolute path, and cancelRequest uses the same key. onLoad keeps the package manager and
 * the parsed package info only after the archive has been read, so both getters return null before
 * then or when parsing fails.
 */
package com.dorrelor.explorer.image.requests;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.ImageTools;

import java.io.File;

/**
 * Draws the icon of an apk file. The package manager and the apk's package info stay available
 * after loading.
 */
public abstract class ApkFileImageRequest extends ImageLoader.ImageRequest {

    private final Context context;
    private final File file;
    private final int reqWidth;
    private final int reqHeight;
    private final boolean cropRound;
    private final int cornerRadius;

    private PackageManager packageManager;
    private PackageInfo packageInfo;

    public ApkFileImageRequest(Context context, File file, int reqWidth, int reqHeight, boolean cropRound, int cornerRadius) {
        super(file.getAbsolutePath());

        this.context = context;
        this.file = file;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.cropRound = cropRound;
        this.cornerRadius = cornerRadius;
    }

    public PackageManager getPackageManager() { return packageManager; }

    public PackageInfo getPackageInfo() { return packageInfo; }

    @Override
    public Bitmap onLoad() {
        PackageManager pm = context.getPackageManager();
        String path = file.getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        // A file that cannot be read as an archive, or that has no application info, gives no
        // bitmap and leaves both getters null.
        if(info == null || info.applicationInfo == null) return null;
        // An archive's resources are found only through its path.
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;

        // Kept for callers, which read them after the load.
        packageManager = pm;
        packageInfo = info;

        Bitmap result = ImageTools.getBitmap(appInfo.loadIcon(pm), reqWidth, reqHeight);
        // The crop runs on the already scaled icon and uses the same requested size.
        if(cropRound) result = ImageTools.cropBitmap(result, reqWidth, reqHeight, true, cornerRadius, 0);
        return result;
    }

    /**
     * Cancels by the absolute path, the same key the constructor passes. A null loader or file
     * does nothing.
     */
    public static void cancelRequest(ImageLoader loader, File file) {
        if(loader != null && file != null) {
            loader.cancelRequest(file.getAbsolutePath());
        }
    }
}
