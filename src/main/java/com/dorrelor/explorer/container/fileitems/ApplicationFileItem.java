/*
 * A file item for an installed application package, whose path is the package's public source
 * file. On load it reads a readable name from the application label and a version string from the
 * package info, using fallbacks when these are missing. The name and version then shape the
 * displayed file name and the target file name used when the package is saved elsewhere, such as
 * "Name 1.2.apk". The file is reported as a readable, non-writable, non-directory file.
 */
package com.dorrelor.explorer.container.fileitems;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.utility.files.AdvancedFile;

import java.io.File;

public class ApplicationFileItem extends FileItem {

    private PackageInfo packageInfo;
    private ApplicationInfo applicationInfo;
    private String versionName, name;

    private boolean loaded = false;

    public ApplicationFileItem(ApplicationFileItem template, boolean deep) {
        super(template, deep);
        if (template == null || !(template instanceof ApplicationFileItem))
            return;

        this.packageInfo = template.packageInfo;
        this.applicationInfo = template.applicationInfo;
        this.loaded = template.loaded;

        this.name = template.name;
        this.versionName = template.versionName;
    }

    /**
     * A null PackageInfo, or one without applicationInfo, gives a null path and null package
     * fields instead of throwing.
     */
    public ApplicationFileItem(PackageInfo packageInfo) {
        super(packageInfo == null || packageInfo.applicationInfo == null ? null : packageInfo.applicationInfo.publicSourceDir);
        this.packageInfo = packageInfo;
        this.applicationInfo = packageInfo == null ? null : packageInfo.applicationInfo;
    }

    @Override
    public FileItem copy(boolean deep) {
        // First tries to build the copy by reflection through a constructor taking this class and
        // a boolean, so a subclass can supply its own copy. If that gives nothing of this type, it
        // falls back to the copy constructor.
        AdvancedFile copy = createWith(new Class[] { getClass(), boolean.class }, new Object[] { this, deep });
        if (copy != null && copy instanceof ApplicationFileItem)
            return (FileItem) copy;

        return new ApplicationFileItem(this, deep);
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return super.isHidden();
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public long lastModified() {
        return super.lastModified();
    }

    @Override
    public boolean exists() {
        return super.exists();
    }

    @Override
    public boolean canRead() {
        return super.canRead();
    }

    @Override
    public boolean canExecute() {
        return super.canExecute();
    }

    /**
     * The loaded name, once present, takes the place of the file-based display name.
     */
    @Override
    public String getDisplayName() {
        if (name != null && name.length() > 0)
            return name;

        return super.getDisplayName();
    }

    /**
     * Joins the trimmed name, an optional version and the extension, adding a leading dot when it
     * is missing. Example: name "Maps", version "2.1" and extension "apk" give "Maps 2.1.apk". An
     * empty name or extension, or any error, falls back to the parent's name.
     */
    @Override
    public String getCustomName() {
        try {
            String name = getDisplayName();
            String versionName = this.versionName;
            String ext = getFullExtension();

            if (name != null && (name=name.trim()).length() > 0)
            if (ext != null && (ext=ext.trim()).length() > 0) {
                if (!ext.startsWith("."))
                    ext = "." + ext;

                if (versionName != null)
                    versionName = versionName.trim();
                else
                    versionName = "";

                return name + (versionName.length() > 0 ? (" " + versionName) : ("")) + ext;
            }

        } catch (Throwable ignore) { ignore.printStackTrace(); }
        return super.getCustomName();
    }

    /**
     * Renames the target within its own parent folder to "name version.ext". It applies only when
     * the extension already starts with a dot; otherwise, and on any error, the parent's result is
     * used.
     */
    @Override
    public File modifyTarget(FilePointer target) {
        if (target != null)
        try {
            File parent;
            if ((parent=target.getParentFile()) != null) {
                String name = getDisplayName();
                String versionName = this.versionName;
                String ext = getFullExtension();

                if (name != null && name.length() > 0)
                if (ext != null && ext.length() > 0 && ext.startsWith(".")) {
                    String fileName = name + (versionName != null && versionName.length() > 0 ? (" " + versionName) : ("")) + ext;

                    return target.createWith(new File(parent, fileName));
                }
            }

        } catch (Exception ignored) {

        }
        return super.modifyTarget(target);
    }

    /**
     * Runs once: after a successful load, later calls return true without doing the work again. A
     * null context returns the current state, and a missing PackageManager returns without marking
     * the item as loaded, so a later call can try again.
     */
    @Override
    public boolean load(Context context) {
        if (context == null || loaded)
            return loaded;

        try {
            super.load(context);
        } catch (Exception ignored) {

        }

        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return loaded;

        // The flag is set before the name and version are filled in so a repeated call returns
        // early. It is cleared again below if no name could be found.
        loaded = true;

        try {
            if (name == null)
            if (pm != null && applicationInfo != null)
                name = applicationInfo.loadLabel(pm).toString();
        } catch (Exception ignored) {

        }

        // Falls back to the file name without its extension when the label is missing or could not
        // be read.
        try {
            if (name == null)
                name = getNameWithoutExtension();
        } catch (Exception ignored) {

        }

        try {
            if (versionName == null)
            if (packageInfo != null)
                versionName = packageInfo.versionName;
        } catch (Exception ignored) {

        }

        // The default version is set so getCustomName and modifyTarget always have a version
        // string once loading has run.
        try {
            if (versionName == null)
                versionName = "1.0";
        } catch (Exception ignored) {

        }

        // With no name the item counts as not loaded, so the next call to load() runs the lookup
        // again.
        if (name == null)
            loaded = false;

        return loaded;
    }
}
