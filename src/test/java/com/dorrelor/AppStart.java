package com.dorrelor;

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
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dorrelor.explorer.ExplorerActivity;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start with Robolectric as its host: `mvn -q test -Dtest=AppStart [-Dpath=DIR]`.
 * Robolectric creates the Application named by the manifest; this starts the MAIN/LAUNCHER activity
 * from the package's launch intent, answers the permission requests as a user tapping "Allow",
 * runs the main looper until the splash gives way to the app view and saves the window to
 * target/screens/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = start(System.getProperty("path")).get();
        System.out.println("AppStart: " + save(activity, "app-start").getPath());
    }

    /** Starts the launcher activity, with the `path` extra when path is not null, up to the app view. */
    public static ActivityController<? extends Activity> start(String path) throws Exception {
        // The device's primary shared storage, as the system mounts it for the user.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("emulated/0").toPath());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (path != null)
            intent.putExtra("path", path);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        long end = System.currentTimeMillis() + 30000;
        while (!ExplorerActivity.isShowingAppView() && System.currentTimeMillis() < end) {
            allow(activity);
            idle(100);
        }
        idle(1000);
        return controller;
    }

    /** Runs the main looper for ms of its clock, giving the app's worker threads time as well. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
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
        if (!Environment.isExternalStorageManager() && dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing())
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth(), height = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
