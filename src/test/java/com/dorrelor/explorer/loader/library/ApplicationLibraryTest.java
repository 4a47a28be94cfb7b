package com.dorrelor.explorer.loader.library;

import static com.dorrelor.explorer.loader.library.LibraryUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.fragments.ExplorerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ApplicationLibraryTest {

    /** Installs a package as a device has it: its apk in the app folder, its label and flags. */
    private static void install(Activity activity, File apk, String name, String label, int flags) throws Exception {
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        PackageInfo pack = new PackageInfo();
        pack.packageName = name;
        pack.versionName = "2.0";
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = name;
        pack.applicationInfo.nonLocalizedLabel = label;
        pack.applicationInfo.flags = flags;
        pack.applicationInfo.sourceDir = pack.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(activity.getPackageManager()).installPackage(pack);
    }

    private static void chooseType(Activity activity, ExplorerFragment page, String type) throws Exception {
        tap(page.getView().findViewById(R.id.explorer_fragment_path_list), "Apps");
        tap(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), type);
    }

    @Test
    public void installedPackagesAppearUnderTheirType() throws Exception {
        Activity activity = AppStart.start(null).get();
        File device = Files.createTempDirectory("device").toFile();
        install(activity, new File(device, "data/app/com.example.notes-1/base.apk"), "com.example.notes", "Notes", 0);
        install(activity, new File(device, "system/app/Phone/Phone.apk"), "com.example.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);

        // The page opens on the user's apps: this app itself and the one installed above.
        ExplorerFragment apps = open(activity, "Apps");
        showing(apps, "Explorer Notes");
        until(() -> item(apps, "Notes").hasImage(), "no icon");
        chooseType(activity, apps, "System apps");
        showing(apps, "Phone");
        chooseType(activity, apps, "All apps");
        showing(apps, "Explorer Notes Phone");
    }
}
