/*
 * Keeps one shared list of storage roots: the filesystem root, the app's private folder, primary
 * storage and other storage volumes. It answers which root holds a given path, or which root has a
 * given type or name. init creates the single holder and starts fetchVolumes on a background
 * thread, which builds a fresh list from several sources in turn and then swaps it into the shared
 * volumes list. Two AtomicBoolean flags, loading and loaded, are driven through LockUtils: readers
 * wait on loaded before they read the list, and loading stops a second fetch from starting unless
 * forced. Lookups walk a VolumeIterator that filters entries by a Flag bitmask, and the static
 * lookup helpers return null until init has run.
 */
package com.dorrelor.explorer.holder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.storages.PrivateStorage;
import com.dorrelor.explorer.storages.VolumePathStorage;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.utility.helper.StorageHelper;
import com.dorrelor.utility.helper.StorageUtil;
import com.dorrelor.utility.tools.LockUtils;
import com.zenvitec.iterator.FilterIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class holds list of all storage volumes.<br>
 * Volume example:<br>
 *     <i>/storage/emulated/0/folder/</i><br>
 *     If there is "folder" in "0" then it may have private folder there, BUT it's not as valid volume.<br>
 *     Volumes are root folders, "folder" is NOT.<br>
 *     In this case, folder "0" would be the volume ("folder" in it would be just a folder, not valid volume).<br>
 * Volume presents itself as {@link StorageHolder.Volume} object, containing volume ({@link File}) and type ({@link Integer}).
 */
public class StorageHolder implements Iterable<StorageHolder.Volume> {

    /**
     * Timeout passed to every LockUtils.waitForSafely call here, so a reader waiting on a fetch
     * gives up after this bound instead of blocking indefinitely.
     */
    private static final long LOADING_TIMEOUT = 800;

    /**
     * The shared holder that all static helpers and Volume.findVolume use; only init assigns it,
     * under the class lock.
     */
    private static StorageHolder storageHolder = null;
    /**
     * Folder whose children are listed in the last fallback pass of fetchVolumes, when no earlier
     * source found user storage.
     */
    private static final File storageFolder = new File("/storage/");

    /**
     * Live list read by every VolumeIterator, which holds this same reference; fetchVolumes clears
     * and refills it inside a synchronized block on the list itself.
     */
    private final List<Volume> volumes;
    /**
     * Held while a fetch is queued or running; fetchVolumesAsync checks it to refuse a second
     * concurrent fetch.
     */
    private final AtomicBoolean loading;
    /**
     * Held by fetchVolumes only while it swaps new entries into volumes; readers wait on it before
     * reading the list.
     */
    private final AtomicBoolean loaded;

    /**
     * A holder built here starts with an empty list and fetches nothing until fetchVolumes or
     * fetchVolumesAsync is called, and the static helpers ignore it unless it is the one init
     * stored.
     */
    public StorageHolder(){
        volumes = new ArrayList<>();
        loading = new AtomicBoolean(false);
        loaded = new AtomicBoolean(false);
    }

    /**
     * Creates the shared holder once and starts an asynchronous fetch without forcing. Any failure
     * from VolumePathStorage.get is printed and ignored, so creation still goes ahead. With a null
     * context and no holder yet, nothing is created and null is returned.
     */
    public static synchronized StorageHolder init(final Context context){
        if(storageHolder == null && context != null) {
            try {
                VolumePathStorage.get(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            (storageHolder = new StorageHolder()).fetchVolumesAsync(context, false);
        }
        return storageHolder;
    }

    /**
     * Same as the two-argument form with forceIfRunning false, so a refresh requested during a
     * running fetch is dropped.
     */
    public static synchronized StorageHolder refresh(final Context context){
        return refresh(context, false);
    }

    /**
     * On the first call this creates the holder through init; after that it starts another fetch
     * on the existing one. Passing forceIfRunning true starts a new thread even when one is
     * already loading.
     */
    public static synchronized StorageHolder refresh(final Context context, boolean forceIfRunning){
        if(storageHolder == null)
            init(context);
        else
            storageHolder.fetchVolumesAsync(context, forceIfRunning);
        return storageHolder;
    }

    public static synchronized boolean isInitialised(){
        return storageHolder != null;
    }

    public static synchronized StorageHolder get(){
        return storageHolder;
    }

    /**
     * Reads the holder field without the class lock; if no holder exists yet, the iterator gets a
     * null list and reports zero entries.
     */
    public static VolumeIterator getVolumeIterator(int flags){
        return new VolumeIterator(storageHolder, flags);
    }

    //---------------------------------

    public static Volume getStorageVolumeByPath(String path, int flags){
        // The delegating helpers in this group and the ones below all return null until init has
        // created the holder.
        if(storageHolder != null)
            return storageHolder.getVolumeByPath(path, flags);
        return null;
    }

    public static File getStorageVolumeByPathAsFile(String path, int flags){
        Volume volume = getStorageVolumeByPath(path, flags);
        return volume != null ? volume.getVolume() : null;
    }

    public static String getStorageVolumeByPathAsPath(String path, int flags){
        Volume volume = getStorageVolumeByPath(path, flags);
        // The path is the volume root's path as produced by getPathByFile, not the path that was
        // passed in.
        return volume != null ? getPathByFile(volume.getVolume()) : null;
    }

    //---------------------------------

    public static Volume getStorageVolumeByFile(File file, int flags){
        if(storageHolder != null)
            return storageHolder.getVolumeByFile(file, flags);
        return null;
    }

    public static File getStorageVolumeByFileAsFile(File file, int flags){
        Volume volume = getStorageVolumeByFile(file, flags);
        return volume != null ? volume.getVolume() : null;
    }

    public static String getStorageVolumeByFileAsPath(File file, int flags){
        Volume volume = getStorageVolumeByFile(file, flags);
        return volume != null ? getPathByFile(volume.getVolume()) : null;
    }

    //---------------------------------

    public static Volume getStorageVolumeByType(int type){
        if(storageHolder != null)
            return storageHolder.getVolumeByType(type);
        return null;
    }

    public static Volume getStorageVolumeByType(int type, int flags){
        if(storageHolder != null)
            return storageHolder.getVolumeByType(type, flags);
        return null;
    }

    public static File getStorageVolumeByTypeAsFile(int type, int flags){
        Volume volume = getStorageVolumeByType(type, flags);
        return volume != null ? volume.getVolume() : null;
    }

    public static String getStorageVolumeByTypeAsPath(int type, int flags){
        Volume volume = getStorageVolumeByType(type, flags);
        return volume != null ? getPathByFile(volume.getVolume()) : null;
    }

    //---------------------------------

    public static Volume getStorageVolumeByName(String name, int flags){
        if(storageHolder != null)
            return storageHolder.getVolumeByName(name, flags);
        return null;
    }

    public static File getStorageVolumeByNameAsFile(String name, int flags){
        Volume volume = getStorageVolumeByName(name, flags);
        return volume != null ? volume.getVolume() : null;
    }

    public static String getStorageVolumeByNameAsPath(String name, int flags){
        Volume volume = getStorageVolumeByName(name, flags);
        return volume != null ? getPathByFile(volume.getVolume()) : null;
    }

    //---------------------------------

    public static String getPathByFile(File file) {
        // Returns the absolute path of the file, or null for a null file or when reading the path
        // throws.
        if (file == null)
            return null;
        try {
            String volumePath = file != null ? file.getAbsolutePath() : null;
            if(volumePath != null)
                return volumePath;

            volumePath = file != null ? file.getPath() : null;
            if(volumePath != null)
                return volumePath;
        } catch (Exception e) {/*ignore*/ }

        return null;
    }

    //---------------------------------

    /**
     * Is currently loading
     * @return true if currently loading
     */
    public boolean isLoading(){
        return loading.get();
    }

    /**
     * Was loaded successfully
     * @return true if already loaded
     */
    public boolean isLoaded(){
        return loaded.get();
    }

    /**
     * Waits until the volumes are loaded and the fetch loop is not running
     */
    public void waitForLoading(){
        // Waits on loaded first, so any list swap in progress has finished, and then on loading,
        // so the whole fetch has finished; each wait is bounded by LOADING_TIMEOUT.
        waitForLoaded();
        waitForLoadedToBeDone();
    }

    private void waitForLoaded(){
        LockUtils.waitForSafely(loaded, false, LOADING_TIMEOUT);
    }

    private void waitForLoadedToBeDone(){
        LockUtils.waitForSafely(loading, true, LOADING_TIMEOUT);
    }

    /**
     * Counts every entry, with no Flag filtering, after waiting on the loaded flag.
     */
    public int getVolumeCount(){
        waitForLoaded();
        return volumes.size();
    }

    /**
     * Returns volume by given path or null
     * @param path given path
     * @return {@link Volume} if exist or null
     */
    public Volume getVolumeByPath(String path, int flags){
        // The path is turned into a File without checking that it exists, so a path that is not on
        // disk still resolves to the root that would contain it.
        if(path == null)
            return null;

        return getVolumeByFile(new File(path), flags);
    }

    /**
     * Returns volume by given file or null
     * @param file given file
     * @return {@link Volume} if exist or null
     */
    public Volume getVolumeByFile(File file, int flags){
        // Walks every volume that passes the flags and keeps the innermost root containing the
        // file. Because the list starts with "/" and then the private folder, an unfiltered search
        // for "/storage/emulated/0/DCIM" first matches "/"; if "/storage/emulated/0" is listed
        // later, it is inside "/", so it replaces "/" and is returned. Any exception ends the
        // search and returns whatever was selected so far.
        if(file == null)
            return null;

        Volume selected = null;
        try {
            VolumeIterator iterator = getIterator(flags);
            Volume volume;
            File volumeFile;
            while (iterator.hasNext()){
                volume = iterator.next();
                if(volume == null)
                    continue;
                volumeFile = volume.getVolume();
                if(volumeFile == null)
                    continue;

                /*
                 * - Check that given file is inside volume file
                 * - Prefer the innermost volume containing the file
                 */
                if(FileTools.isInside(volumeFile, file, true) && (selected == null || selected.getPath() == null || FileTools.isInside(selected.getVolume(), volumeFile, false)))
                    selected = volume;
            }
        } catch (Exception e) {/*ignore*/ }
        return selected;
    }

    /**
     * Returns volume by given type or null
     * @param type given type
     * @return {@link Volume} if exist or null
     */
    public Volume getVolumeByType(int type){
        return getVolumeByType(type, Flag.NONE);
    }

    /**
     * Returns volume by given type or null
     * @param type given type
     * @return {@link Volume} if exist or null
     */
    public Volume getVolumeByType(int type, int flags){
        // Returns the first match in list order, so when several volumes share a type, the one
        // placed earlier by fetchVolumes wins.
        VolumeIterator iterator = getIterator(flags);
        Volume volume;
        while (iterator.hasNext()){
            volume = iterator.next();
            if (volume != null && (volume.isType(type))) {
                return volume;
            }
        }
        return null;
    }

    /**
     * Returns volume by given name or null
     * @param name given name
     * @return {@link Volume} if exist or null
     */
    public Volume getVolumeByName(String name, int flags){
        VolumeIterator iterator = getIterator(flags);
        Volume volume;
        while (iterator.hasNext()){
            volume = iterator.next();
            // Matching ignores case and compares against Volume.getName, so a root such as "/"
            // with an empty file name is matched by its path instead.
            if (volume != null && (volume.isName(name))) {
                return volume;
            }
        }
        return null;
    }

    /**
     * Stops at the second volume of the type that passes the flags. For example, two volumes of
     * EXTERNAL_STORAGE type give true on the second hit, and one alone gives false.
     */
    public boolean multipleVolumesOfType(int type, int flags){
        VolumeIterator iterator = getIterator(flags);
        Volume volume;
        boolean already = false;
        while (iterator.hasNext()){
            volume = iterator.next();
            if (volume != null && (volume.isType(type))) {
                if(already)
                    return true;
                already = true;
            }
        }
        return false;
    }

    /**
     * The helpers from here to getExternalStorage use Flag.NONE, so no volume is filtered out and
     * each returns the first entry of its type.
     */
    public Volume getRootStorage(){
        return getVolumeByType(Volume.ROOT_STORAGE, Flag.NONE);
    }

    public Volume getPrivateStorage(){
        return getVolumeByType(Volume.PRIVATE_STORAGE, Flag.NONE);
    }

    public Volume getInternalStorage(){
        return getVolumeByType(Volume.INTERNAL_STORAGE, Flag.NONE);
    }

    public Volume getExternalStorage(){
        return getVolumeByType(Volume.EXTERNAL_STORAGE, Flag.NONE);
    }

    //---------------------------------

    public boolean fetchVolumesAsync(final Context context, boolean forceIfRunning){
        // Returns false without starting a thread when a fetch already holds loading and forcing
        // is off; on success it returns true as soon as the thread is started, before any volumes
        // are read.
        try {
            if(!forceIfRunning && LockUtils.isLocked(loading, true))
                return false;

            // Loading is taken on the calling thread before the worker starts, so a second call
            // that arrives straight afterwards already sees it held.
            LockUtils.lock(loading, true);
            final StorageHolder self = this;
            (new Thread(() -> {
                try {
                    LockUtils.lock(loading, true);
                    self.fetchVolumes(context);
                } catch (Throwable e) {
                    try {
                        e.printStackTrace();
                    } finally {
                        // On failure both flags are still released in the finally block, so
                        // waiters are not left waiting on a fetch that died.
                        LockUtils.unlock(loading, true);
                        LockUtils.unlock(loaded, false);
                    }
                    return;
                }
                LockUtils.unlock(loading, true);
                LockUtils.unlock(loaded, false);
            })).start();
            return true;
        } catch (Throwable e){
            e.printStackTrace();
            // Reached only if the thread could not be created or started; loading is released so
            // later refreshes can run.
            LockUtils.unlock(loading, true);
        }
        return false;
    }

    /**
     * Fetches the volumes information
     * @param context application context
     */
    public void fetchVolumes(Context context){
        // The context is needed for permission checks, storage listing, VolumePathStorage and the
        // private folder, so a null context fails before any flag is touched.
        if(context == null)
            throw new NullPointerException("No context attached");

        // The new list is built separately, so readers keep seeing the old entries until the swap
        // in the finally block.
        List<Volume> temporaryVolumes = null;
        try {
            // Taken again here as well, for callers that run fetchVolumes directly instead of
            // through fetchVolumesAsync; the outer finally releases it.
            LockUtils.lock(loading, true);
            temporaryVolumes = new ArrayList<>();

            boolean hasPermission = false;
            try {
                // Storage counts as readable if either the read permission is granted or, on
                // Android R and later, the app has all-files access.
                hasPermission = (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            } catch (Throwable e){/*ignore*/ }
            if(!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                try{
                    hasPermission = Environment.isExternalStorageManager();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            boolean userStorageFolderFound = false;
            File sdCard = null;

            boolean externalStorageFound = false;
            boolean removableStorageFound = false;
            try {
                // First source is the primary external storage directory, added as the first
                // INTERNAL_STORAGE entry. If taking its absolute form throws, the raw directory
                // object is added instead.
                sdCard = Environment.getExternalStorageDirectory();
                if(sdCard == null || temporaryVolumes.size() > 0){
                    externalStorageFound = sdCard != null;
                } else {
                    try {
                        temporaryVolumes.add(new Volume(sdCard.getAbsoluteFile(), Volume.INTERNAL_STORAGE, true, true));
                        externalStorageFound = true;
                    } catch (Exception e1) {
                        temporaryVolumes.add(new Volume(sdCard, Volume.INTERNAL_STORAGE, true, true));
                        externalStorageFound = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If reading the directory threw, primary storage counts as found only when
                // something was already added.
                externalStorageFound = temporaryVolumes.size() > 0;
            }

            // Existence checks below are only done if the primary storage exists
            if (sdCard != null && hasPermission) {
                try {
                    hasPermission = sdCard.exists();
                } catch (Throwable ignored) { }
            }

            try {
                // Second source is the list from StorageUtil. Each entry is skipped if it is null,
                // or if permission is trusted and the folder does not exist, or if it equals an
                // entry already collected.
                String[] list = StorageUtil.getStorageDirectories(context);
                if (list != null) {
                    File file;
                    for (int i = 0; i < list.length; i++) {
                        if (list[i] == null)
                            continue;

                        try {
                            file = new File(list[i]).getAbsoluteFile();
                            if(file == null)
                                file = new File(list[i]);

                            try {
                                if (hasPermission && !file.exists())
                                    continue;
                            } catch (Throwable ignored) { }

                            File canonicalTestFile = null;
                            try {
                                // The canonical form is worked out only when there is something to
                                // compare against. It lets two paths that reach the same folder
                                // through a link count as one.
                                if(temporaryVolumes.size() > 0)
                                    canonicalTestFile = file.getCanonicalFile();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            boolean add = true;
                            for (Volume volume : temporaryVolumes) {
                                if (volume != null && file.equals(volume.volume)) {
                                    add = false;
                                    break;
                                }

                                try {
                                    if (canonicalTestFile != null && volume != null && volume.volume != null && canonicalTestFile.equals(volume.volume.getCanonicalFile())) {
                                        add = false;
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (add) {
                                // The first listed path becomes INTERNAL_STORAGE only when primary
                                // storage was not found earlier; every other added path is
                                // recorded as EXTERNAL_STORAGE.
                                if(!externalStorageFound && i <= 0) {
                                    temporaryVolumes.add(new Volume(file, Volume.INTERNAL_STORAGE, true, true));
                                    externalStorageFound = true;
                                } else
                                    temporaryVolumes.add(new Volume(file, Volume.EXTERNAL_STORAGE, true, true));
                                removableStorageFound = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // True when the earlier steps found primary storage or at least one listed
                    // path was added, which skips both fallback passes below.
                    userStorageFolderFound = removableStorageFound || externalStorageFound;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure of the whole listing discards everything collected, including the
                // primary entry, so the fallbacks start again from an empty list.
                temporaryVolumes.clear();
                userStorageFolderFound = false;
            }

            // First fallback: re-adds the primary directory if the list is empty, then adds the
            // volumes that StorageHelper reports, mapping its INTERNAL, EXTERNAL and USB types to
            // the matching volume types; any other type adds nothing.
            if (!userStorageFolderFound) {
                try {
                    sdCard = Environment.getExternalStorageDirectory();
                    if (sdCard != null && temporaryVolumes.size() <= 0)
                        temporaryVolumes.add(new Volume(sdCard, Volume.INTERNAL_STORAGE, true, true));
                } catch (Exception ignored) { }

                try {
                    List<StorageHelper.StorageVolume> volumes = StorageHelper.getStorages(true);
                    if(volumes != null && volumes.size() > 0){
                        boolean add;
                        File file;
                        for (StorageHelper.StorageVolume volume : volumes){
                            file = volume.file;
                            if(file == null)
                                continue;

                            add = true;
                            for(Volume volume2 : temporaryVolumes){
                                if(volume2 == null)
                                    continue;

                                if(file.equals(volume2.volume)){
                                    add = false;
                                    break;
                                }
                            }

                            if(!add)
                                continue;

                            switch (volume.getType()) {
                                case INTERNAL:
                                    temporaryVolumes.add(new Volume(file, Volume.INTERNAL_STORAGE, true, true));
                                    break;
                                case EXTERNAL:
                                    temporaryVolumes.add(new Volume(file, Volume.EXTERNAL_STORAGE, true, true));
                                    break;
                                case USB:
                                    temporaryVolumes.add(new Volume(file, Volume.REMOVABLE_STORAGE, true, true));
                                    break;
                            }
                        }
                        // Set whenever StorageHelper returned a non-empty list, even if every
                        // entry was already present, which skips the last fallback.
                        userStorageFolderFound = true;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    temporaryVolumes.clear();
                    userStorageFolderFound = false;
                }
            }

            try {
                // Last fallback: every readable directory directly under /storage/ that is not
                // already listed is added as EXTERNAL_STORAGE, after re-adding the primary
                // directory if the list is empty.
                if(!userStorageFolderFound) {
                    File[] list = storageFolder.listFiles();
                    sdCard = Environment.getExternalStorageDirectory();
                    if (sdCard != null && temporaryVolumes.size() <= 0)
                        temporaryVolumes.add(new Volume(sdCard, Volume.INTERNAL_STORAGE, true, true));

                    if (list != null) {
                        for (File file : list) {
                            if (file == null)
                                continue;

                            // Children whose path appears inside the primary storage path are
                            // skipped, ignoring case. For example, "/storage/emulated" is
                            // contained in "/storage/emulated/0", so it is never listed as a
                            // separate volume.
                            if (sdCard != null && sdCard.getAbsolutePath().toLowerCase().contains(file.getAbsolutePath().toLowerCase()))
                                continue;

                            if (file.isDirectory() && file.canRead() && file.isAbsolute()) {
                                boolean add = true;
                                for (Volume volume : temporaryVolumes) {
                                    if (volume == null)
                                        continue;
                                    if (file.equals(volume.volume)) {
                                        add = false;
                                        break;
                                    }
                                }
                                if (add) {
                                    temporaryVolumes.add(new Volume(file, Volume.EXTERNAL_STORAGE, true, true));
                                }
                            }
                        }
                    }

                    for (Volume volume : temporaryVolumes) {
                        if (volume.getType() == Volume.EXTERNAL_STORAGE) {

                        } else if (volume.getType() == Volume.REMOVABLE_STORAGE) {

                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            try {
                // Adds or retypes the paths that VolumePathStorage reports as valid, skipping any
                // that do not exist on disk. A path already in the list keeps that entry and its
                // type.
                VolumePathStorage volumePathStorage = VolumePathStorage.get(context);
                if (volumePathStorage != null) {
                    for (String path : volumePathStorage.getValidPaths()) {
                        try {
                            File file = new File(path);
                            if (!file.exists())
                                continue;

                            Volume volume = null;
                            int type = 0;
                            Volume volumeTmp;
                            int index = -1;
                            for(int i = 0; i < temporaryVolumes.size(); i++){
                                volumeTmp = temporaryVolumes.get(i);
                                if(volumeTmp == null)
                                    continue;

                                if(file.equals(volumeTmp.volume)) {
                                    type = volumeTmp.getType();
                                    volume = volumeTmp;
                                    index = i;
                                    break;
                                }
                            }
                            // An unknown path starts with type 0, UNDEFINED_STORAGE, and its real
                            // type is decided below.
                            if (volume == null)
                                volume = new Volume(file, type, true, true);

                            if (type == 0) {
                                try {
                                    // REMOVABLE_STORAGE is the default; from Lollipop on, the
                                    // platform's removable check chooses between REMOVABLE_STORAGE
                                    // and EXTERNAL_STORAGE for that folder.
                                    type = Volume.REMOVABLE_STORAGE;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        type = Environment.isExternalStorageRemovable(file) ? Volume.REMOVABLE_STORAGE : Volume.EXTERNAL_STORAGE;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Only new entries, or ones whose type changed, are placed.
                            // INTERNAL_STORAGE goes to the front, EXTERNAL_STORAGE keeps its old
                            // index, and any other type, or a new EXTERNAL_STORAGE entry with no
                            // index, is appended.
                            if(index < 0 || volume.getType() != type){
                                volume.setType(type);
                                int pos = -1;
                                if(type == Volume.INTERNAL_STORAGE)
                                    pos = 0;
                                else if(type == Volume.EXTERNAL_STORAGE)
                                    pos = index;
                                if(pos < 0)
                                    temporaryVolumes.add(volume);
                                else {
                                    if(index < 0)
                                        temporaryVolumes.add(pos, volume);
                                    else if(index == pos)
                                        temporaryVolumes.set(pos, volume);
                                    else {
                                        // Removing the old entry first shifts later positions down
                                        // by one, so the target position is lowered when the old
                                        // index came before it.
                                        temporaryVolumes.remove(index);
                                        if(index < pos)
                                            --pos;
                                        temporaryVolumes.add(pos, volume);
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            if (context != null) {
                File privateFolder = null;
                try {
                    // The app's private "folder" directory is created if missing and put at index
                    // 0 as a section that is not a drive; a failure here only leaves it out.
                    privateFolder = (new PrivateStorage(context, "folder")).getDirectory();
                    if(privateFolder != null) {
                        try {
                            if(!privateFolder.exists()) {
                                privateFolder.mkdirs();
                            }
                        } catch (Exception e) { /*ignore*/ }

                        temporaryVolumes.add(0, new Volume(privateFolder, Volume.PRIVATE_STORAGE, true, false));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Inserted last at index 0, so the final order is root, then the private folder, then
            // the storage found above. Root is neither a section nor a drive, so ALLOW_SECTIONS or
            // ALLOW_DRIVES filtering always drops it.
            try {
                //The root folder is always the first entry
                temporaryVolumes.add(0, new Volume(new File("/"), Volume.ROOT_STORAGE, false, false));
            } catch (Exception e){
                e.printStackTrace();
            }
        } finally {
            // Runs even when the build failed part way, so the shared list is always replaced. If
            // nothing was collected before the failure, it is left empty; otherwise it holds
            // whatever was gathered.
            try {
                // The loaded flag is held only while the list is cleared and refilled, and the
                // list's own monitor is also held, which matches the lock VolumeIterator.get
                // takes.
                LockUtils.lock(loaded, false);
                synchronized (volumes) {
                    volumes.clear();
                    if(temporaryVolumes != null)
                        volumes.addAll(temporaryVolumes);
                }
            } catch (Throwable e){
                e.printStackTrace();
            } finally {
                LockUtils.unlock(loaded, false);
            }

            // Loading is released last, after the new list is in place, so waitForLoading returns
            // only once the fetch has finished.
            LockUtils.unlock(loading, true);
        }
    }

    //---------------------------------

    @Override
    public VolumeIterator iterator() {
        // The plain iterator applies Flag.NONE, so it yields every non-null volume.
        return getIterator(Flag.NONE);
    }

    public VolumeIterator getIterator(int flags){
        return new VolumeIterator(this, flags);
    }

    /**
     * Feeds FilterIterator the count, the element at an index and the accept test, reading the
     * holder's live list rather than a copy.
     */
    public static class VolumeIterator extends FilterIterator<Volume>{

        protected List<Volume> volumes;
        protected AtomicBoolean loaded;
        protected int flags;

        /**
         * A null holder gives null list and flag, and then the count is zero.
         */
        public VolumeIterator(StorageHolder storageHolder, int flags){
            this(storageHolder != null ? storageHolder.volumes : null, storageHolder != null ? storageHolder.loaded : null, flags);
        }

        public VolumeIterator(List<Volume> volumes, AtomicBoolean loaded, int flags){
            this.volumes = volumes;
            this.loaded = loaded;
            this.flags = flags;
        }

        @Override
        protected int getCount() {
            // Each count waits on the loaded flag, so a list being swapped is not counted
            // half-filled.
            if(this.volumes == null)
                return 0;
            LockUtils.waitForSafely(loaded, false, LOADING_TIMEOUT);
            return this.volumes.size();
        }

        @Override
        protected Volume get(int index) {
            if(this.volumes == null)
                throw new IllegalStateException("No elements");
            // Returns null instead of throwing when the index is past the end, because a new fetch
            // can shrink the list between counting and reading.
            LockUtils.waitForSafely(loaded, false, LOADING_TIMEOUT);
            synchronized (this.volumes) {
                return index < this.volumes.size() ? this.volumes.get(index) : null;
            }
        }

        @Override
        protected boolean include(int position, Volume object) {
            // Checks run in this order: EXCLUDE_ALL, then the ALLOW flags, then the EXCLUDE flags
            // for sections and drives, then the per-type EXCLUDE flags. Null entries are always
            // rejected.
            if(object == null)
                return false;
            if(this.flags != Flag.NONE){
                if(Flag.hasFlag(this.flags, Flag.EXCLUDE_ALL))
                    return false;
                // When both ALLOW flags are set, a volume must be both a section and a drive. For
                // example, the private folder (a section but not a drive) passes ALLOW_SECTIONS
                // alone but fails ALLOW_SECTIONS combined with ALLOW_DRIVES.
                boolean allow = Flag.hasFlag(this.flags, Flag.ALLOW_SECTIONS);
                boolean drive = Flag.hasFlag(this.flags, Flag.ALLOW_DRIVES);
                if(allow || drive) {
                    if(
                            (!allow || object.isSection()) &&
                                    (!drive || object.isDrive()));
                    else
                        return false;
                }

                if(Flag.hasFlag(this.flags, Flag.EXCLUDE_SECTIONS) && object.isSection())
                    return false;
                if(Flag.hasFlag(this.flags, Flag.EXCLUDE_DRIVES) && object.isDrive())
                    return false;

                int type = object.getType();
                if(type == Volume.UNDEFINED_STORAGE && Flag.hasFlag(this.flags, Flag.EXCLUDE_UNDEFINED_STORAGE))
                    return false;
                if(type == Volume.ROOT_STORAGE && Flag.hasFlag(this.flags, Flag.EXCLUDE_ROOT_STORAGE))
                    return false;
                if(type == Volume.PRIVATE_STORAGE && Flag.hasFlag(this.flags, Flag.EXCLUDE_PRIVATE_STORAGE))
                    return false;
                if(type == Volume.INTERNAL_STORAGE && Flag.hasFlag(this.flags, Flag.EXCLUDE_INTERNAL_STORAGE))
                    return false;
                if(type == Volume.EXTERNAL_STORAGE && Flag.hasFlag(this.flags, Flag.EXCLUDE_EXTERNAL_STORAGE))
                    return false;
                if(type == Volume.REMOVABLE_STORAGE && Flag.hasFlag(this.flags, Flag.EXCLUDE_REMOVABLE_STORAGE))
                    return false;
            }
            return true;
        }

    }

    /**
     * Bit values that can be OR-ed together into the flags argument of the lookups and iterators.
     */
    public final static class Flag {

        /**
         * No special values
         */
        public static final int NONE = 0x00000000;
        /**
         * Exclude all volumes
         */
        public static final int EXCLUDE_ALL = 0x00000001;
        /**
         * Only allow section volumes
         */
        public static final int ALLOW_SECTIONS = 0x00000002;
        /**
         * Only allow drive volumes
         */
        public static final int ALLOW_DRIVES = 0x00000004;

        /**
         * Exclude section volumes
         */
        public static final int EXCLUDE_SECTIONS = 0x00000020;
        /**
         * Exclude drive volumes
         */
        public static final int EXCLUDE_DRIVES = 0x00000040;

        /**
         * Exclude undefined volume
         */
        public static final int EXCLUDE_UNDEFINED_STORAGE = 0x00000800;
        /**
         * Exclude root volume
         */
        public static final int EXCLUDE_ROOT_STORAGE = 0x00001000;
        /**
         * Exclude private volume
         */
        public static final int EXCLUDE_PRIVATE_STORAGE = 0x00002000;
        /**
         * Exclude internal device volumes
         */
        public static final int EXCLUDE_INTERNAL_STORAGE = 0x00004000;
        /**
         * Exclude external device volumes
         */
        public static final int EXCLUDE_EXTERNAL_STORAGE = 0x00008000;
        /**
         * Exclude removable device volumes
         */
        public static final int EXCLUDE_REMOVABLE_STORAGE = 0x00010000;

        private Flag(){}

        /**
         * True when any bit of flag is set in flags, so a combined mask passed as flag matches on
         * any of its bits.
         */
        public static final boolean hasFlag(int flags, int flag){
            return (flags & flag) != 0;
        }

    }

    //---------------------------------

    /**
     * Volume class
     */
    public static class Volume {

        /**
         * Type codes stored in a Volume; fetchVolumes also uses 0 to mean that a path's type is
         * not yet known.
         */
        public static final int UNDEFINED_STORAGE = 0;
        public static final int ROOT_STORAGE = 1;
        public static final int PRIVATE_STORAGE = 501;
        public static final int INTERNAL_STORAGE = 1001;
        public static final int EXTERNAL_STORAGE = 1002;
        public static final int REMOVABLE_STORAGE = 1003;

        private File volume;
        private int type;
        private boolean section;
        private boolean drive;

        /**
         * Only fetchVolumes and subclasses can build a volume with an explicit type and the
         * section and drive markers; the public constructors derive them through findVolume.
         */
        protected Volume(File vol, int type, boolean section, boolean drive){
            if(vol == null)
                throw new NullPointerException("No volume path attached");
            this.volume = vol;
            this.type = type;
            this.section = section;
            this.drive = drive;
        }

        /**
         * With enhance set, the given path is replaced by the root of the registered volume that
         * contains it.
         */
        public Volume(String path, boolean enhance){
            volume = new File(path);
            if(enhance)
                findVolume();
        }

        public Volume(File file, boolean enhance){
            if(file == null)
                throw new NullPointerException("No volume path attached");
            volume = file;
            if(enhance)
                findVolume();
        }

        public Volume(File file, String dir, boolean enhance){
            volume = new File(file, dir);
            if(enhance)
                findVolume();
        }

        /**
         * Resets the volume to UNDEFINED_STORAGE and then copies file, type and markers from the
         * innermost registered root containing it, searched with no flags. For example, a volume
         * built for "/storage/emulated/0/DCIM" becomes "/storage/emulated/0" when that root is
         * listed, or "/" as ROOT_STORAGE when no nearer root is. Without the shared holder it
         * stays undefined.
         */
        public void findVolume(){
            this.type = UNDEFINED_STORAGE;
            this.section = false;
            this.drive = false;
            if(storageHolder != null){
                Volume volume = storageHolder.getVolumeByFile(this.volume, 0);
                if(volume != null) {
                    this.volume = volume.getVolume();
                    this.type = volume.getType();
                    this.section = volume.isSection();
                    this.drive = volume.isDrive();
                }
            }
        }

        public File getVolume(){
            return volume;
        }

        public String getPath(){
            return volume.getPath();
        }

        /**
         * Falls back to the plain path when resolving the absolute path throws or gives null.
         */
        public String getAbsolutePath(){
            try {
                String path = volume.getAbsolutePath();
                if (path != null)
                    return path;
            } catch (Exception ignored) { }
            return getPath();
        }

        /**
         * The trimmed file name is used, or the trimmed path when the name is blank; for "/" the
         * name is empty, so "/" is returned.
         */
        public String getName(){
            String name = volume.getName();
            if(name != null)
                name = name.trim();

            if(name == null || name.length() <= 0) {
                name = getPath();
                if(name != null)
                    name = name.trim();
            }

            return name;
        }

        public boolean isName(String name){
            // A null argument gives false, because equalsIgnoreCase returns false for null.
            return getName().equalsIgnoreCase(name);
        }

        public int getType(){
            return type;
        }

        /**
         * Private, so a type is changed only by fetchVolumes while it places entries in the list.
         */
        private void setType(int type){
            this.type = type;
        }

        public boolean isType(int type){
            return this.type == type;
        }

        public boolean isSection() {
            return section;
        }

        public boolean isDrive() {
            return drive;
        }

    }

}
