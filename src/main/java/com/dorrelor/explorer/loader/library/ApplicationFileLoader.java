/*
 * Lists installed apps as file items. The path chooses an ApplicationType, or the default type is
 * used when the path matches none. Each installed package that passes the type's filter becomes an
 * item for its public source file. The load merges with the current list: items already present
 * are reused, new ones are loaded and inserted sorted, and items whose packages are gone are
 * dropped. defaultType also gives the start path, and it carries to other instances through
 * applyTo and the parcel.
 */
package com.dorrelor.explorer.loader.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrelor.explorer.container.fileitems.ApplicationFileItem;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.holder.FileHolder;
import com.dorrelor.explorer.loader.FileLoader;
import com.dorrelor.explorer.loader.library.types.ApplicationType;
import com.dorrelor.explorer.storages.FolderStorage;
import com.dorrelor.explorer.tools.FileTools;
import com.zenvitec.loader.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApplicationFileLoader extends FileLoader implements Parcelable {

    /**
     * The field initializer runs after super() and before each constructor body, so this
     * constructor keeps UserApplication, while the others overwrite it with the type passed in,
     * which may be null.
     */
    public ApplicationFileLoader() {
        super(FileHolder.FileHolderMap.get());
    }

    public ApplicationFileLoader(ApplicationType defaultType) {
        super(FileHolder.FileHolderMap.get());
        this.defaultType = defaultType;
    }

    public ApplicationFileLoader(Context context, ApplicationType defaultType) {
        super(FileHolder.FileHolderMap.get(), context);
        this.defaultType = defaultType;
    }

    /**
     * Used by getDefaultPath and by load when the path maps to no type. If it is null and the path
     * matches no type, load fails.
     */
    private ApplicationType defaultType = ApplicationType.UserApplication;

    /**
     * The base state is copied first, then defaultType, but only when the target is also an
     * ApplicationFileLoader.
     */
    public void applyTo(Object loader) {
        super.applyTo(loader);
        if(!(loader instanceof ApplicationFileLoader))
            return;
        final ApplicationFileLoader holder = (ApplicationFileLoader) loader;
        holder.defaultType = defaultType;
    }

    @Override
    public Object newInstanceFallback() {
        return new ApplicationFileLoader();
    }

    @Override
    public void setContext(Context context) {
        // FolderStorage is initialised with every non-null context. Any failure there is
        // swallowed, so the context is still set.
        super.setContext(context);

        if(context != null)
            try {
                FolderStorage.init(context);
            }catch (Exception e) {}
    }

    @Override
    protected File getFile(String path) {
        // Each path is wrapped as a FileItem through getAccessibleFile, never returned as a plain
        // File.
        return getAccessibleFile(path);
    }

    @Override
    protected boolean canLoadFile(File file) {
        // Accepts a file only when ApplicationType recognises it. Any exception while resolving
        // the type counts as not loadable.
        if(file == null)
            return false;
        else try {
            ApplicationType type = ApplicationType.getTypeFromFile(file);
            if(type != null)
                return true;
        }catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    public File getDefaultPath() {
        return ApplicationType.getFileFromType(defaultType);
    }

    /**
     * Walks up the parents until one maps to a type, for example a file inside a type folder
     * returns that folder. If none maps, or resolving throws, the base result is used for the file
     * the walk stopped on, which may be null.
     */
    @Override
    public File getPathStart(File file) {
        try {
            while(file != null && file.getPath().length() > 0) {
                ApplicationType type = ApplicationType.getTypeFromFile(file);
                if(type != null)
                    return file;
                else
                    file = file.getParentFile();
            }
        } catch (Exception e) {
            return super.getPathStart(file);
        }
        return super.getPathStart(file);
    }

    @Override
    protected boolean load(ListLoader<String, String, FileItem>.Task task, int flags, String tag, File path, boolean heavy, ListLoader.ListInterface<FileItem> items) {
        if(!isCancelled() && path != null && items != null) {
            // A path that maps to its own type wins over defaultType.
            ApplicationType type = ApplicationType.getTypeFromFile(path);
            if(type == null && defaultType != null)
                type = defaultType;
            if(type == null)
                return false;

            PackageManager manager = getContext().getPackageManager();
            if(manager == null)
                return false;

            // Phase one collects the packages the type's filter accepts. If the filter throws, add
            // stays true, so the package is kept.
            List<PackageInfo> unfiltered = new ArrayList<>();
            try {
                List<PackageInfo> list = manager.getInstalledPackages(0);
                boolean add;
                for(PackageInfo pack : list) {
                    if(pack == null)
                        continue;

                    add = true;
                    try {
                        add = type.filter(getContext(), pack);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(add)
                        unfiltered.add(pack);
                }
            }catch (Exception e) {
                // the package list could not be read, so the load fails
                return false;
            }

            // Phase two turns each collected package into an item. Packages without
            // ApplicationInfo, or without an existing, non-directory source file, are skipped.
            try {
                List<File> keep = new ArrayList<>();

                for (int i = 0; i < unfiltered.size(); i++) {
                    final PackageInfo pack = unfiltered.get(i);
                    if(pack == null)
                        continue;
                    final ApplicationInfo info = pack.applicationInfo;

                    if (info == null)
                        continue;

                    final String sourcePath = info.publicSourceDir;
                    if (sourcePath == null || sourcePath.length() <= 0)
                        continue;

                    final File appFile = new File(sourcePath);
                    if (!appFile.exists())
                        continue;

                    if (appFile.isDirectory())
                        continue;

                    // The scale is size minus one, so the last index reports as complete. For a
                    // single package both values are 0.
                    if (!heavy)
                        this.setProgress(i, unfiltered.size() - 1);

                    /** getting item into list **/
                    FileItem item;
                    // An existing item is matched by comparing its File with the package's source
                    // file.
                    int indexOfItem = items.indexOf(appFile);
                    if (indexOfItem >= 0 && indexOfItem < items.size())
                        item = items.get(indexOfItem);
                    else {
                        if(appFile instanceof FileItem)
                            item = (FileItem) appFile;
                        else
                            item = new ApplicationFileItem(pack);
                    }
                    keep.add(item);

                    /** loading complete file item data **/
                    if(item != null) {
                        // Every ApplicationFileItem, whether reused or new, is loaded again with
                        // the context. The full load and description below run only for items not
                        // already in the list.
                        if(item instanceof ApplicationFileItem)
                            try {
                                ((ApplicationFileItem)item).load(getContext());
                            }catch (Exception e) {}
                    }

                    /** loading file item data **/
                    if (indexOfItem < 0 || indexOfItem >= items.size()) {
                        item.load(getContext());
                        this.loadDescription(item, false);
                    }

                    // A cancel returns false and leaves the list partly updated, with no
                    // retainAll.
                    if (this.isCancelled())
                        return false;

                    /** adding item to list **/
                    if (indexOfItem == -1) { // not in the list yet
                        items.addSorted(item, true);
                    }
                    else if (indexOfItem >= 0 && indexOfItem < items.size()) // is already in the list
                        items.set(indexOfItem, item);
                    else { // index out of range
                        if (!items.contains(item))
                            items.addSorted(item, true);
                    }

                    this.publishUpdate();
                }

                // Removes items whose packages were not seen in this pass, for example uninstalled
                // apps. This is skipped when the load was cancelled.
                if (!this.isCancelled())
                    items.retainAll(keep);
            }catch (Exception e) {
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onListLoaded(boolean first, int flags, int size, String tag, String realPath, List<FileItem> list) {
        super.onListLoaded(first, flags, size, tag, realPath, list);
    }


    public static File getAccessibleFile(String path) {
        return getAccessibleFile(FileTools.getFile(path));
    }

    public static File getAccessibleFile(File file) {
        if(file == null)
            return null;
        else {
            // The absolute path is preferred, and the raw path is used when it comes back empty.
            // Files that are already FileItems are returned as they are.
            String path = file.getAbsolutePath();
            if(path == null || path.length() <= 0)
                path = file.getPath();

            if(!(file instanceof FileItem))
                file = new FileItem(path);

            return file;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id of defaultType is written, so nothing else survives a parcel round trip.
        if(dest == null)
            return;
        try {
            // A null id is written when defaultType is null. The parcel constructor then falls back
            // to AllApplication, as it does for an unknown id.
            dest.writeString(defaultType != null ? defaultType.getId() : null);
        }catch (Exception e) {}
    }

    /**
     * Starts at AllApplication, not UserApplication, and keeps it when the id is missing, unknown
     * or unreadable.
     */
    private ApplicationFileLoader(Parcel in, ClassLoader loader) {
        super(FileHolder.FileHolderMap.get());
        defaultType = ApplicationType.AllApplication;
        try {
            if(in != null) {
                String id = in.readString();
                if(id != null) {
                    ApplicationType type = ApplicationType.getById(id);
                    if(type != null)
                        defaultType = type;
                }
            }
        }catch (Exception e) {}
    }

    public static final Creator<ApplicationFileLoader> CREATOR = new ClassLoaderCreator<ApplicationFileLoader>() {
        @Override
        public ApplicationFileLoader createFromParcel(Parcel in, ClassLoader loader) {
            return new ApplicationFileLoader(in, loader);
        }

        @Override
        public ApplicationFileLoader createFromParcel(Parcel in) {
            // getClass() here is the creator's own anonymous class, so its class loader is the one
            // passed on.
            return createFromParcel(in, getClass() == null ? null : getClass().getClassLoader());
        }

        @Override
        public ApplicationFileLoader[] newArray(int size) {
            return new ApplicationFileLoader[size];
        }
    };
}
