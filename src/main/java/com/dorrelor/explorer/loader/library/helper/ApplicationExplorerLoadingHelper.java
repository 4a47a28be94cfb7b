/*
 * Builds the explorer page for the application library: settings carrying the icon, a transparent
 * icon color and the localized header, application controls, and a loader limited to user
 * applications, all attached to a new ExplorerFragment.
 */
package com.dorrelor.explorer.loader.library.helper;

import android.content.Context;
import android.graphics.Color;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.controls.ApplicationControls;
import com.dorrelor.explorer.container.settings.ApplicationPageSettings;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.loader.library.ApplicationFileLoader;
import com.dorrelor.explorer.loader.library.types.ApplicationType;

public class ApplicationExplorerLoadingHelper {
    /**
     * A null context yields null before any resource is read.
     */
    public static ExplorerFragment createApplicationExplorer(Context context){
        if(context == null) return null;
        String title = context.getString(R.string.library_applications);

        ApplicationPageSettings settings = new ApplicationPageSettings();
        settings.setImageId(R.mipmap.ic_viewer_app);
        settings.setImageColor(Color.TRANSPARENT);
        settings.setHeader(title);

        ExplorerFragment fragment = new ExplorerFragment();
        fragment.setSettings(settings);
        fragment.setControls(new ApplicationControls());
        // The loader gets UserApplication, so the page lists only apps flagged neither system nor
        // updated-system, even though the header uses the general applications title.
        fragment.setLoader(new ApplicationFileLoader(context, ApplicationType.UserApplication));

        return fragment;
    }
}
