/*
 * Reads android:colorBackground from an activity's theme and compares it before the dark theme
 * switch and in the app that leave restarts afterwards.
 */
package com.dorrelor.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    private static int background(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int color = a.getColor(0, 0);
        // The TypedArray is recycled once its single value has been read.
        a.recycle();
        return color;
    }

    @Test
    public void darkThemeRecoloursTheAppAfterTheRestart() throws Exception {
        SettingsActivity settings = SettingsDrive.openSettings();
        assertEquals(0xFFFAFAFA, background(settings));
        SettingsDrive.click(settings, "Dark theme");
        // leave returns null when nothing restarts, so this also requires the switch to trigger a
        // restart.
        assertEquals(0xFF121212, background(SettingsDrive.leave(settings)));
    }
}
