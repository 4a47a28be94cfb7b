/*
 * Lists a folder, or the contents of an archive, into a ListLoader list and keeps items that are
 * already there and still valid. Each pass looks up an item for every child, reuses it or builds
 * and loads a new one, inserts or replaces it in the destination, and finally keeps only the items
 * seen in this pass. canLoadFile and getAction decide whether a target is browsed as a folder or
 * handed to an archive extraction action. Paths are turned into FileItem objects through
 * getAccessibleFile. After a list loaded by this instance finishes, it is persisted through
 * FileHolder only when its key is the root path of a storage volume. Parcelling writes nothing and
 * recreates a fresh loader.
 */
package com.dorrelor.explorer.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.ArchiveFileItem;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.file.actions.ExtractArchiveAction;
import com.dorrelor.explorer.holder.ArchiveHolder;
import com.dorrelor.explorer.holder.FileHolder;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.interfaces.Executable;
import com.dorrelor.explorer.storages.FolderStorage;
import com.dorrelor.explorer.tools.ArchiveFile;
import com.dorrelor.explorer.tools.FileTools;
import com.zenvitec.loader.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExplorerFileLoader extends FileLoader implements Parcelable {

    /**
     * Both constructors share the holder map returned by FileHolder.FileHolderMap.get().
     */
    public ExplorerFileLoader() {
        super(FileHolder.FileHolderMap.get());
    }

    public ExplorerFileLoader(Context context) {
        super(FileHolder.FileHolderMap.get(), context);
    }




    @Override
    public void applyTo(Object object) {
        super.applyTo(object);
    }

    @Override
    public Object newInstanceFallback() {
        return new ExplorerFileLoader();
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);

        if(context == null)
            return;

        try {
            FolderStorage.init(context);
        }catch (Exception ignored){
        }
    }


    @Override
    protected Executable getAction(File target) {
        try{
            if(ArchiveHolder.isArchive(getContext(), target)){
                return new ExtractArchiveAction(getContext(), false){
                    @Override
                    public File getFile(File path) {
                        try {
                            path = ExplorerFileLoader.getAccessibleFile(path);
                        }catch (Exception ignored){
                        }

                        return path;
                    }
                };
            }
        }catch (Exception ignored){
        }

        return null;
    }

    @Override
    protected File getFile(String path) {
        return getAccessibleFile(path);
    }


    @Override
    protected boolean canLoadFile(File targetFolder) {
        if(targetFolder == null)
            return false;

        try{
            boolean fileItem = !(targetFolder instanceof ArchiveFileItem);
            boolean realFile = fileItem;
            if(fileItem && targetFolder instanceof FilePointer)
                realFile &= ((FilePointer)targetFolder).isRealFile();

            File archiveFile = ArchiveHolder.getArchiveFile(getContext(), targetFolder, false);
            if(realFile && archiveFile != null){
                File parentFile = targetFolder.getParentFile();
                if(parentFile == null)
                    return true;

                return ArchiveHolder.getArchiveFile(getContext(), parentFile) == null;
            }else if(archiveFile != null && FileTools.isInside(archiveFile, targetFolder, false)){
                ArchiveHolder archiveHolder = ArchiveHolder.get();

                ArchiveFile archive = archiveHolder.findArchiveByFile(getContext(), targetFolder, archiveFile, false, false);
                if(archive == null){
                    return true;
                }else if(archive.getData() != null && archive.getData().isDirectory()){
                    return true;
                }
            }
        }catch (Exception ignored){
        }

        return targetFolder.isDirectory();
    }

    @Override
    protected boolean load(ListLoader<String, String, FileItem>.Task task, final int loadMode, String filter, File file, boolean loadInBackground, final ListLoader.ListInterface<FileItem> dest) {
        if(isCancelled() || file == null || dest == null)
            return false;

        // bit 4 allows following links
        boolean allowLinks = (loadMode & 4) != 0;

        try {
            ArchiveFile archive = null;
            try {
                ArchiveHolder archiveHolder = ArchiveHolder.get();
                // Lookup failures are logged and the target is then treated as a plain folder.
                archive = archiveHolder.findArchiveByFile(getContext(), file, allowLinks, true);
            }catch (Exception e){
                e.printStackTrace();
            }

            if(archive != null){
                if(!archive.isLoaded()){
                    // Toast must be shown from a thread with a Looper, so the error message is
                    // posted to the main thread because this method may run in the background.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(getContext(), getContext().getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();
                            }catch (Exception ignored){
                            }
                        }
                    });

                    return false;
                }

                ArchiveFileItem root = new ArchiveFileItem(archive);

                // The path is updated to the archive root only when it is readable.
                if(root.canRead())
                    setUpdatedPath(root);

                List<ArchiveFile> files = archive.listFiles();

                List<ArchiveFileItem> checkedFiles = new ArrayList<>();

                for(int i = 0; i < files.size(); i++){
                    ArchiveFile archiveFile = files.get(i);

                    File f = null;
                    try{
                        f = new File(archiveFile.getAbsolutePath());
                    }catch (Exception ignored){
                    }

                    if(!loadInBackground)
                        setProgress(i, files.size() - 1);

                    // The destination is searched by File; -1 means the entry isn't listed yet.
                    int index = -1;
                    if(f != null)
                        index = dest.indexOf(f);

                    boolean replace = index < 0 || index >= dest.size();

                    FileItem preloaded = null;
                    if(!replace) {
                        preloaded = dest.get(index);

                        boolean valid;
                        try {
                            valid = preloaded != null && preloaded.isValid();
                        }catch (Exception e){
                            valid = false;
                        }

                        // Only a valid ArchiveFileItem is reused; anything else at that index is
                        // rebuilt so archive entries never show as plain file items.
                        if(!valid || !(preloaded instanceof ArchiveFileItem)){
                            replace = true;
                            preloaded = null;
                        }
                    }

                    ArchiveFileItem archiveFileItem = null;
                    if(replace)
                        archiveFileItem = new ArchiveFileItem(archiveFile);
                    else
                        archiveFileItem = (ArchiveFileItem) preloaded;


                    checkedFiles.add(archiveFileItem);

                    // Only new items are loaded and described; reused ones keep their existing
                    // state.
                    if(replace){
                        archiveFileItem.load(getContext());
                        loadDescription(archiveFileItem, false);
                    }

                    if(isCancelled())
                        return false;

                    // -1 inserts in sorted order, an index in range replaces in place, and any
                    // other value inserts only if the item isn't already present.
                    if(index == -1){
                        dest.addSorted(archiveFileItem, true);
                    }else if(index >= 0 && index < dest.size()){
                        dest.set(index, archiveFileItem);
                    }else if(!dest.contains(archiveFileItem)){
                        dest.addSorted(archiveFileItem, true);
                    }

                    publishUpdate();
                }

                // Drops items not seen in this pass, such as deleted entries. A cancelled pass
                // returns earlier, so a partial listing never trims the list.
                if(!isCancelled())
                    dest.retainAll(checkedFiles);

            }else{
                if(file == null || !file.isDirectory())
                    return false;

                File[] files = file.listFiles();

                List<FileItem> checkedFiles = new ArrayList<>();

                for(int i = 0; i < files.length; i++){
                    File f = files[i];
                    // Children that vanished between listing and this check are skipped.
                    if(f == null || !f.exists())
                        continue;

                    if(!loadInBackground)
                        setProgress(i, files.length - 1);

                    int index = dest.indexOf(f);

                    boolean replace = index < 0 || index >= dest.size();

                    FileItem preloaded = null;
                    if(!replace){
                        preloaded = dest.get(index);

                        boolean valid;
                        try {
                            valid = preloaded != null && preloaded.isValid();
                        }catch (Exception e){
                            valid = false;
                        }

                        if(!valid){
                            replace = true;
                            preloaded = null;
                        }
                    }

                    FileItem fileItem = null;
                    if(replace) {
                        // A child that is already a FileItem is used directly instead of being
                        // wrapped again.
                        if (f instanceof FileItem)
                            fileItem = (FileItem) f;
                        else
                            fileItem = new FileItem(f);
                    }else{
                        fileItem = preloaded;
                    }

                    checkedFiles.add(fileItem);

                    if(replace){
                        fileItem.load(getContext());
                        loadDescription(fileItem, false);
                    }

                    if(isCancelled())
                        return false;

                    if(index == -1){
                        dest.addSorted(fileItem, true);
                    }else if(index >= 0 && index < dest.size()){
                        dest.set(index, fileItem);
                    }else if(!dest.contains(fileItem)){
                        dest.addSorted(fileItem, true);
                    }

                    publishUpdate();
                }

                // As in the archive branch, stale items are removed only after every child was
                // handled.
                if(!isCancelled())
                    dest.retainAll(checkedFiles);
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        // Reached only when the pass ended without an exception.
        return true;
    }

    @Override
    protected void onListLoaded(boolean self, int priority, int mode, String tag, String key, List<FileItem> items) {
        // Only lists loaded by this loader are saved, and never when FLAG_DO_NOT_SAVE is set.
        if(self && !has(mode, FLAG_DO_NOT_SAVE)){
            try {
                save(key);
            }catch (Exception ignored){
            }
        }

        super.onListLoaded(self, priority, mode, tag, key, items);
    }

    /**
     * Saves only when the key names an existing file that is itself the root of a storage volume,
     * compared case-insensitively. Any other key, or any failure, saves nothing.
     */
    private void save(String key){
        try{
            File file = new File(key);
            if(!file.exists())
                return;

            StorageHolder storageHolder = StorageHolder.get();
            StorageHolder.Volume volume = storageHolder.getVolumeByFile(file, 8196);
            if(volume == null)
                return;

            File volumeFile = volume.getVolume();
            if(volumeFile == null || !volumeFile.getPath().equalsIgnoreCase(key))
                return;

            FileHolder.save(key);
        }catch (Exception ignored){
        }
    }



    //Parcelable
    @Override
    public int describeContents() {
        // No state is parcelled; CREATOR always returns a new default instance, so context and
        // settings must be set again after unparcelling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<ExplorerFileLoader> CREATOR = new ClassLoaderCreator<ExplorerFileLoader>() {
        @Override
        public ExplorerFileLoader createFromParcel(Parcel source, ClassLoader loader) {
            return new ExplorerFileLoader();
        }

        @Override
        public ExplorerFileLoader[] newArray(int size) {
            return new ExplorerFileLoader[size];
        }

        @Override
        public ExplorerFileLoader createFromParcel(Parcel source) {
            // The one-argument form delegates to the loader-aware form using the creator's own
            // class loader.
            return createFromParcel(source, getClass() != null ? getClass().getClassLoader() : null);
        }
    };


    public static File getAccessibleFile(String path){
        // The string is resolved with FileTools.getFile before being wrapped.
        return getAccessibleFile(FileTools.getFile(path));
    }

    /**
     * Null gives null, and a FileItem is returned unchanged. Any other File becomes a FileItem
     * built from its absolute path, or from its raw path when the absolute path is empty.
     */
    public static File getAccessibleFile(File file){
        if(file == null)
            return null;

        String path = file.getAbsolutePath();
        if(path == null || path.length() <= 0)
            path = file.getPath();

        if(!(file instanceof FileItem))
            return new FileItem(path);

        return file;
    }

}
