package com.dorrelor.explorer;

import static org.junit.Assert.assertEquals;

import android.content.res.TypedArray;

import com.dorrelor.general.storages.GlobalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Alone in its JVM: the dark theme setting stays on for the rest of this process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeStartTest extends StartedApp {

    @Test
    public void theStartTakesTheDarkThemeFromTheSettings() throws Exception {
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_dark_theme", true);
        start(null);
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        assertEquals(0xFF42A5F5, theme.getColor(0, 0));
        theme.recycle();
    }
}
