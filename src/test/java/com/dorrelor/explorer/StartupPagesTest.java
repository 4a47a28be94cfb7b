/*
 * Saves a list of five startup pages and checks that a single start opens them in the saved order,
 * each built from its page type. Navigation, a folder given as JSON, internal storage, an image
 * library and the root storage become pages 0 to 4. The library page is checked by its title, the
 * others by class or path.
 */
package com.dorrelor.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.fragments.NavigationFragment;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.init.ExplorerPage;
import com.dorrelor.explorer.init.Page;
import com.dorrelor.explorer.storages.ext.StartupPageStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Alone in its JVM: the startup pages it saves are opened by every later start of this process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupPagesTest extends StartedApp {

    @Test
    public void theSavedStartupPagesOpenThroughTheirCreatorsAtTheHomePage() throws Exception {
        String path = new File("src").getAbsolutePath();
        // Stored and waited for before start, since the start reads this list. The folder page's
        // argument is a JSON object whose field_directory holds the path.
        StartupPageStorage.get(RuntimeEnvironment.getApplication()).setValueAndWait(new ArrayList<>(List.of(
                new Page(ExplorerPage.NAVIGATION_PAGE, null, true),
                new Page(ExplorerPage.DIRECTORY_PAGE, "{\"field_directory\":\"" + path + "\"}", true),
                new Page(ExplorerPage.STORAGE_INTERNAL_PAGE, null, true, true),
                new Page(ExplorerPage.MEDIA_IMAGE_PAGE, null, true),
                new Page(ExplorerPage.STORAGE_ROOT_PAGE, null, true))));
        start(null);

        assertEquals(5, pages.getPageCount());
        assertTrue(page(0) instanceof NavigationFragment);
        assertEquals(path, ((ExplorerFragment) page(1)).getPath());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ((ExplorerFragment) page(2)).getPath());
        assertEquals(activity.getString(R.string.library_images), pages.getPageTitle(3).toString());
        // The expected root path comes from StorageHolder itself, so the check compares against
        // what the holder reports for that type.
        assertEquals(StorageHolder.getStorageVolumeByTypeAsPath(1, 0), ((ExplorerFragment) page(4)).getPath());
        // The pager opens on index 2, the internal storage page, which is the only Page built with
        // the extra fourth true argument.
        assertEquals(2, pager.getCurrentItem());
    }
}
