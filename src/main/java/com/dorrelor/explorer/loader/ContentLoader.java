package com.dorrelor.explorer.loader;

import android.content.Context;

import com.dorrelor.explorer.container.files.GlobalFile;
import com.dorrelor.explorer.helper.ColorApplyHelper;
import com.dorrelor.explorer.holder.ArchiveHolder;
import com.dorrelor.explorer.image.AppImageLoader;
import com.dorrelor.explorer.image.FileImageLoader;
import com.dorrelor.explorer.image.MiscImageLoader;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.general.registry.KeyRegistry;
import com.dorrelor.general.storages.GlobalStorage;

/**
 * Sets up the app-wide content: the shared colours and the state behind file access (document
 * file cache, volume permissions, archive types), and releases the image loaders.
 */
public final class ContentLoader {

    private ContentLoader() {}

    public static void load(Context context) {
        setupColors(context);
        GlobalFile.setup(context);
    }

    /**
     * Drops the cached file access state, e.g. after advanced access changed, and builds it anew.
     */
    public static void reload(Context context) {
        ArchiveHolder.clearTypes();
        GlobalFile.setup(context, true);
        ColorManager.init(context);
        ColorApplyHelper.init(context, true);
    }

    /**
     * Cancels the pending image requests of the shared loaders.
     */
    public static void cleanUp() {
        FileImageLoader.dispatchLoader();
        AppImageLoader.dispatchLoader();
        MiscImageLoader.dispatchLoader();
    }

    /**
     * The colour the user picked ("main_color") wins over the theme's colour.
     */
    public static void setupColors(Context context) {
        ColorManager manager = ColorManager.init(context);
        manager.setColor(GlobalStorage.init(context).getColor(KeyRegistry.KEY_MAIN_COLOR, manager.getCurrentColor()));
        ColorApplyHelper.init(context, false);
    }
}
