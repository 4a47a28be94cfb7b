/*
 * Reads bundled asset files through the Context's AssetManager, either as a stream or as one UTF-8
 * string; any failure yields null instead of an exception.
 */
package com.dorrelor.explorer.tools;

import android.content.Context;

import com.dorrelor.utility.helper.SessionHelper;

import java.io.InputStream;

public class AssetTools {

    public static String readAssetTextFile(Context context, String name) {
        InputStream is = null;
        try {
            is = getInputStreamFromAssetFile(context,name);
            // A missing asset leaves is null, so this line throws, the exception is caught below
            // and the method returns null.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (Exception ex) {
            return null;
        } finally {
            SessionHelper.closeWithoutFail(is);
        }
    }
    public static InputStream getInputStreamFromAssetFile(Context context, String name) {
        try {
            return context.getAssets().open(name);
        } catch (Exception ex) {
            return null;
        }
    }
}
