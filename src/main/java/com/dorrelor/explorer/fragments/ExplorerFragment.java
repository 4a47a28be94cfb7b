package com.dorrelor.explorer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.ExplorerControls;
import com.dorrelor.explorer.container.ExplorerSettings;
import com.dorrelor.explorer.holder.ArchiveHolder;
import com.dorrelor.explorer.interfaces.Describable;
import com.dorrelor.explorer.interfaces.Interactable;
import com.dorrelor.explorer.interfaces.Refreshable;
import com.dorrelor.explorer.interfaces.Updatable;
import com.dorrelor.explorer.loader.FileLoader;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.utility.interfaces.Applicable;
import com.zenvitec.SimpleFragment;
import com.zenvitec.interfaces.OnEvent;

import java.io.File;

/**
 * An explorer page: lists the folder at its path through its loader, with a breadcrumb, display
 * settings, search, selection and file tools.
 */
public class ExplorerFragment extends SimpleFragment implements Applicable, Refreshable, Updatable, Interactable, Describable, OnEvent {

    private ExplorerSettings settings;
    private ExplorerControls controls;
    private FileLoader loader;

    private File path;
    private File home;
    private File startupPath;
    private boolean startupUpdateHome = true;

    public ExplorerFragment() {
        super(R.layout.explorer_fragment);
        overrideActivityDefaults = true;
    }

    @Override
    public void create(View contentView, Bundle savedInstanceState) {
        if (path == null)
            path = startupPath;
    }

    public void setPath(String path) {
        setPath(path, false);
    }

    public void setPath(String path, boolean updateHome) {
        File file = FileTools.getFile(path);
        if (file == null)
            return;
        this.path = file;
        if (updateHome || home == null)
            home = file;
    }

    public void setStartupPath(String path) {
        setStartupPath(path, true);
    }

    public void setStartupPath(String path, boolean updateHome) {
        startupPath = FileTools.getFile(path);
        startupUpdateHome = updateHome;
    }

    public String getPath() {
        return path != null ? path.getAbsolutePath() : null;
    }

    public void setSettings(ExplorerSettings settings) {
        this.settings = settings;
    }

    public void setControls(ExplorerControls controls) {
        this.controls = controls;
        if (controls != null)
            controls.setExplorer(this);
    }

    public void setLoader(FileLoader loader) {
        this.loader = loader;
    }

    public static void dispatchHolders() {
        ArchiveHolder.get().clear();
    }

    @Override
    public void applyTo(Object target) {
        if (!(target instanceof ExplorerFragment))
            return;
        ExplorerFragment f = (ExplorerFragment) target;
        f.path = path;
        f.home = home;
        f.startupPath = startupPath;
        f.startupUpdateHome = startupUpdateHome;
        f.setSettings(Applicable.copy(settings, true));
        f.setControls(Applicable.copy(controls, true));
        f.setLoader(Applicable.copy(loader, true));
    }

    @Override
    public void onRefresh(boolean force) {
    }

    @Override
    public void onCallUpdate() {
    }

    @Override
    public void onInteract(View view) {
    }

    @Override
    public Object getDataType(Context context, int key) {
        return null;
    }

    @Override
    public boolean onBack() {
        return true;
    }
}
