/*
 * Decides whether content and media URIs are used. On API 24 and later content URIs are forced;
 * below that the use_content_uri flag in GlobalStorage decides, and any failure falls back to the
 * default.
 */
package com.dorrelor.settings.helper;

import android.content.Context;
import android.os.Build;

import com.dorrelor.general.storages.GlobalStorage;

public class SettingsHelper {



    public static boolean alwaysUseContentUri(Context context){
        boolean r = false;
        try {
            r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        } catch (Exception e) {
        }
        return r;
    }

    public static boolean useContentUri(Context context) {
        boolean r = alwaysUseContentUri(context);
        if(r ||context == null)
            return r;

        try{
            GlobalStorage globalStorage = GlobalStorage.init(context);
            if (globalStorage != null)
                return globalStorage.getBoolean("use_content_uri", r);
        }catch (Exception e){
        }
        return r;
    }

    /**
     * With a null context this returns true, whereas useContentUri(null) below API 24 returns
     * false.
     */
    public static boolean canUseMediaUri(Context context){
        if (context == null)
            return true;
        else
            return useContentUri(context);
    }

    /**
     * Defaults to true when the context is null, storage is unavailable or reading it throws.
     */
    public static boolean useMediaUri(Context context){
        if (context == null)
            return true;
        try{
            GlobalStorage globalStorage = GlobalStorage.init(context);
            if (globalStorage != null)
                return globalStorage.getBoolean("use_media_uri", true);
        }catch (Exception e){
        }
        return true;
    }
}
