/*
 * Extends SmartTabLayout with a public update() that reruns updateTabStrip(), and calls
 * scrollNeeded() again after each configuration change.
 */
package com.dorrelor.general.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.dorrelor.views.tabs.SmartTabLayout;

public class AdvancedTabLayout extends SmartTabLayout {

    /** Konstruktor<br>
     * für Java*/
    public AdvancedTabLayout(Context context) {
        super(context);
    }

    /** Konstruktor<br>
     * für XML*/
    public AdvancedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Konstruktor<br>
     * für XML*/
    public AdvancedTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* functions below */

    public void update() {
        updateTabStrip();
    }

    /* pipelines below */

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // scrollNeeded() runs only after the superclass has handled the new configuration.
        scrollNeeded();
    }
}
