package com.dorrelor.explorer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.holder.StorageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Alone in its JVM: the volume it mounts stays known to the rest of this process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaReceiverTest extends StartedApp {

    @Test
    public void mountedAndRemovedVolumesReachTheStorages() throws Exception {
        start(null);
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
        card.mkdirs();
        RecyclerView storages = page(0).getView().findViewById(R.id.navigation_fragment_storages_list);
        assertEquals(2, storages.getChildCount());
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        until(() -> storages.getChildCount() == 3);
        // An unmounted volume can't be read, so it leaves the list until it is mounted again.
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        until(() -> storages.getChildCount() == 2);
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        until(() -> storages.getChildCount() == 3);
        broadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        until(() -> storages.getChildCount() == 2);

        // Without the activity the receiver still refreshes the storages, with its own context.
        controller.pause().stop().destroy();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        until(() -> card.getPath().equals(StorageHolder.get().getVolumeByPath(card.getPath(), 0).getPath()));
    }
}
