/*
 * Turns single bits of an activity window's layout flags, or of its decor view's system UI
 * visibility, on or off and leaves the other bits as they were.
 */
package com.dorrelor.general.tools;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets or clears single flags of an activity's window, keeping the other flags.
 */
public final class UiTools {

    private UiTools() {}

    public static void setWindowFlag(Activity activity, int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // The change reaches the window only through setAttributes below; e.g. flags 0b0110 with
        // bits 0b0010 turned off become 0b0100.
        if (on) winParams.flags |= bits;
        else winParams.flags &= ~bits;
        win.setAttributes(winParams);
    }

    public static void setSystemUiVisibilityFlag(Activity activity, int bits, boolean on) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | bits : flags & ~bits);
    }
}
