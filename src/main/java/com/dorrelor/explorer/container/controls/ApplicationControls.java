/*
 * Explorer controls for a view that lists applications by category, where each category stands for
 * a folder file obtained from ApplicationType. The title and home text of a folder come from its
 * ApplicationType; when the folder maps to no type, or no context is available, the parent's
 * behaviour is used. Tapping the home control opens a drop-down with one entry per
 * ApplicationType, and choosing an entry moves the explorer to that type's file. The Parcelable
 * part saves no fields, so an instance restored from a parcel starts in its default state.
 */
package com.dorrelor.explorer.container.controls;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.ExplorerControls;
import com.dorrelor.explorer.dialogs.MaterialPopup;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.loader.library.types.ApplicationType;
import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class ApplicationControls extends ExplorerControls implements Parcelable {

    public ApplicationControls() {
        super();
    }

    @Override
    public void applyTo(Object target) {
        super.applyTo(target);
    }

    @Override
    public Object newInstanceFallback() {
        return new ApplicationControls();
    }

    /**
     * Shows the type's localised title for application folders; other folders fall back to the
     * parent's title.
     */
    @Override
    public String loadTitle(File file) {
        ApplicationType type = ApplicationType.getTypeFromFile(file);

        if (type == null)
            return super.loadTitle(file);

        if (getContext() == null)
            return super.loadTitle(file);

        return type.getTitle(getContext());
    }

    @Override
    public String loadHomeText(File file) {
        ApplicationType type = ApplicationType.getTypeFromFile(file);

        if (type == null)
            return super.loadHomeText(file);

        if (getContext() == null)
            return super.loadHomeText(file);

        return type.getText(getContext());
    }

    /**
     * Returns true once the popup has been shown. A missing context, explorer or anchor view, or
     * any exception while building the popup, falls back to the parent's home action.
     */
    @Override
    public boolean onHomeAction(View invoker, Runnable onClose) {
        if (getContext() == null || getExplorer() == null || invoker == null) {
            return super.onHomeAction(invoker, onClose);
        }

        try {
            ArrayList<SimpleMenuItem> items = new ArrayList<>();

            ApplicationType[] types = ApplicationType.values();
            // Each entry's click handler captures its own loop value of type, so every entry opens
            // the folder for its own category.
            for (ApplicationType type : types) {
                if (type == null)
                    continue;

                SimpleMenuItem item = new SimpleMenuItem(type.getTitle(getContext()), R.mipmap.ic_viewer_app);

                item.setOnClickListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onSelectApplicationType(type);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                items.add(item);
            }

            MaterialPopup popup = new MaterialPopup(invoker, items);

            popup.setImageColorFilterEnabled(false);
            popup.setImageMargins(0);
            // Image size is given in dp and converted to pixels for the current screen density, so
            // icons keep the same physical size.
            popup.setLayoutImageSize(Tools.dpToPx(45));

            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            popup.reload();

            popup.showAsDropDown();

        } catch (Exception e) {
            return super.onHomeAction(invoker, onClose);
        }

        return true;
    }

    /**
     * Looks up the folder for the chosen type and sets it as the explorer's path. A null type, a
     * missing file, a missing explorer or a failure inside setPath all end quietly without
     * navigating.
     */
    public void onSelectApplicationType(ApplicationType type) {
        if (type == null)
            return;

        File file = ApplicationType.getFileFromType(type);

        if (file == null)
            return;

        try {
            ExplorerFragment explorer = getExplorer();
            if (explorer == null)
                return;

            explorer.setPath(file.getPath());
        } catch (Exception ignored) {

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Rebuilds an instance without reading anything from the parcel, which matches writeToParcel
     * writing nothing.
     */
    public static final Parcelable.Creator<ApplicationControls> CREATOR = new Parcelable.ClassLoaderCreator<ApplicationControls>() {

        @Override
        public ApplicationControls createFromParcel(Parcel source) {
            return createFromParcel(source, getClass() == null ? null : getClass().getClassLoader());
        }

        @Override
        public ApplicationControls createFromParcel(Parcel source, ClassLoader loader) {
            return new ApplicationControls();
        }

        @Override
        public ApplicationControls[] newArray(int size) {
            return new ApplicationControls[size];
        }
    };
}
