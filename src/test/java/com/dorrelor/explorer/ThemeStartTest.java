/*
 * Turns the dark theme setting on before starting, then checks the theme's colorPrimary. It opens
 * the start drawer and waits until it is fully open before reading its background and header name
 * colours. This checks that the drawer follows the dark theme.
 */
package com.dorrelor.explorer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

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
    public void theStartTakesTheDarkThemeFromTheSettingsAndTheDrawerFollows() throws Exception {
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_dark_theme", true);
        start(null);
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // The exact colorPrimary value the dark theme must resolve to.
        assertEquals(0xFF42A5F5, theme.getColor(0, 0));
        theme.recycle();

        // The drawer is dark too, and its header's name reads on it.
        drawers.openDrawer(Gravity.START);
        until(() -> drawers.isDrawerOpen(Gravity.START));
        int background = ((ColorDrawable) activity.findViewById(R.id.material_drawer_slider_layout).getBackground()).getColor();
        int name = ((TextView) activity.findViewById(R.id.material_drawer_account_header_name)).getCurrentTextColor();
        // Luminance under 0.1 requires a near-black background, and a contrast ratio above 7
        // between name and background requires strongly distinct text.
        assertTrue(ColorUtils.calculateLuminance(background) < 0.1);
        assertTrue(ColorUtils.calculateContrast(name, background) > 7);
    }
}
