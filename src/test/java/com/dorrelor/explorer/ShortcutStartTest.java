/*
 * Stores a folder under the "last" key of the app's state storage, then cold-starts with a
 * "shortcut" extra of "history". It checks that the explorer page at index 1 opens in that stored
 * folder.
 */
package com.dorrelor.explorer;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.storages.StateStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Alone in its JVM: the shortcut is a cold start, before anything opened the app's state storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShortcutStartTest extends StartedApp {

    @Test
    public void theHistoryShortcutStartsInTheLastFolder() throws Exception {
        String path = new File("src").getAbsolutePath();
        // Written before the start so the activity reads it on its first access.
        new StateStorage(RuntimeEnvironment.getApplication()).put("last", path);
        Bundle extras = new Bundle();
        extras.putString("shortcut", "history");
        startWith(extras);
        assertEquals(path, ((ExplorerFragment) page(1)).getPath());
    }
}
