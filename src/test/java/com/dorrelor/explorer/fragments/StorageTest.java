/*
 * Walks between storages and into a zip archive on one explorer page. A type 501 volume gets
 * Secret/plan.txt, and the type 1001 volume gets Docs with pack.zip holding inside.txt and
 * dir/deep.txt. The drawer opens the private volume first, then the breadcrumb's "/" item brings
 * up the storage sheet, through which Root, private and internal storage are chosen in turn. The
 * archive part checks that entries list as a folder, including the dir folder that only
 * dir/deep.txt names, and that back steps out one level at a time.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.sheets.StorageSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static StorageSheetDialog tapHome(ExplorerFragment page) {
        // The breadcrumb list is laid out before tapText searches it for the "/" label.
        tapText(laidOut(page.getView().findViewById(R.id.explorer_fragment_path_list)), "/");
        Fragment sheet = page.getChildFragmentManager().findFragmentByTag("storage");
        // Null when no sheet was created or it is no longer attached, so a caller chaining getView
        // fails right there.
        return sheet instanceof StorageSheetDialog && sheet.isAdded() ? (StorageSheetDialog) sheet : null;
    }

    @Test
    public void opensPrivateStorageSwitchesStorageAndBrowsesArchives() throws Exception {
        ExplorerActivity activity = start(null);
        File secret = folder(storage(501), "Secret", "plan.txt");
        File docs = folder(storage(1001), "Docs");
        // Entries are written empty, since only their names matter for the listing.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(docs, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inside.txt"));
            zip.putNextEntry(new ZipEntry("dir/deep.txt"));
        }

        // The drawer's private storage item opens the type 501 volume after the access check.
        DrawerLayout drawer = activity.findViewById(R.id.explorer_activity_drawer_layout);
        // Opened and closed without animation, so the drawer changes state at once.
        drawer.openDrawer(Gravity.START, false);
        tapText(laidOut(activity.findViewById(R.id.material_drawer_recycler_view)), "Private storage");
        drawer.closeDrawer(Gravity.START, false);
        ExplorerFragment page = explorer(activity);
        showing(page, "Secret");
        assertEquals(storage(501).getPath(), page.getPath());
        tap(page, "Secret");
        showing(page, "plan.txt");
        assertEquals(secret.getPath(), page.getPath());
        back(activity);
        // At the volume's top, onBack still returns true.
        assertTrue(page.onBack());

        // At home, the breadcrumb's home item opens the storage sheet; choosing a storage opens it.
        StorageSheetDialog sheet = tapHome(page);
        tapText(laidOut(sheet.getView()), "Root");
        // Root is "/", recognised by its tmp folder.
        showing(page, "tmp");
        assertEquals("/", page.getPath());
        // Each choice needs a fresh tapHome, which also finds the sheet again.
        tapHome(page).getView().findViewById(R.id.storage_sheet_dialog_private_storage).performClick();
        showing(page, "Secret");
        tapText(laidOut(tapHome(page).getView()), "Internal storage");
        showing(page, "Docs");

        // An archive opens as a folder, and back leaves it again.
        tap(page, "Docs");
        tap(page, "pack.zip");
        showing(page, "inside.txt");
        // dir is listed before inside.txt.
        assertEquals("dir inside.txt", names(page));
        tap(page, "dir");
        showing(page, "deep.txt");
        back(activity);
        showing(page, "inside.txt");
        back(activity);
        showing(page, "pack.zip");
        // Two backs from dir: the first goes to the archive's top, the second out to Docs.
        assertEquals(docs.getPath(), page.getPath());
    }
}
