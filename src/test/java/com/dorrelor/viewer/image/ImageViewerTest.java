/*
 * Drives the image viewer on a simulated 360x640 dp xhdpi screen with native graphics, so bitmaps
 * hold real pixels. Helpers write one-colour PNGs and a small two-frame GIF. Another helper opens
 * a file from the explorer through the app chooser and returns the intent the app starts. Others
 * find the image on the pager's visible page and build swipes and pinches from MotionEvent
 * sequences. The first test opens the middle of three images, swipes to the GIF and back, pinches
 * to zoom, and checks that a new group survives a restart. The second opens single images by
 * content uri and by file uri.
 */
package com.dorrelor.viewer.image;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.texts;
import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.fragments.Ui;
import com.dorrelor.explorer.adapter.AppAdapter;
import com.dorrelor.general.storages.GlobalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageViewerTest {

    static File png(File dir, String name, int color) throws Exception {
        // The bitmap is 40x30 and filled with one colour. PNG is lossless, so color() reads back
        // exactly that colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A 1x1 GIF of two frames, white then black, looping. */
    static File gif(File dir, String name) throws Exception {
        byte[] frame = {0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0};
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, -1, -1, -1, 0, 0, 0, 0x21, -1, 11});
            out.write("NETSCAPE2.0".getBytes());
            out.write(new byte[]{3, 1, 0, 0, 0});
            out.write(frame);
            frame[20] = 0x4C;
            out.write(frame);
            out.write(0x3B);
        }
        return file;
    }

    static ActivityController<ImageViewerActivity> viewer(Intent intent) throws Exception {
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        // The two-second idle lets the viewer's posted work run before the caller inspects it.
        AppStart.idle(2000);
        return viewer;
    }

    /** Taps the file in the explorer and the app's own viewer or player in the chooser: gives the intent the app starts. */
    public static Intent open(ExplorerActivity explorer, String name) {
        // No media scanner runs here to hand out media uris: the chooser links files by content uri.
        GlobalStorage.init(explorer).setBoolean("use_media_uri", false);
        // The explorer is showing the folder from its start bundle; tapping the file brings up the
        // app chooser sheet.
        Ui.tap(Ui.explorer(explorer), name);
        until(() -> dialog() != null);
        RecyclerView apps = dialog().findViewById(R.id.app_pick_sheet_dialog_list);
        // The wait also needs the single entry's app item to be non-null, because the row can
        // exist before its data is loaded.
        until(() -> apps.getChildCount() == 1 && ((AppAdapter) apps.getAdapter()).getList().get(0) != null);
        apps.getChildAt(0).performClick();
        // peek waits without consuming the intent; getNext then takes it so it can be returned.
        until(() -> shadowOf(explorer.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(explorer.getApplication()).getNextStartedActivity();
    }

    /** The image on the pager's page in view. */
    static Drawable shown(ViewPager pager) {
        // The pager also keeps neighbouring pages as children. The visible page is the one whose
        // left edge equals the current scroll offset; null comes back if none matches.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return ((ImageView) pager.getChildAt(i).findViewById(R.id.image_viewer_fragment_image)).getDrawable();
        return null;
    }

    static int color(Drawable drawable) {
        // Reads the top-left pixel. This works only for a BitmapDrawable, so the GIF page is never
        // passed here.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    /** A swipe from x0 to x1, or with pinch two fingers spreading around x0 from 180 to x1 on each side. */
    static void touch(View view, float x0, float x1, boolean pinch) throws Exception {
        long down = SystemClock.uptimeMillis();
        // The pointer index 1 is shifted into the action's index bits, as ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP need for the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, pinch ? x0 - 180 : x0));
        if (pinch)
            view.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_POINTER_DOWN | second, x0 - 180, x0 + 180));
        for (int i = 1; i <= 10; i++) {
            // For a pinch, each finger's distance from x0 grows linearly from 180 to x1 over ten
            // moves. With x1 = 340 it is 196 at step 1 and 340 at step 10. For a swipe the one
            // finger moves from x0 toward x1 in tenths.
            float d = 180 + (x1 - 180) * i / 10;
            view.dispatchTouchEvent(pinch ? event(down, i, MotionEvent.ACTION_MOVE, x0 - d, x0 + d)
                    : event(down, i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10));
        }
        if (pinch)
            view.dispatchTouchEvent(event(down, 11, MotionEvent.ACTION_POINTER_UP | second, x0 - x1, x0 + x1));
        view.dispatchTouchEvent(event(down, 12, MotionEvent.ACTION_UP, pinch ? x0 - x1 : x1));
        // The idle lets the pager settle and the image react before the caller checks the result.
        AppStart.idle(1000);
    }

    static MotionEvent event(long down, int step, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
            coords[i].pressure = coords[i].size = 1;
        }
        // Event time is down plus 20 ms per step, so the times in a gesture rise strictly. All
        // pointers sit at y = 300 with no meta state, buttons, device or flags.
        return MotionEvent.obtain(down, down + step * 20L, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tappedImageOpensTheViewerSwipesZoomsAndKeepsGroups() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        dir.mkdirs();
        png(dir, "a.png", Color.RED);
        png(dir, "b.png", Color.GREEN);
        gif(dir, "c.gif");
        Bundle start = new Bundle();
        start.putString("path", dir.getPath());
        // Opening b.png from Pictures/Trip makes the viewer list the folder's three images and
        // start at index 1.
        ActivityController<ImageViewerActivity> controller = viewer(open(Ui.start(start), "b.png"));
        Activity viewer = controller.get();
        ViewPager pager = viewer.findViewById(R.id.image_viewer_view_pager);
        RecyclerView strip = viewer.findViewById(R.id.image_viewer_image_list);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.GREEN, color(shown(pager)));

        // A right-to-left swipe moves forward to c.gif at index 2. The GIF must be animating, and
        // the strip must centre its entry.
        touch(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, false);
        assertEquals(2, pager.getCurrentItem());
        Drawable gif = shown(pager);
        assertTrue(gif instanceof GifDrawable && ((GifDrawable) gif).isRunning());
        // The strip child under the strip's centre belongs to the selected image.
        View middle = strip.findChildViewUnder(strip.getWidth() / 2f, strip.getHeight() / 2f);
        assertEquals(2, strip.getChildAdapterPosition(middle));

        touch(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f, false);
        assertEquals(1, pager.getCurrentItem());
        // The drawable's callback is the view drawing it, and the pinch goes to that view's
        // parent. Fingers spread from 180 to 340 px on each side, about 1.9 times; the check asks
        // only for more than 1.2.
        View image = ((View) shown(pager).getCallback());
        touch((View) image.getParent(), pager.getWidth() / 2f, 340, true);
        assertTrue(image.getScaleX() > 1.2f);
        AppStart.save(viewer, "image-viewer");

        // A group added through the menu is saved when the viewer closes and is there at the next start.
        shadowOf(viewer).clickMenuItem(R.id.image_viewer_menu_add_group);
        ((EditText) dialog().findViewById(R.id.edit_dialog_text)).setText("Best");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View groups = viewer.findViewById(R.id.group_layout_list);
        // The group list shows Trip, the folder's name, then the added Best; texts ends each entry
        // with "|".
        until(() -> texts(groups).equals("Trip|Best|"));
        // The full teardown closes the first viewer, so its save on close runs before the second
        // viewer starts.
        controller.pause().stop().destroy();
        viewer = viewer(open(Ui.start(start), "a.png")).get();
        assertEquals("Trip|Best|", texts(viewer.findViewById(R.id.group_layout_list)));
    }

    @Test
    public void viewIntentWithAContentOrFileUriOpensTheViewer() throws Exception {
        AppStart.start(null);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File blue = png(dir, "blue.png", Color.BLUE), red = png(dir, "red.png", Color.RED);
        // blue gets a FileProvider content uri and red a plain file uri. The loop checks that each
        // opens a one-page viewer showing its own colour.
        Uri content = FileProvider.getUriForFile(org.robolectric.RuntimeEnvironment.getApplication(), "com.dorrelor.explorer.provider", blue);
        for (Uri uri : new Uri[]{content, Uri.fromFile(red)}) {
            Activity viewer = viewer(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)).get();
            ViewPager pager = viewer.findViewById(R.id.image_viewer_view_pager);
            assertEquals(1, pager.getAdapter().getCount());
            assertEquals(uri == content ? Color.BLUE : Color.RED, color(shown(pager)));
        }
    }
}
