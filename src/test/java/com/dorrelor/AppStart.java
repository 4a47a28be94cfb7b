package com.dorrelor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The app's start with Robolectric as its host: `mvn -q test -Dtest=AppStart [-Dpath=DIR]`.
 * Robolectric creates the Application named by the manifest; this starts the MAIN/LAUNCHER activity
 * from the package's launch intent, answers the permission requests as a user tapping "Allow",
 * runs the main looper until the splash gives way to the app view and saves the window to
 * target/screens/app-start.png, and each further page (as swiped to) to app-start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = start(System.getProperty("path")).get();
        System.out.println("AppStart: " + save(activity, "app-start").getPath());
        ViewPager pager = activity.findViewById(R.id.explorer_activity_view_pager);
        for (int page = 0, shown = pager.getCurrentItem(); page < pager.getAdapter().getCount(); page++)
            if (page != shown) {
                pager.setCurrentItem(page, true);
                idle(1000);
                System.out.println("AppStart: " + save(activity, "app-start-" + (page + 1)).getPath());
            }
        assertTrue("the splash did not give way to the app view", ExplorerActivity.isShowingAppView());
    }

    /** Starts the launcher activity, with the `path` extra when path is not null, up to the app view. */
    public static ActivityController<? extends Activity> start(String path) throws Exception {
        Bundle extras = new Bundle();
        if (path != null)
            extras.putString("path", path);
        return startWith(extras);
    }

    /** Starts the launcher activity with the given extras, up to the app view. */
    public static ActivityController<? extends Activity> startWith(Bundle extras) throws Exception {
        mountStorage();
        // Library pages: MediaStore queries are answered from the storage's media files.
        Robolectric.buildContentProvider(StorageMediaProvider.class).create(android.provider.MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        for (int ms = 0; ms < 20000 && !ExplorerActivity.isShowingAppView(); ms += 100) {
            allow(controller.get());
            idle(100);
        }
        idle(1000);
        return controller;
    }

    /**
     * The user's primary shared storage, laid out as a device mounts it: STORAGE/emulated/0 holding
     * the public folders and Android/data/PACKAGE. Robolectric's StatFs knows no file system, so
     * it is given this machine's figures.
     */
    private static void mountStorage() {
        if (Environment.getExternalStorageDirectory().getPath().endsWith("emulated/0"))
            return;
        Path primary = ShadowEnvironment.addExternalDir("emulated/0").toPath();
        ShadowEnvironment.setStorageDirectory(primary.getParent().getParent());
        ShadowEnvironment.setExternalStorageDirectory(primary);
        ShadowEnvironment.setExternalStoragePublicDirectory(primary);
        for (File mount : new File[]{new File("/"), primary.toFile()})
            ShadowStatFs.registerStats(mount, (int) (mount.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (mount.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (mount.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /** What a user tapping "Allow" does: on the app's prompt, the runtime request and the all-files screen. */
    private static void allow(Activity activity) {
        Application app = activity.getApplication();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && app.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.intent.getAction())) {
            shadow.getNextStartedActivityForResult();
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!Environment.isExternalStorageManager() && dialog instanceof AlertDialog && dialog.isShowing())
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Runs the main looper for ms of its clock, giving the app's worker threads time as well, and
     * draws the resumed windows as a display does (drawing drives the views' scroll animations).
     */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
                draw(activity);
        }
    }

    /** Runs the app until the condition holds; fails after a minute of real time. */
    public static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); idle(100))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
    }

    /** The first text view in the tree that shows the text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the clickable view around the text (a list's row at most), then runs the app for a second. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        view.performClick();
        idle(1000);
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown in the tree, each followed by "|". */
    public static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File save(Activity activity, String name) throws Exception {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Application drawn;
    private static Bitmap bitmap;
    private static Canvas canvas;

    /** Draws the window into one bitmap, made anew only for another window size or another test's app. */
    private static Bitmap draw(Activity activity) {
        View view = activity.getWindow().getDecorView();
        int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height || drawn != activity.getApplication()) {
            drawn = activity.getApplication();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        bitmap.eraseColor(0);
        view.draw(canvas);
        return bitmap;
    }
}
