package com.dorrelor.showcase;

import static com.dorrelor.AppStart.find;
import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.fragments.Ui;
import com.dorrelor.settings.SettingsActivity;
import com.dorrelor.settings.SettingsDrive;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The explorer page's selection tutorials. Alone in its JVM: it leaves tutorials turned off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectionTutorialsTest {

    /** The tutorial step shown over the window, or null. */
    private static TapTargetView shown(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--)
            if (decor.getChildAt(i) instanceof TapTargetView && ((TapTargetView) decor.getChildAt(i)).isVisible())
                return (TapTargetView) decor.getChildAt(i);
        return null;
    }

    private static Object field(TapTargetView step, String name) throws Exception {
        Field field = TapTargetView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(step);
    }

    /** Waits for a tutorial and leaves each of its steps with the back key; the steps' titles and targets. */
    private static List<String> steps(Activity activity, List<Rect> targets) throws Exception {
        until(() -> shown(activity) != null);
        List<String> titles = new ArrayList<>();
        for (TapTargetView step; (step = shown(activity)) != null; ) {
            titles.add(field(step, "title").toString());
            targets.add(new Rect((Rect) field(step, "targetBounds")));
            step.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            step.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            TapTargetView left = step;
            until(() -> shown(activity) != left);
        }
        return titles;
    }

    /** Where the view lies on the screen. */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The page's row that shows the name. */
    private static View row(ExplorerFragment page, String name) {
        View list = page.getView().findViewById(R.id.explorer_fragment_file_list);
        until(() -> find(list, name) != null);
        View view = find(list, name);
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    @Test
    public void eachShowsOverTheExplorerPageOnceAndNeitherWhileTurnedOff() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "Notes");
        new File(notes, "Sub").mkdirs();
        new File(notes, "a.txt").createNewFile();
        ExplorerActivity activity = (ExplorerActivity) AppStart.start(notes.getPath()).get();
        ExplorerFragment page = Ui.explorer(activity);

        // The listing with a file: its one step over the file's icon, not the folder's.
        List<Rect> targets = new ArrayList<>();
        assertEquals(List.of("Selection"), steps(activity, targets));
        assertEquals(onScreen(row(page, "a.txt").findViewById(R.id.file_item_image)), targets.get(0));

        // The selection opens the bar: five steps, the last over its close button.
        View close = page.getView().findViewById(R.id.explorer_fragment_bottom_close);
        row(page, "a.txt").performLongClick();
        targets.clear();
        assertEquals(List.of("Select a file", "Select more", "Unselect", "Act on the selection", "Close the selection"),
                steps(activity, targets));
        assertEquals(onScreen(close), targets.get(4));

        // Not a second time.
        close.performClick();
        idle(1200);
        row(page, "a.txt").performLongClick();
        page.onRefresh(true);
        idle(1500);
        assertNull(shown(activity));

        // Turned off in the settings (which clears what was shown): neither shows.
        SettingsActivity settings = SettingsDrive.openSettings();
        SettingsDrive.click(settings, "Tutorial");
        SettingsDrive.leave(settings);
        activity = (ExplorerActivity) AppStart.start(notes.getPath()).get();
        page = Ui.explorer(activity);
        row(page, "a.txt").performLongClick();
        idle(1500);
        assertNull(shown(activity));
    }
}
