/*
 * One test registers two packages with Robolectric's package manager, each with an empty apk file
 * in a temporary folder. One is a plain user app and the other is flagged as a system app. The
 * test then opens the Apps library page from the drawer and checks its listing. It switches type
 * through the path bar's popup and checks the listing for each type. It also waits for an app icon
 * thumbnail to load.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.AppStart.until;
import static com.dorrelor.explorer.fragments.Library.*;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics mode gives real bitmap drawing, which the icon thumbnails need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ApplicationLibraryTest {

    /** Installs a package as a device has it: its apk in the app folder, its label and flags. */
    private static void install(ExplorerActivity activity, File apk, String name, String label, int flags) throws Exception {
        apk.getParentFile().mkdirs();
        // The apk only has to exist; sourceDir points at it and its content is never read here.
        apk.createNewFile();
        PackageInfo pack = new PackageInfo();
        pack.packageName = name;
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = name;
        // The label set here is the name the listing shows.
        pack.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM decides whether the package is listed under system apps or user apps, as the
        // assertions below show.
        pack.applicationInfo.flags = flags;
        pack.applicationInfo.sourceDir = pack.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(activity.getPackageManager()).installPackage(pack);
    }

    /** Picks the type in the popup of the page's path bar. */
    private static void type(ExplorerActivity activity, ExplorerFragment page, String type) {
        // Tapping the Apps crumb opens the popup from which a type is picked.
        tapText(laidOut(page.getView().findViewById(R.id.explorer_fragment_path_list)), "Apps");
        // The type list lives in the most recently shown popup window.
        tapText(laidOut(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()), type);
    }

    @Test
    public void installedPackagesAppearUnderTheirTypeWithIcons() throws Exception {
        ExplorerActivity activity = start(null);
        File device = Files.createTempDirectory("device").toFile();
        install(activity, new File(device, "data/app/com.example.notes-1/base.apk"), "com.example.notes", "Notes", 0);
        install(activity, new File(device, "system/app/Phone/Phone.apk"), "com.example.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);

        // The page opens on the user's apps: this app itself and the one installed above.
        ExplorerFragment apps = fromDrawer(activity, "Apps");
        // The expected listing is a space-separated list of the visible labels.
        listing(apps, "Explorer Notes");
        // Icons load in the background, so the check is retried until the Notes thumbnail is
        // there.
        until(() -> thumbnail(apps, "Notes"));
        type(activity, apps, "System apps");
        listing(apps, "Phone");
        type(activity, apps, "All apps");
        // All apps is the union of both types: three labels.
        listing(apps, "Explorer Notes Phone");
    }
}
