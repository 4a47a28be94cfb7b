/*
 * Static helpers that read layout direction and system bar sizes from Android resources and
 * display metrics. Each method catches its own exceptions and falls back to a fixed value (false,
 * 0 or true), so callers always get a result.
 */
package com.dorrelor.explorer.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import com.dorrelor.explorer.R;

public class ViewTools {

    /**
     * API version compatible
     * @param v target
     * @return result
     */
    public static boolean isLayoutRtl(View v) {
        boolean rtl = false;

        try {
            // ViewCompat resolves the direction across API levels; any failure gives false.
            rtl = ViewCompat.getLayoutDirection(v) == ViewCompat.LAYOUT_DIRECTION_RTL;
        } catch (Exception ignored) { }

        return rtl;
    }

    public static boolean isLayoutRtl(Context context) {
        boolean rtl = false;

        try {
            // Reads the system-wide configuration from Resources.getSystem; any failure gives
            // false.
            rtl = Resources.getSystem().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception ignored) { }

        return rtl;
    }

    public static int getNavigationBarHeight(Context context) {
        try {
            Resources resources = context.getResources();
            // Index 0 for portrait, 1 for any other orientation, selecting the matching name in
            // NAV_BAR_HEIGHT_RES_NAME; a missing platform dimension (id 0) gives 0.
            int rid = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    ? 0 : 1;
            int resourceId = resources.getIdentifier(NAV_BAR_HEIGHT_RES_NAME[rid], "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    public static int getStatusBarHeight(Context context)
    {
        return getStatusBarHeight(context, false);
    }

    public static int getStatusBarHeight(Context context, boolean additional)
    {
        int result = 0;

        int systemResultId;
        int supportResultID;

        try
        {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                systemResultId = context.getResources().getDimensionPixelSize(resourceId);
            else
                systemResultId = 0;

            // R.dimen.tool_bar_top_padding comes from the app's own resources; if it cannot be
            // read, the catch returns 0.
            supportResultID = context.getResources().getDimensionPixelSize(R.dimen.tool_bar_top_padding);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return result;
        }

        // With additional false, a zero app padding forces 0; otherwise the platform height wins
        // when it is non-zero. E.g. system 24 and padding 0 gives 0 with false and 24 with true;
        // system 0 and padding 16 gives 16.
        if(supportResultID == 0 && !additional)
            return result;

        return (systemResultId == 0) ? supportResultID : systemResultId;
    }

    public static boolean isSystemBarOnBottom(Context context)
    {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics buf = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(buf);
            Configuration configuration = context.getResources().getConfiguration();

            boolean smart = false;
            // Only a non-square screen narrower than 600dp counts. On such a screen in landscape
            // (width at least height) the bar is reported off the bottom, and every other case
            // gives true. E.g. 2340x1080 with smallest width 411dp returns false.
            if(buf.widthPixels != buf.heightPixels && configuration.smallestScreenWidthDp < 600)
                smart = true;

            if(smart && buf.widthPixels >= buf.heightPixels)
                return false;
            else
                return true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * [PORTRAIT, LANDSCAPE]
     */
    private static final String[] NAV_BAR_HEIGHT_RES_NAME = { "navigation_bar_height", "navigation_bar_height_landscape" };

}
