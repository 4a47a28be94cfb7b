/*
 * Drives the running explorer to check that a main colour picked through the drawer's quick
 * settings recolours the toolbar and both bars at once and is still applied after the activity is
 * destroyed and started again. The test opens the drawer, walks to the colour picker dialog,
 * nudges its hue slider and confirms. It then resets the colour manager's in-memory colour before
 * starting a fresh activity, so that second launch has to find the pick somewhere else.
 */
package com.dorrelor.explorer.drawer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Quick settings → main colour: the picked colour recolours the bars, live and after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeColorTest {

    /**
     * Reads the colour the toolbar currently paints; the cast fails the test if its background is
     * not a plain ColorDrawable.
     */
    private static int toolbar(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.explorer_activity_toolbar).getBackground()).getColor();
    }

    /** The colours of the app bar and of the status bar's inset, as one string. */
    private static String bars(Activity activity) {
        // Joining both colours lets one assertion check both bars, expecting "c c" when each shows
        // colour c.
        return ((ColorDrawable) activity.findViewById(R.id.explorer_activity_toolbar_layout).getBackground()).getColor() + " "
                + ((ColorDrawable) activity.findViewById(R.id.explorer_activity_status_inset_layout).getBackground()).getColor();
    }

    @Test
    public void pickedColourReachesTheToolbarAndSurvivesARestart() throws Exception {
        ActivityController<? extends Activity> explorer = AppStart.start(null);
        Activity activity = explorer.get();
        // Captured before any pick, so the wait after the slider moves can tell a preview apart
        // from the theme's own colour.
        int theme = toolbar(activity);
        DrawerUi.open(activity);
        DrawerUi.tap(activity, activity.getString(R.string.quick_settings));
        DrawerUi.tap(activity, activity.getString(R.string.settings_color_selector));
        // The picker is opened asynchronously, so the test waits until the latest dialog is a
        // showing AlertDialog before taking it.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();

        // The hue slider moved with the arrow keys: each pick is previewed on the bars.
        SeekBar hue = (SeekBar) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1);
        // Five right-arrow presses move the hue slider five steps, enough to change the previewed
        // colour away from the starting one.
        for (int i = 0; i < 5; i++)
            hue.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The preview reaches the toolbar on a later pass, so the colour is read only once it
        // differs from the theme.
        until(() -> toolbar(activity) != theme);
        int picked = toolbar(activity);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the accepted colour time to be applied before it is checked.
        AppStart.idle(300);
        // Confirming keeps the previewed colour rather than falling back to the theme.
        assertEquals(picked, toolbar(activity));
        assertEquals(picked + " " + picked, bars(activity));

        // A restart in a new process, whose colour manager starts from the theme's colour.
        explorer.pause().stop().destroy();
        // After the reset the manager must no longer hold the picked colour, or the checks on the
        // restarted activity would pass on leftover in-memory state.
        ColorManager.get().resetColors();
        assertNotEquals(picked, ColorManager.getColor());
        Activity restarted = AppStart.start(null).get();
        // The fresh activity must show the picked colour on the toolbar and on both bars.
        assertEquals(picked, toolbar(restarted));
        assertEquals(picked + " " + picked, bars(restarted));
    }
}
