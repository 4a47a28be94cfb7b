package com.dorrelor.explorer.holder;

import android.content.Context;

import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.helper.StreamHelper;
import com.dorrelor.explorer.tools.ArchiveFile;
import com.dorrelor.explorer.tools.FileTools;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the archives opened so far in a list, tracks the one in use as lastArchive, and keeps a
 * static cache that maps a path to its detected archive type.
 */
public class ArchiveHolder {

    private static ArchiveHolder archiveHolder;

    /**
     * Lazy singleton, synchronized so that threads racing on the first call share one instance.
     */
    public static synchronized ArchiveHolder get() {
        if(archiveHolder == null)
            archiveHolder = new ArchiveHolder();

        return archiveHolder;
    }

    //-------------------------//
    private static HashMap<String, ArchiveFile.Type> typeHolderMap;

    /**
     * Keys are File.getPath() exactly as given, not absolute paths. Only types other than NONE are
     * ever stored, and entries leave only through clearTypes().
     */
    public static synchronized HashMap<String, ArchiveFile.Type> getTypeHolderMap() {
        if(typeHolderMap == null)
            typeHolderMap = new HashMap<>();

        return typeHolderMap;
    }

    public static void clearTypes() {
        try {
            HashMap<String, ArchiveFile.Type> map = getTypeHolderMap();
            if(map != null)
                synchronized (map) {
                    map.clear();
                }
        } catch (Exception ignored) { }
    }

    //-------------------------//
    private ArrayList<ArchiveFile> archives;

    public ArchiveHolder() {
        this.archives = new ArrayList<>();
        this.lastArchive = null;
    }

    //-------------------------//
    private ArchiveFile lastArchive;

    public synchronized void clean() {
        use(null);
    }

    /**
     * Switches the archive in use. The previous root is closed only if it is heavy and is a
     * different object from the new archive's root. The new archive is then loaded if it is not
     * loaded yet. Null just releases the current one.
     */
    public synchronized void use(ArchiveFile archiveFile) {
        try {
            ArchiveFile rootFile = null;
            if(lastArchive != null)
                rootFile = lastArchive.getRootFile();

            if(rootFile != null && (archiveFile == null || rootFile != archiveFile.getRootFile()) && rootFile.isHeavy())
                rootFile.close();
        } catch (Exception ignored) { }

        // Set before loading so that the clean() after a LoadingException closes this archive's
        // heavy root and leaves nothing current.
        lastArchive = archiveFile;

        if(archiveFile != null) {
            try {
                // If the root is already loaded but this non-root entry is not, neither branch
                // runs and nothing is reloaded.
                if(!archiveFile.isLoaded()) {
                    // Load archive, if it not already loaded
                    ArchiveFile rootFile = archiveFile.getRootFile();
                    if(rootFile != null && !rootFile.isLoaded()) {
                        rootFile.reload();
                    } else if(archiveFile.isRoot()) {
                        archiveFile.reload();
                    }
                }
            } catch (ArchiveFile.LoadingException e) {
                //Normally, this should not happen...

                e.printStackTrace();
                clean();
            } catch (Exception ignored) { }
        }

        try {
            // Run after every switch, including clean(), so closed archive data can be freed.
            System.gc();
        } catch (Exception ignored) { }
    }

    //-------------------------//
    /**
     * Check, if we cached the archive for the given file
     * @param context The context that will be used to load the archive root file, if needed
     * @param path Absolute path of the {@link File}
     * @param loadedOnly True when returning loaded archive files only
     */
    public boolean hasArchive(Context context, String path, boolean loadedOnly) {
        return hasArchive(context, new File(path), loadedOnly);
    }

    /**
     * Check, if we cached the archive for the given file
     * @param context The context that will be used to load the archive root file, if needed
     * @param file Absolute path of the {@link File}
     * @param loadedOnly True when returning loaded archive files only
     */
    public boolean hasArchive(Context context, File file, boolean loadedOnly) {
        // Checks the cache only and never opens the archive. An unreadable root path always gives
        // false.
        boolean result = false;
        File rootPath = getArchiveFile(context, file);
        if(rootPath != null && rootPath.canRead()) {
            //Load cache archive only
            try {
                synchronized (archives) {
                    for(ArchiveFile archiveFile : archives) {
                        if(archiveFile != null && archiveFile.isEqualFile(rootPath) && (!loadedOnly || archiveFile.isLoaded()))
                            return true;
                    }
                }
            } catch (Exception ignored) { }
        }

        return result;
    }

    /**
     * Drops cached entries that are neither loaded nor roots. Roots stay even when unloaded so
     * use() can reload them.
     */
    private void cleanInvalidArchives() {
        try {
            synchronized (archives) {
                for (Iterator<ArchiveFile> iter = archives.iterator(); iter.hasNext(); ) {
                    ArchiveFile archive = iter.next();
                    if(!archive.isLoaded() && !archive.isRoot())
                        iter.remove();
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Find and load the internal archive file by path, or null, when nothing found
     * @param context The context that will be used to load the archive root file, if needed
     * @param path The absolute name of the internal archive root
     * @param fetchRoot By default (= true) this method try to fetch the internal archive
     * @return Null or the founded/loaded archive
     */
    public ArchiveFile findArchiveByPath(Context context, String path, boolean fetchRoot) {
        return findArchiveByFile(context, new File(path), false, fetchRoot);
    }

    /**
     * Find and load the internal archive file by file, or null, when nothing found
     * @param context The context that will be used to load the archive root file, if needed
     * @param file The internal archive root
     * @param onlyList True, if this non null result will handled on if it was used or not (Will not flag the result as "used")
     * @return Null or the founded/loaded archive
     */
    public ArchiveFile findArchiveByFile(Context context, File file, boolean onlyList) {
        return findArchiveByFile(context, file, onlyList, true);
    }

    /**
     * Find and load the internal archive file by file, or null, when nothing found
     * @param context The context that will be used to load the archive root file, if needed
     * @param file The internal archive root
     * @param onlyList True, if this non null result will handled on if it was used or not (Will not flag the result as "used")
     * @param fetchRoot By default (= true) this method try to fetch the internal archive
     * @return Null or the founded/loaded archive
     */
    public ArchiveFile findArchiveByFile(Context context, File file, boolean onlyList, boolean fetchRoot) {
        //Resolve file archive, because the given can be full inside of this
        final File rootPath = getArchiveFile(context, file);
        return findArchiveByFile(context, file, rootPath, onlyList, fetchRoot);
    }

    /**
     * Find and load the internal archive file by file, or null, when nothing found
     * @param context The context that will be used to load the archive root file, if needed
     * @param file The internal archive root
     * @param rootPath The archive root file, which contains the given file
     * @param fetchRoot By default (= true) this method try to fetch the internal archive
     * @return Null or the founded/loaded archive
     */
    public ArchiveFile findArchiveByFile(final Context context, File file, final File rootPath, boolean onlyList, boolean fetchRoot) {
        // Lookup order: a cached entry with exactly this path, then a cached archive whose root
        // equals rootPath, searched for the inner path, then opening rootPath fresh. With onlyList
        // the two cache steps are skipped.
        if(file == null)
            return null;

        if(rootPath == null)
            return null;

        cleanInvalidArchives();
        if(rootPath != null) {
            if(!onlyList) {
                //Load cache archive only
                try {
                    synchronized (archives) {
                        for(ArchiveFile archiveFile : archives) {
                            if(archiveFile != null && archiveFile.isEqualAbsolutePath(file.getAbsolutePath())) {
                                // Without fetchRoot a cache hit is returned without becoming
                                // current and is not loaded here.
                                if(fetchRoot)
                                    use(archiveFile);
                                return archiveFile;
                            }
                        }
                    }
                } catch (Exception ignored) { }

                try {
                    //Load cache archive only
                    if(rootPath.canRead()) {
                        synchronized (archives) {
                            for(ArchiveFile archiveFile : archives) {
                                if (archiveFile != null && archiveFile.isEqualFile(rootPath)) {
                                    ArchiveFile result = archiveFile.findFileByAbsolutePath(file.getAbsolutePath());
                                    // Inner entries found this way are cached as well, so the next
                                    // call hits the first loop.
                                    if(result != null && !archives.contains(result))
                                        archives.add(result);

                                    if(result != null) {
                                        if(fetchRoot) use(result);
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }
            }

            // Returns before clean(), so the archive currently in use is kept.
            if(!fetchRoot)
                return null;

            try {
                File archiveRootFile;
                //Load new archive file

                //-----------------------------------------//
                //Load root archive
                archiveRootFile = rootPath;
                // Reopens rootPath on every call and yields null when the stream cannot be opened.
                ArchiveFile.StreamFetcher streamFetcher = new ArchiveFile.StreamFetcher() {
                    @Override
                    public InputStream openInputStream() {
                        try {
                            return ArchiveHolder.openFileInputStream(context, archiveRootFile);
                        } catch (Exception ignored) { }
                        return null;
                    }
                };

                File internalFileToAccess = null;
                try {
                    // Rebuilt as a plain java.io.File so the checks below go to the file system,
                    // not to a File subclass rootPath may be.
                    internalFileToAccess = new File(rootPath.getAbsolutePath());
                } catch (Exception ignore) { }

                ArchiveFile rootFile; //Can be a root or a child file. Depending on how deeply rootPath is located
                try {
                    // Stays true if the check throws, so any doubt leads to the stream path.
                    boolean needsStream = true;
                    try {
                        needsStream = internalFileToAccess == null || !internalFileToAccess.exists() || !internalFileToAccess.canRead();
                    } catch (Exception ignore) { }

                    rootFile = needsStream
                            ? new ArchiveFile(streamFetcher, (internalFileToAccess != null)
                                ? internalFileToAccess
                                : rootPath)
                            : new ArchiveFile((internalFileToAccess != null)
                                ? internalFileToAccess
                                : rootPath);
                } catch (ArchiveFile.LoadingException e1) {
                    e1.printStackTrace();

                    //Fall back to loading through the stream
                    rootFile = new ArchiveFile(streamFetcher, (internalFileToAccess != null)
                            ? internalFileToAccess
                            : rootPath);
                }

                // Only loaded roots are cached. A cached entry equal to the new root is replaced:
                // its root is closed and, if it was current, released through use(null) before the
                // new root is added.
                if(archives != null && rootFile.isLoaded()) synchronized (archives) {
                    try { //Clean archive cache
                        final int index = archives.indexOf(rootFile);
                        if(index >= 0) {
                            ArchiveFile oldFile = archives.remove(index);

                            if(oldFile != null && !oldFile.isRoot())
                                oldFile = oldFile.getRootFile();

                            if(oldFile != null) {
                                oldFile.close();

                                if(lastArchive == oldFile) //lastFile is our archive file, so clean him
                                    use(null);

                                cleanInvalidArchives();
                            }
                        }
                    } catch (Exception ignored) { }

                    archives.add(rootFile);
                }
                //-----------------------------------------//

                //Return & use it
                if(rootFile.isLoaded()) {
                    // The path may name no entry in the archive. use(null) then clears the current
                    // archive and null is returned.
                    ArchiveFile result = rootFile.findFileByAbsolutePath(file.getAbsolutePath());
                    if(archives != null && result != null) synchronized (archives) {
                        if(!archives.contains(result))
                            archives.add(result);
                    }

                    use(result);
                    return result;
                }
            } catch (ArchiveFile.LoadingException e) {
                e.printStackTrace();
            } catch (Exception ignored) { }
        }

        // Every failure path ends here, so nothing stays current after a failed lookup.
        clean();
        return null;
    }

    /**
     * Loaded heavy cached roots other than the current one are closed before removal. The current
     * archive's root goes through clean().
     */
    public void clear() {
        try {
            if(archives != null)
                synchronized (archives) {
                    ArchiveFile currentRoot = (lastArchive != null) ? lastArchive.getRootFile() : null;
                    for(ArchiveFile archiveFile : archives) {
                        try {
                            if(archiveFile != null && archiveFile.isRoot() && archiveFile != currentRoot && archiveFile.isHeavy() && archiveFile.isLoaded())
                                archiveFile.close();
                        } catch (Exception ignored) { }
                    }
                    archives.clear();
                }
        } catch (Exception ignored) { }

        try {
            clean();
        } catch (Exception ignored) { }

        try {
            System.gc();
        } catch (Exception ignored) { }
    }

    //---------------------------------------//

    public static boolean isInsideOfArchive(Context context, File file) {
        if(file == null)
            return false;

        try {
            return !isArchiveFile(context, file) && isArchive(context, file);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isArchive(Context context, String file)  {
        if(file == null || file.length() <= 0)
            return false;

        return isArchive(context, new File(file));
    }

    /**
     * Also true for the archive file itself.
     */
    public static boolean isArchive(Context context, File file) {
        if(file == null)
            return false;

        return getArchiveFile(context, file) != null;
    }

    public static File getArchiveFile(Context context, File file) {
        return getArchiveFile(context, file, false);
    }

    public static File getArchiveFile(Context context, File file, boolean skipTypeHolderCaching) {
        return getArchiveFile(context, file, skipTypeHolderCaching, null);
    }
    /**
     * Return the archive root file, if the given one is a part of an external archive.
     * Returns {@code null}, when the given path is not an external archive
     */
    public static File getArchiveFile(Context context, File file, boolean skipTypeHolderCaching, AtomicReference<ArchiveFile.Type> archiveType) {
        if(file == null)
            return null;

        //Check if obj is not a folder
        try {
            if(file instanceof FilePointer) {
                FilePointer filePointer = ((FilePointer)file);
                if(filePointer.isRealFile() && filePointer.isDirectory())
                    return null;
            } else {
                File testFile = new File(file.getPath());
                if (testFile.exists() && testFile.isDirectory())
                    return null;
            }
        } catch (Exception ignored) { }


        File result = null;
        boolean found = false;

        ArchiveFile.Type resultType = null;
        String resultPath = null;

        //Return cache file
        if(!skipTypeHolderCaching)
            try {
                String chkPath = file.getPath();
                HashMap<String, ArchiveFile.Type> map = getTypeHolderMap();
                synchronized (map) {
                    for (Map.Entry<String, ArchiveFile.Type> entry : map.entrySet()) {
                        if (entry != null) {
                            String key = entry.getKey();
                            if (key != null) {
                                ArchiveFile.Type type = entry.getValue();
                                if (type != null) {
                                    boolean isInside = FileTools.isInside(key, chkPath, true);

                                    if (isInside) {
                                        resultType = type;
                                        resultPath = key;
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) { }

        if(found) {
            //Check, if match working
            try {
                // Confirms that the cached key is really an ancestor of this File, since isInside
                // alone does not give the matching File object.
                File resolve = file;
                while (resolve != null) {
                    if (FileTools.compare(resultPath, resolve.getPath())) {
                        found = true;
                        result = resolve;
                        break;
                    }
                    resolve = resolve.getParentFile();
                }
            } catch (Exception e) {
                result = null;
            }
        }

        if(!found || result == null) {
            //Otherwise, try refetching (best path)
            try {
                // Reassigns the parameter while walking up, so file is the probed ancestor or null
                // afterwards.
                resolve:
                while (file != null) {
                    ArchiveFile.Type probedType = getArchiveFileType(context, file, skipTypeHolderCaching);
                    if (probedType != ArchiveFile.Type.NONE) {
                        resultType = probedType;
                        result = file;
                        break resolve;
                    }
                    file = file.getParentFile();
                }
            } catch (Exception e) {
                result = null;
            }
        }

        if(result != null) {
            try {
                if(archiveType != null)
                    archiveType.set(resultType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }


        try {
            if(archiveType != null)
                archiveType.set(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static final boolean isArchiveFile(Context context, File file) {
        return isArchiveFile(context, file, false);
    }

    public static final boolean isArchiveFile(Context context, File file, boolean skipTypeHolderCaching) {
        if(file == null)
            return false;

        return getArchiveFileType(context, file, skipTypeHolderCaching) != ArchiveFile.Type.NONE;
    }

    public static final boolean isArchiveFile(Context context, File file, boolean skipTypeHolderCaching, AtomicReference<ArchiveFile.Type> archiveType) {
        if(file == null)
            return false;

        final ArchiveFile.Type type = getArchiveFileType(context, file, skipTypeHolderCaching);

        try {
            if(archiveType != null)
                archiveType.set(type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return type != ArchiveFile.Type.NONE;
    }

    /**
     * Existing directories are NONE without probing. Since only positive results are cached, a
     * non-archive is read again on every call. Any exception while detecting yields NONE.
     */
    public static final ArchiveFile.Type getArchiveFileType(Context context, File file, boolean skipTypeHolderCaching) {
        if(file == null)
            return ArchiveFile.Type.NONE;

        //Checks the path only
        try {
            if(file instanceof FilePointer) {
                FilePointer filePointer = ((FilePointer)file);
                if(filePointer.isRealFile() && filePointer.isDirectory())
                    return ArchiveFile.Type.NONE;
            } else {
                File testFile = new File(file.getPath());
                if (testFile.exists() && testFile.isDirectory())
                    return ArchiveFile.Type.NONE;
            }
        } catch (Exception ignored) { }

        if(!skipTypeHolderCaching)
            //Try to load result from cache and skip reload
            try {
                final String path = file.getPath();
                HashMap<String, ArchiveFile.Type> map = getTypeHolderMap();
                synchronized (map) {
                    if(map != null) {
                        // Exact path match only. Entries for ancestors are not consulted here.
                        ArchiveFile.Type savedType = map.get(path);
                        if(savedType != null) {
                            return savedType;
                        }
                    }
                }
            } catch (Exception ignored) { }

        ArchiveFile.StreamFetcher streamFetcher = new ArchiveFile.StreamFetcher() {
            @Override
            public InputStream openInputStream() {
                try {
                    return ArchiveHolder.openFileInputStream(context, file);
                } catch (Exception ignored) { }
                return null;
            }
        };

        try {
            ArchiveFile.Type type = ArchiveFile.getArchiveType(streamFetcher);
            if(type != null && type != ArchiveFile.Type.NONE) {
                //Put the result into our cache

                final String path = file.getPath();
                HashMap<String, ArchiveFile.Type> map = getTypeHolderMap();
                if(map != null) {
                    synchronized (map) {
                        map.put(path, type);
                    }
                }
                return type;
            }
        } catch (Exception ignored) { }

        return ArchiveFile.Type.NONE;
    }

    //----------------------------------//

    public static final InputStream openFileInputStream(Context context, File file) {
        return StreamHelper.openInputStream(context, file);
    }
}
