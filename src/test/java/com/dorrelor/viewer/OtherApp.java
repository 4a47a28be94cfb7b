package com.dorrelor.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.dorrelor.AppStart;
import com.dorrelor.Host;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Another app starting the explorer's activities by intent, after the explorer's first start allowed storage. */
class OtherApp {
    final Activity explorer;
    final Host host;
    final File root;

    OtherApp() throws Exception {
        explorer = AppStart.start(null).get();
        host = new Host(explorer);
        root = Environment.getExternalStorageDirectory();
    }

    File write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Resolves the intent as the system does (the manifest's filters), starts the activity found and waits for its dialog. */
    Activity launch(Intent intent) throws Exception {
        ResolveInfo found = explorer.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        Dialog before = ShadowDialog.getLatestDialog();
        Activity activity = Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        host.dialog(before);
        return activity;
    }
}
