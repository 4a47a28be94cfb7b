package com.dorrelor.settings;

import static com.dorrelor.AppStart.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.ExplorerActivity;

import org.robolectric.Robolectric;

/** Drives the app as a user does: the settings from the drawer, taps on texts, leaving the settings. */
public class SettingsDrive {

    /** Starts the app and opens Settings from the drawer's footer. */
    public static SettingsActivity openSettings() throws Exception {
        Activity explorer = AppStart.start((String) null).get();
        click(explorer, "Settings");
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppStart.idle(500);
        return settings;
    }

    /** Leaves the settings with back presses; returns the app started anew, or null when nothing restarts it. */
    public static Activity leave(SettingsActivity settings) throws Exception {
        while (!settings.isFinishing()) {
            settings.onBackPressed();
            AppStart.idle(200);
        }
        Intent restart = shadowOf(settings).getNextStartedActivity();
        if (restart == null)
            return null;
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity app = Robolectric.buildActivity(ExplorerActivity.class, restart).setup().get();
        AppStart.idle(1500);
        return app;
    }

    /** Finds text in the window laid out tall, so that long lists bind all their rows. */
    static View find(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        View found = AppStart.find(root, text);
        root.requestLayout();
        return found;
    }

    /** Taps the row or button that shows text. */
    public static void click(Activity activity, String text) {
        find(activity, text);
        tapText(activity.getWindow().getDecorView(), text);
    }
}
