/*
 * Presents a ZIP or RAR archive, read from a file on disk or from a stream source, as a tree of
 * virtual files addressed by relative paths. Building a root runs loadArchive, which detects the
 * format from the leading bytes, walks the entries and creates one child per entry. Every child
 * shares the root's entry list, listing cache and reader. Queries such as listFiles and
 * findFileByRelativePath scan that shared list and add artificial directory entries for folders
 * that only deeper entries imply. Entry contents are opened through each file's DataHolder, and
 * only the root may be closed, which drops the reader from every listed file and empties the
 * shared collections.
 */
package com.dorrelor.explorer.tools;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * A root has an empty relative path and is its own rootFile; every other instance is a view of one
 * entry that points back at that root and reuses its collections.
 */
public class ArchiveFile implements Closeable {

    /**
     * Entry names pass through FilenameUtils.normalize, which converts separators to the
     * platform's, so stored paths use this same separator; on Windows a ZIP name "a/b" becomes
     * "a\b".
     */
    private static final String PATH_SEGMENT_SEPARATOR = Character.toString(File.separatorChar);

    /**
     * Filled lazily by getParentFile and reused until a caller asks for a renewed lookup.
     */
    private ArchiveFile parentFile;

    /**
     * When non-null the archive is read from streams this source hands out rather than from the
     * file; loadArchive sets it to null when it yields no stream.
     */
    private StreamFetcher fetcher;
    /**
     * For stream-backed archives this is still the fallback source in getStream and the prefix of
     * every absolute path.
     */
    private File file;
    /**
     * Empty for the root; it is read through getRelativePath, which trims and strips edge
     * separators.
     */
    private String relativePath;
    private ArchiveFile rootFile;
    /**
     * One list shared by the root and all its children: the root first, then entries in archive
     * order, then artificial directories appended later. It also serves as the lock for every
     * scan.
     */
    private List<ArchiveFile> files;
    /**
     * Maps a directory's relative path to its direct children as computed by listFiles; shared
     * like the entry list.
     */
    private HashMap<String, List<ArchiveFile>> groups;
    /**
     * Holds a ZipFile, ZipInputStream or junrar Archive. Children copy the value when built, so
     * close must clear it on each listed file; a non-null value is what isLoaded reports.
     */
    private Object archiveBuilder;
    /**
     * The root starts with an empty holder; a child's holder wraps its ZipEntry or FileHeader and
     * stays null until setDataObj runs.
     */
    private DataHolder data;

    public ArchiveFile(String file) throws LoadingException {
        // The string is taken as the archive itself, not as a path inside it.
        this(file, false);
    }

    public ArchiveFile(String file, boolean extractFileFromPath) throws LoadingException {
        // With extractFileFromPath the path may point inside an archive, e.g.
        // "/tmp/x.zip/dir/a.txt", and the nearest ancestor that is a readable archive is used;
        // with no such ancestor the file is null and loadArchive replaces it with "/". A null path
        // otherwise becomes new File("").
        this(extractFileFromPath ? getArchiveFileFromPath(file) : new File((file == null ? "" : file)));
    }

    /**
     * Creates fresh shared collections and loads at once, so an unreadable archive fails in the
     * constructor.
     */
    public ArchiveFile(File file) throws LoadingException {
        this.file = file;

        this.relativePath = "";
        this.rootFile = this;
        this.files = new ArrayList<>();
        this.groups = new HashMap<>();
        this.archiveBuilder = null;
        this.data = new DataHolder();

        loadArchive();
    }

    public ArchiveFile(StreamFetcher fetcher) throws LoadingException {
        this(fetcher, null, false);
    }

    public ArchiveFile(StreamFetcher fetcher, String file) throws LoadingException {
        this(fetcher, file, false);
    }

    public ArchiveFile(StreamFetcher fetcher, String file, boolean extractFileFromPath) throws LoadingException {
        // Same path handling as the file-based constructor, but content is read through the
        // fetcher.
        this(fetcher, extractFileFromPath ? getArchiveFileFromPath(file) : new File((file == null ? "" : file)));
    }

    /**
     * The file may be null here; it then serves only as the fallback in getStream and the
     * absolute-path prefix.
     */
    public ArchiveFile(StreamFetcher fetcher, File file) throws LoadingException {
        this.fetcher = fetcher;
        this.file = file;

        this.relativePath = "";
        this.rootFile = this;
        this.files = new ArrayList<>();
        this.groups = new HashMap<>();
        this.archiveBuilder = null;
        this.data = new DataHolder();

        loadArchive();
    }

    /**
     * Shares every collection and the reader with the root, and takes rootFile.rootFile so a file
     * created from a child still points at the real root. A null root leaves all fields null, and
     * such an object lists and finds nothing.
     */
    private ArchiveFile(ArchiveFile rootFile, String relPath) {
        if(rootFile == null)
            return;

        this.fetcher = rootFile.fetcher;
        this.file = rootFile.file;
        this.relativePath = normalizeRelativePath(relPath);
        this.rootFile = rootFile.rootFile;
        this.files = rootFile.files;
        this.groups = rootFile.groups;
        this.archiveBuilder = rootFile.archiveBuilder;
        this.data = null;
    }

    /**
     * Loads the archive again, if this is the root file and it is not loaded.
     *
     * @throws LoadingException if the archive can't be read
     */
    public void reload() throws LoadingException {
        // Does nothing on children or while a reader is set; it is what reopens a root after
        // close, a failed load or a non-archive file.
        if(!isLoaded() && isRoot())
            loadArchive();
    }

    /**
     * Runs under the shared list lock. It clears the list, re-adds this file, detects the type,
     * then creates a child per entry and attaches its metadata. A ZIP read from disk keeps its
     * ZipFile open as the reader. ZIP streams and RAR readers are closed in the finally blocks,
     * and the closed object stays in archiveBuilder, where it marks the file as loaded and tells
     * DataHolder which format to reopen.
     */
    private void loadArchive() throws LoadingException {
        // A null file becomes "/" so the absolute-path helpers always have a prefix.
        if(this.file == null)
            this.file = new File("/");

        // The list is null only on an object built from a null root, which has nothing to load.
        if(files == null)
            return;

        synchronized (files) {
            try {
                // add self (or root) as file
                files.clear();
                files.add(this);

                String path;
                InputStream stream = null;

                Type archiveType = Type.NONE;
                // Detection goes through getStream so it uses the same fallback to the disk file
                // as the reading below.
                if(hasStream())
                    archiveType = getArchiveType(new StreamFetcher() {
                        @Override
                        public InputStream openInputStream() {
                            return getStream();
                        }
                    });
                else
                    archiveType = getArchiveType(file);

                if(archiveType == Type.ZIP_ARCHIVE) {
                    if (hasStream()) {
                        ZipInputStream archive = null;
                        try {
                            stream = getStream();
                            // getStream already tried the disk file, so with no stream the fetcher
                            // is dropped and the whole load reruns from the file. The nested call
                            // takes the same monitor, which Java allows because locks are
                            // reentrant.
                            if (stream == null) {
                                fetcher = null;
                                loadArchive();

                            } else {
                                archive = new ZipInputStream(stream);
                                // The reader is set before any child is created, because each
                                // child copies it in its constructor.
                                setArchiveBuilder(archive);

                                ZipEntry entry;
                                String entryName;
                                ArchiveFile file;
                                while ((entry = archive.getNextEntry()) != null) {
                                    if (entry == null)
                                        continue;

                                    entryName = entry.getName();
                                    // normalize collapses "." and ".." segments and converts
                                    // separators; it returns null when it cannot normalize a name,
                                    // e.g. "../x", and the raw name is then kept.
                                    try {
                                        String normalizedPath = FilenameUtils.normalize(entryName);
                                        if(normalizedPath != null)
                                            entryName = normalizedPath;

                                    } catch (Exception e) {
                                    }
                                    path = normalizeRelativePath(entryName);
                                    if (path == null)
                                        continue;

                                    // A name that normalizes to "" (such as "/") stands for the
                                    // root, so its metadata replaces the root's empty holder.
                                    if (path.length() > 0)
                                        file = new ArchiveFile(this, path);
                                    else
                                        file = this;

                                    if (files != null)
                                        synchronized (files) {
                                            files.add(file);
                                        }

                                    file.setDataObj(entry);
                                }
                            }

                        } finally {
                            // Both are closed once the entries are listed; later reads in
                            // DataHolder open a new stream for each entry.
                            closeWithoutFail(stream);
                            closeWithoutFail(archive);
                        }
                    } else {
                        // This ZipFile stays open as the reader until close(), so entry streams
                        // can be taken from it directly.
                        ZipFile archive = new ZipFile(file);
                        setArchiveBuilder(archive);

                        Enumeration<? extends ZipEntry> entries = archive.entries();
                        ZipEntry entry = null;
                        String entryName;
                        ArchiveFile file;
                        while (entries.hasMoreElements()) {
                            entry = entries.nextElement();
                            if(entry == null)
                                continue;

                            entryName = entry.getName();
                            try {
                                String normalizedPath = FilenameUtils.normalize(entryName);
                                if(normalizedPath != null)
                                    entryName = normalizedPath;

                            } catch (Exception e) {
                            }
                            path = normalizeRelativePath(entryName);
                            if(path == null)
                                continue;

                            if(path.length() > 0)
                                file = new ArchiveFile(this, path);
                            else
                                file = this;

                            if(files != null)
                                synchronized (files) {
                                    files.add(file);
                                }

                            file.setDataObj(entry);
                        }
                    }
                }

                if(archiveType == Type.RAR_ARCHIVE) {
                    Archive archive = null;
                    String entryName;
                    ArchiveFile file;
                    try {
                        if (!hasStream()) {
                            // A disk RAR is opened with a null password.
                            archive = new Archive(this.file, (String) null);
                            setArchiveBuilder(archive);
                        }
                        else {
                            stream = getStream();
                            if (stream == null) {
                                fetcher = null;
                                loadArchive();
                                // After the reload from disk this returns, so the null archive is
                                // never iterated.
                                return;

                            } else {
                                archive = new Archive(stream);
                                setArchiveBuilder(archive);
                            }
                        }

                        // Archive is iterated as a sequence of FileHeader objects.
                        for(FileHeader entry : archive) {
                            if(entry == null)
                                continue;

                            entryName = entry.getFileNameString();
                            try {
                                String normalizedPath = FilenameUtils.normalize(entryName);
                                if(normalizedPath != null)
                                    entryName = normalizedPath;

                            } catch (Exception e) {
                            }
                            path = normalizeRelativePath(entryName);
                            if(path == null)
                                continue;

                            if(path.length() > 0)
                                file = new ArchiveFile(this, path);
                            else
                                file = this;

                            if(files != null)
                                synchronized (files) {
                                    files.add(file);
                                }

                            file.setDataObj(entry);
                        }

                    } finally {
                        closeWithoutFail(stream);
                        closeWithoutFail(archive);
                    }
                }

            } catch(LoadingException ex) {
                try{ close(); } catch(Exception exx){}
                archiveBuilder = null;

                throw new LoadingException(ex);

            } catch(Throwable ex) {
                try{ close(); } catch(Exception ex2){}
                archiveBuilder = null;

                try{ System.gc(); } catch(Exception exx){}
                throw new LoadingException(ex);
            }
        }
    }

    public boolean isLoaded() {
        // Non-archive files, failed loads and closed roots report false.
        return archiveBuilder != null;
    }

    public boolean hasStream() {
        return fetcher != null;
    }

    /**
     * Every call opens a new stream that the caller must close. An exception from the fetcher is
     * swallowed, and a null result falls back to reading the disk file when it is readable.
     * Disk-only archives always get null.
     */
    public InputStream getStream() {
        if(!hasStream())
            return null;

        InputStream stream = null;
        if(fetcher != null)
            try { stream = fetcher.openInputStream(); } catch(Exception ex) {}

        if(stream == null && file != null && file.canRead())
            try { stream = new FileInputStream(file); } catch (Exception ex2) {}

        return stream;
    }

    public File getFile() {
        return file;
    }

    public boolean isRoot() {
        // equals compares file and relative path, so another object with the same file and an
        // empty path also counts as the root.
        return rootFile != null && ( rootFile == this || rootFile.equals(this) );
    }

    public ArchiveFile getRootFile() {
        return rootFile;
    }

    private Object setArchiveBuilder(Object obj) {
        return archiveBuilder = obj;
    }

    public Object getArchiveBuilder() {
        return archiveBuilder;
    }

    private DataHolder setDataObj(Object obj) {
        // A null object leaves the existing holder untouched.
        if(obj == null)
            return null;

        return setData(new DataHolder(obj));
    }

    private DataHolder setData(DataHolder data) {
        return this.data = data;
    }

    public DataHolder getData() {
        return data;
    }


    public boolean hasParentFile() {
        // Only a file whose relative path is empty gets a null parent path, so only the root
        // reports false.
        return (getParentRelativePath() != null);
    }

    public ArchiveFile getParentFile() {
        return getParentFile(false);
    }

    public ArchiveFile getParentFile(boolean renew) {
        // trying to use cache
        if(!renew && parentFile != null)
            return parentFile;

        // A renewed lookup may create an artificial directory through findFileByRelativePath.
        return this.parentFile = findFileByRelativePath(getParentRelativePath());
    }

    /**
     * Drops the last segment: "a/b/c.txt" gives "a/b", "a" gives "" (the root) and "" gives null.
     */
    public String getParentRelativePath() {
        String parent = getRelativePath();
        if(parent == null)
            return parent;

        try{
            // an empty path denotes the root, which has no parent
            if(parent.length() > 0) {
                int idx = parent.lastIndexOf(PATH_SEGMENT_SEPARATOR);
                if (idx < 0 || idx >= parent.length()) // no separator: parent is the root
                    parent = "";
                else // cut off the last segment
                    parent = parent.substring(0, idx);
            }
            else parent = null;

        }catch(Exception ex){
        }
        return parent;
    }

    /**
     * Tries this file, then an exact case-insensitive match in the shared list, then an artificial
     * directory when some entry lies below the path, and otherwise returns null. If the list holds
     * only "docs/a.txt", asking for "docs" creates a directory file and appends it, so the next
     * lookup finds it directly.
     */
    public ArchiveFile findFileByRelativePath(String path) {
        if (path == null)
            return null;

        // normalize path, if needy
        if(path.startsWith(PATH_SEGMENT_SEPARATOR) || path.endsWith(PATH_SEGMENT_SEPARATOR))
            path = normalizeRelativePath(path);

        if (path == null)
            return null;

        // if given path equals to self path -> return self
        try {
            if (isEqualRelativePath(path))
                return this;
        }catch(Exception ex){}

        if(files == null)
            return null;

        // trying to search [relative] path.
        try {
            synchronized (files) {
                for (ArchiveFile file : files)
                    if (file != null && file.isEqualRelativePath(path))
                        return file;
            }
        } catch (Exception ex) {
        }


        // no archive with the given [relative] path found
        // trying to check if the given path exists artificially
        try {
            // The trailing separator keeps "doc" from matching "docs/a.txt"; an empty path matches
            // every entry.
            final String finalPath = path.length() > 0 ? path + PATH_SEGMENT_SEPARATOR : path;
            boolean existsArtificially = false;

            synchronized (files) {
                for (ArchiveFile file : files) {
                    if (file == null)
                        continue;

                    String p = file.getRelativePath();
                    if (p == null)
                        continue;

                    if (p.startsWith(PATH_SEGMENT_SEPARATOR) || p.endsWith(PATH_SEGMENT_SEPARATOR))
                        p = normalizeRelativePath(p);

                    if (p != null && p.toLowerCase().startsWith(finalPath.toLowerCase())) {
                        existsArtificially = true;
                        break;
                    }
                }
            }

            // if an entry lies below the path, create an artificial directory file
            if (existsArtificially) {
                // create archive file
                ArchiveFile af = new ArchiveFile(this, path);

                // create artificial zip entry
                String pathName = path.trim();
                if(!pathName.endsWith(PATH_SEGMENT_SEPARATOR))
                    pathName += PATH_SEGMENT_SEPARATOR;

                // An artificial entry is always a ZipEntry, even in a RAR archive, and DataHolder
                // reads it as ZIP metadata.
                ZipEntry entry = new ZipEntry(pathName);
                try{
                    // The time comes from this file's data and then, when the root has a holder,
                    // from the root's data, which wins.
                    long time = 0;

                    if(getData() != null)
                        time = getData().getTime();

                    if(rootFile != null && rootFile.getData() != null)
                        time = rootFile.getData().getTime();

                    entry.setTime(time);

                } catch(Exception ex){
                }
                af.setDataObj(entry);

                // put archive file to the parent archive file list
                if(files != null)
                    synchronized (files) {
                        files.add(af);
                    }

                // back to caller
                return af;
            }

        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * With the archive at "/tmp/x.zip", "/tmp/x.zip/dir/a.txt" resolves to "dir/a.txt"; a path
     * outside the archive gives null.
     */
    public ArchiveFile findFileByAbsolutePath(String path) {
        if(path == null)
            return null;

        path = getRelativeFromAbsolutePath(path);
        if(path == null)
            return null;

        return findFileByRelativePath(path);
    }

    /**
     * Returns the last segment: "dir/a.txt" gives "a.txt" and the root gives "".
     */
    public String getName() {
        try{
            String name = getRelativePath();
            if(name == null)
                return "";

            int idx = name.lastIndexOf(PATH_SEGMENT_SEPARATOR);
            if(idx >= 0 && idx < name.length())
                return name.substring(idx + 1);

            return name;
        }catch(Exception ex){}

        return "";
    }

    /**
     * Yields one path per list element in list order, starting with the root's "" and including
     * artificial directories added so far.
     */
    public List<String> listPaths() {
        List<String> paths = new ArrayList<String>();

        try {
            if(files == null)
                return paths;

            synchronized (files) {
                for (ArchiveFile file : files)
                    paths.add(file.getRelativePath());
            }
        } catch (Exception archive) {
        }

        return paths;
    }

    public List<ArchiveFile> listFiles() {
        return listFiles(false);
    }

    /**
     * Returns the direct children of this path. Unless forced, it serves a copy from the cache.
     * Otherwise it scans the shared list, takes entries one level down as files, collects deeper
     * ones as folder names, adds artificial directories for folders that have no entry of their
     * own, and caches the result.
     */
    public List<ArchiveFile> listFiles(boolean force) {
        List<ArchiveFile> list = new ArrayList<ArchiveFile>();

        try {
            // The cache is keyed by relative path, so every object for the same path shares one
            // entry; a copy is handed out so callers can change their list.
            if(groups != null) {
                String thismPath = getRelativePath();

                synchronized (groups) {
                    if (!force && groups != null) {
                        List<ArchiveFile> cache = groups.get(thismPath);
                        if (cache != null) {
                            list.addAll(cache);
                            return list;
                        }
                    }
                }
            }
        } catch (Exception e) { }

        if(files == null)
            return list;

        try {
            String thismPath = getRelativePath();
            if(thismPath == null)
                return list;

            // normalize path, if needy
            if(thismPath.startsWith(PATH_SEGMENT_SEPARATOR) || thismPath.endsWith(PATH_SEGMENT_SEPARATOR))
                thismPath = normalizeRelativePath(thismPath);

            if(thismPath == null)
                return list;

            List<String> dirs = new ArrayList<>();
            final String sptDir = PATH_SEGMENT_SEPARATOR;
            // Appending the separator keeps the prefix test on segment boundaries; for the root it
            // is "", so every entry matches.
            final String finalPath = thismPath.length() > 0 ? thismPath + PATH_SEGMENT_SEPARATOR : thismPath;

            // search for files and groups
            synchronized (files) {
                for (ArchiveFile file : files) {
                    if (file == null)
                        continue;

                    // equals matches on file and path, so for the root this also skips entries
                    // that normalized to "".
                    if (this.equals(file)) // ignore self
                        continue;

                    String relPath = file.getRelativePath();
                    if (relPath == null)
                        continue;

                    if (relPath.startsWith(sptDir) || relPath.endsWith(sptDir)) {
                        relPath = normalizeRelativePath(relPath);
                    }

                    // With this path "dir": "dir/a.txt" leaves "a.txt" and is a direct child,
                    // while "dir/sub/b.txt" leaves "/sub/b.txt", normalizes to "sub/b.txt" and
                    // contributes the folder "sub".
                    if (relPath != null && relPath.toLowerCase().startsWith(finalPath.toLowerCase())) {
                        relPath = normalizeRelativePath(relPath.substring(thismPath.length()));

                        if (relPath == null)
                            continue;

                        int idx = relPath.indexOf(sptDir);

                        if (idx < 0) { // add to dir files
                            list.add(file);

                        } else { // idx >= 0
                            // get only group path name
                            if (idx >= 0)
                                relPath = relPath.substring(0, idx);

                            // A folder is recorded once however many entries lie below it.
                            if (!dirs.contains(relPath))
                                dirs.add(relPath);
                        }
                    }
                }
            }

            // flush groups
            if (dirs.size() > 0) {
                ArchiveFile af;
                for (String dir : dirs) {
                    String path = "";
                    if (thismPath != null && thismPath.length() > 0)
                        path = thismPath + PATH_SEGMENT_SEPARATOR;

                    path += dir;

                    // A folder with its own entry (a ZIP entry such as "dir/sub/") is already a
                    // direct child; only folders without one are synthesized.
                    boolean canAdd = true;
                    for (ArchiveFile file : list) {
                        if (file.isEqualRelativePath(path)) {
                            canAdd = false;
                            break;
                        }
                    }

                    // if group can be added
                    if (canAdd) {
                        af = new ArchiveFile(this, path);
                        String pathName = path.trim();
                        if(!pathName.endsWith(PATH_SEGMENT_SEPARATOR))
                            pathName += PATH_SEGMENT_SEPARATOR;

                        // create artificial zip entry
                        ZipEntry entry = new ZipEntry(pathName);
                        // Any failure reading the time leaves the entry's default time.
                        try{ entry.setTime(getData().getTime()); } catch(Exception ex){}
                        af.setDataObj(entry);

                        list.add(af);

                        // Appending to the shared list lets later lookups find the folder; a
                        // forced relisting then sees it as a direct child and does not synthesize
                        // it again.
                        if(files != null)
                            synchronized (files) {
                                files.add(af);
                            }
                    }
                }
            }

        } catch (Exception ex) {
        }

        // put search result list in internal cache
        try {
            // The key is the normalized relative path, matching the lookup at the top.
            if(groups != null) {
                String thismPath = getRelativePath();

                List<ArchiveFile> cache = new ArrayList<ArchiveFile>();
                cache.addAll(list);

                synchronized (groups) {
                    groups.put(thismPath, cache);
                }
            }
        } catch (Exception e) { }

        return list;
    }

    /**
     * Accepts only paths under the archive file. With the archive at "/tmp/x.zip",
     * "/tmp/x.zip/dir/" gives "dir", "/tmp/x.zip" gives "", and "/tmp/x.zipper/a" gives null. When
     * the file is null the prefix is empty and the path comes back with only edge separators
     * stripped.
     */
    public String getRelativeFromAbsolutePath(String path) {
        if(path == null)
            return null;

        if(path.endsWith(PATH_SEGMENT_SEPARATOR))
            path = normalizeAbsolutePath(path);

        if(path == null)
            return null;

        try {
            String rootPath;
            if (file != null)
                rootPath = normalizeAbsolutePath(file.getAbsolutePath());
            else
                rootPath = null;

            if (rootPath == null)
                rootPath = "";

            // The prefix test ignores case, and the boundary test requires an exact match or a
            // separator right after the prefix, so a sibling such as "x.zipper" is rejected.
            if (path.toLowerCase().startsWith(rootPath.toLowerCase())
                    && (rootPath.length() == 0 || path.length() == rootPath.length()
                        || path.startsWith(PATH_SEGMENT_SEPARATOR, rootPath.length())))
                path = path.substring(rootPath.length());
            else
                return null;

            if (path.startsWith(PATH_SEGMENT_SEPARATOR) || path.endsWith(PATH_SEGMENT_SEPARATOR))
                path = normalizeRelativePath(path);

        } catch (Exception ex) {
            return null;
        }

        return path;
    }

    /**
     * Prefixes the archive's absolute path unless the path already starts with it (ignoring case):
     * "dir/a.txt" becomes "/tmp/x.zip/dir/a.txt".
     */
    public String getAbsoluteFromRelativePath(String path) {
        String originPath = null;

        if (path == null) {
            return null;
        }

        if (path.startsWith(PATH_SEGMENT_SEPARATOR) || path.endsWith(PATH_SEGMENT_SEPARATOR))
            path = normalizeRelativePath(path);

        if(path == null)
            return null;

        try {
            if (file != null)
                originPath = normalizeAbsolutePath(file.getAbsolutePath());

            if (originPath == null)
                originPath = "";

            if (!path.toLowerCase().startsWith(originPath.toLowerCase())) {
                String opath = originPath;

                // No separator is added when either side is empty, so "" maps to the archive path
                // itself.
                if(opath.length() > 0 && path.length() > 0)
                    opath += PATH_SEGMENT_SEPARATOR;

                path = opath + path;

                if(path.endsWith(PATH_SEGMENT_SEPARATOR))
                    path = normalizeAbsolutePath(path);
            }
        } catch (Exception ex) {
        }

        return path;
    }

    public String getRelativePath() {
        return normalizeRelativePath(relativePath);
    }

    /**
     * Trims, then strips at most one leading and one trailing separator; "/a/b/" gives "a/b",
     * "//a" gives "/a", and null gives "".
     */
    public String normalizeRelativePath(String path) {
        if (path != null) {
            try {
                path = path.trim();
                if (path.startsWith(PATH_SEGMENT_SEPARATOR))
                    path = path.substring(PATH_SEGMENT_SEPARATOR.length());

                if (path.endsWith(PATH_SEGMENT_SEPARATOR))
                    path = path.substring(0, path.length() - PATH_SEGMENT_SEPARATOR.length());

            } catch (Exception ex) {}
        }

        if(path == null)
            return "";

        return path;
    }

    public String getAbsolutePath() {
        String relativePath = getRelativePath();
        if (relativePath == null)
            return null;

        return getAbsoluteFromRelativePath(relativePath);
    }

    /**
     * Strips only a trailing separator, so absolute paths keep their leading one; null gives "".
     */
    public String normalizeAbsolutePath(String path) {
        if (path != null) {
            try {
                path = path.trim();
                if (path.endsWith(PATH_SEGMENT_SEPARATOR))
                    path = path.substring(0, path.length() - PATH_SEGMENT_SEPARATOR.length());

            } catch (Exception ex) {}
        }

        if(path == null)
            return "";

        return path;
    }

    public boolean isEqualRoot(ArchiveFile file) {
        if(file == null)
            return false;

        // Two files share a root when their roots are equal by file and path.
        return rootFile != null && rootFile.equals(file.rootFile);
    }

    public boolean isEqualFile(File f) {
        if (f == null)
            return false;

        if (file != null && file.equals(f))
            return true;

        return false;
    }

    public boolean isEqualRelativePath(String path) {
        if(path == null)
            return false;

        // Both sides are normalized and compared ignoring case, so "Dir/" matches "dir".
        return getRelativePath().equalsIgnoreCase(normalizeRelativePath(path));
    }

    public boolean isEqualAbsolutePath(String path) {
        if(path == null)
            return false;

        // Compares full absolute paths ignoring case.
        return getAbsolutePath().equalsIgnoreCase(normalizeAbsolutePath(path));
    }

    /**
     * True only when the holder says so; DataHolder.isHeavy returns false.
     */
    public boolean isHeavy() {
        try{
            if(data != null && data.isHeavy())
                return true;

        } catch(Exception ex){
        }

        return false;
    }

    /**
     * True for RAR archives, whose entry reads reopen and rescan the archive.
     */
    public boolean isSlow() {
        try{
            if(data != null && data.isSlow())
                return true;

        } catch(Exception ex){
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            if (obj != null && obj instanceof ArchiveFile) {
                if(!isEqualFile(((ArchiveFile)obj).file))
                    return false;

                if(!isEqualRelativePath(((ArchiveFile)obj).relativePath))
                    return false;

                return true;

            } else if (obj != null && obj instanceof File) {
                if(isEqualFile((File)obj))
                    return true;

                return isEqualAbsolutePath(((File)obj).getAbsolutePath());
            }
        } catch (Exception e) {
        }

        return super.equals(obj);
    }

    @Override
    public void close() throws IOException {
        // Children share the reader, so closing one would break its siblings; only the root may
        // close it.
        if(!isRoot())
            throw new IOException("Only root archive file is closable");

        // close internal stream
        try {
            // For a disk ZIP this closes the open ZipFile; for ZIP streams and RAR the reader is
            // already closed.
            if(archiveBuilder instanceof Closeable)
                closeWithoutFail((Closeable) archiveBuilder);

        } catch(Exception ex) {
        }

        // release the builder of this file
        try {
            onClose();

        } catch (Exception ex) {
        }

        archiveBuilder = null;

        // release the builder of every listed file
        try {
            // Each child holds its own copy of the reader, so each is cleared; afterwards
            // DataHolder.openInputStream returns null for all of them.
            if(files != null)
                synchronized (files) {
                    for (ArchiveFile file : files) {
                        if (file == null)
                            continue;

                        file.onClose();
                    }
                }

        } catch (Exception ex) {
        }

        // clear files
        try {
            // Child objects still held by callers keep references to the now empty list and cache.
            if(files != null)
                synchronized (files) { files.clear(); }

            if(groups != null)
                synchronized (groups) { groups.clear(); }

        } catch (Exception ex) {
        }

        // call GC
        try { System.gc(); } catch (Exception ex) {}
    }

    /**
     * Only drops the reference; closing is done by close().
     */
    private void onClose() {
        this.archiveBuilder = null;
    }

    /**
     * Walks up the parents until a readable archive is found: "/tmp/x.zip/dir/a.txt" tries
     * "dir/a.txt", then "dir", then "/tmp/x.zip". An empty path or a path with no archive ancestor
     * gives null.
     */
    public static File getArchiveFileFromPath(String path) {
        File file = null;

        if(path != null && path.length() > 0) {
            try {
                File f = new File(path);

                while(f != null && !isArchive(f))
                    f = f.getParentFile();

                if (f != null)
                    file = f;

            } catch (Exception ex) {
            }
        }

        return file;
    }

    /**
     * True when the path is not itself an archive but has an archive ancestor, as with
     * "/tmp/x.zip/dir/a.txt".
     */
    public static boolean isInnerArchivePath(String path) {
        if (path == null || path.length() <= 0)
            return false;

        try {
            File file = new File(path);
            if (isArchive(file)) // if is archive then NO inner path existing
                return false;

            return isArchivePath(file.getAbsolutePath());

        } catch(Exception ex){
            return false;
        }
    }

    /**
     * True when the path itself or any ancestor is a readable archive.
     */
    public static boolean isArchivePath(String path) {
        boolean isArchive = false;

        if(path != null && path.length() > 0) {
            try {
                File f = new File(path);

                while(f != null && !isArchive(f))
                    f = f.getParentFile();

                if (f != null)
                    isArchive = true;

            } catch (Exception ex) {
            }
        }

        return isArchive;
    }

    public static boolean isArchive(File file) {
        return getArchiveType(file) != Type.NONE;
    }

    public static boolean isArchive(StreamFetcher fetcher) {
        return getArchiveType(fetcher) != Type.NONE;
    }

    public static boolean isZipArchive(File file) {
        return getArchiveType(file) == Type.ZIP_ARCHIVE;
    }

    public static boolean isRarArchive(File file) {
        return getArchiveType(file) == Type.RAR_ARCHIVE;
    }

    /**
     * Missing or unreadable files are NONE; each check opens a new FileInputStream.
     */
    public static Type getArchiveType(final File file) {
        if(file == null || !file.canRead())
            return Type.NONE;

        try{
            return getArchiveType(new StreamFetcher() {
                @Override
                public InputStream openInputStream() {
                    try{
                        return new FileInputStream(file);
                    } catch(Exception ex){
                        return null;
                    }
                }
            });
        }catch (Exception ex){
            return Type.NONE;
        }
    }

    /**
     * One stream serves both checks. It is wrapped in a BufferedInputStream when mark is
     * unsupported, and each check marks and resets it, so the RAR check also starts at byte 0. If
     * wrapping throws, each check instead gets a new stream that it closes itself. ZIP is tested
     * first, and the stream is closed in every case.
     */
    public static Type getArchiveType(StreamFetcher fetcher) {
        if(fetcher == null)
            return Type.NONE;

        InputStream stream = null;
        try{
            stream = fetcher.openInputStream();
            if(stream == null)
                return Type.NONE;

            boolean mark = true;
            try{
                if(!stream.markSupported())
                    stream = new BufferedInputStream(stream);

            } catch(Exception ex){
                mark = false;
            }

            // The second argument is true only when a fresh stream was opened for this check.
            if(isZipArchive((mark ? stream : fetcher.openInputStream()), !mark))
                return Type.ZIP_ARCHIVE;

            if(isRarArchive((mark ? stream : fetcher.openInputStream()), !mark))
                return Type.RAR_ARCHIVE;

        } catch (Exception ex) {
        } finally {
            closeWithoutFail(stream);
        }

        return Type.NONE;
    }

    /**
     * Reads the first four bytes as a big-endian int. When the stream is kept open and supports
     * mark, it is reset so the caller can read it again; otherwise the bytes are consumed. A
     * stream shorter than four bytes gives false.
     */
    public static boolean isZipArchive(InputStream stream, boolean closeAfterCheck) {
        if(stream == null)
            return false;

        int check = 0;
        try{
            boolean mark = !closeAfterCheck && stream.markSupported();
            check = readInt(stream, mark);

        } catch (Exception ex) {
            if(closeAfterCheck)
                closeWithoutFail(stream);

            return false;

        } finally {
            if(closeAfterCheck)
                closeWithoutFail(stream);
        }

        // "PK" signatures: local file header, end of central directory, data descriptor
        if(check == 0x504B0304 || check == 0x504B0506 || check == 0x504B0708)
            return true;

        return false;
    }

    /**
     * Same contract as isZipArchive but reads eight bytes, of which the first seven are compared.
     */
    public static boolean isRarArchive(InputStream stream, boolean closeAfterCheck) {
        if(stream == null)
            return false;

        long check = 0;
        try{
            boolean mark = !closeAfterCheck && stream.markSupported();
            check = readLong(stream, mark);

        } catch (Exception ex) {
            if(closeAfterCheck)
                closeWithoutFail(stream);
            return false;

        } finally {
            if(closeAfterCheck)
                closeWithoutFail(stream);
        }

        if((check >> 8) == 0x526172211a0700L) // "Rar!" followed by 0x1A 0x07 0x00
            return true;

        return false;
    }

    /**
     * Marks eight bytes once here, so the two nested reads run without their own mark.
     */
    private static final long readLong(InputStream stream, boolean mark) throws IOException {
        if(stream == null)
            throw new NullPointerException("No stream attached");

        if(mark && !stream.markSupported())
            throw new IOException("Stream doesn't support mark / reset");

        if(mark)
            stream.mark(8);

        int i1 = readInt(stream, false);
        int i2 = readInt(stream, false);

        if(mark)
            stream.reset();

        // The low word is masked so a negative int does not sign-extend over the high word; with
        // i2 = 0x80000000 it adds 0x80000000L rather than subtracting.
        return (((long)i1 << 32) + (i2 & 0xFFFFFFFFL));
    }

    /**
     * Reads four bytes big-endian: 0x50 0x4B 0x03 0x04 gives 0x504B0304.
     */
    private static final int readInt(InputStream stream, boolean mark) throws IOException {
        if(stream == null)
            throw new NullPointerException("No stream attached");

        if(mark && !stream.markSupported())
            throw new IOException("Stream doesn't support mark / reset");

        if(mark)
            stream.mark(4);

        int ch1 = stream.read();
        int ch2 = stream.read();
        int ch3 = stream.read();
        int ch4 = stream.read();

        if(mark)
            stream.reset();

        // read returns 0 to 255 or -1, so the OR is negative only if some read hit end of stream.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();

        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    /**
     * Closing never propagates: IOExceptions are ignored and other throwables are printed.
     */
    private static final void closeWithoutFail(Closeable c) {
        if(c == null)
            return;

        try{
            c.close();

        } catch(IOException ex){
        } catch(Throwable ex){
            ex.printStackTrace();
        }
    }

    /**
     * An inner class, so isRoot, archiveBuilder, file and getStream refer to the owning
     * ArchiveFile. It wraps either a ZipEntry (ZIP entries and every artificial directory) or a
     * junrar FileHeader.
     */
    public class DataHolder {

        private Object dataObj;

        private DataHolder() {}

        public DataHolder(Object obj) {
            this.dataObj = obj;
        }

        public Object getDataObj() {
            return dataObj;
        }

        public boolean isDirectory() {
            // The root always counts as a directory.
            if(isRoot())
                return true;

            if(dataObj == null)
                return false;

            try {
                if (dataObj instanceof ZipEntry)
                    return ((ZipEntry) dataObj).isDirectory();

                if (dataObj instanceof FileHeader)
                    return ((FileHeader) dataObj).isDirectory();

            } catch (Exception ex) {
            }

            return false;
        }

        /**
         * ZipEntry reports -1 when the size is unknown and that value is passed through; RAR uses
         * the full unpacked size. The root and unknown types give 0.
         */
        public long getSize() {
            if(isRoot())
                return 0;

            if(dataObj == null)
                return 0;

            try{
                if(dataObj instanceof ZipEntry)
                    return ((ZipEntry)dataObj).getSize();

                if(dataObj instanceof FileHeader)
                    return ((FileHeader)dataObj).getFullUnpackSize();

            } catch(Exception ex){}

            return 0;
        }

        public long getCompressedSize() {
            if(isRoot())
                return 0;

            if(dataObj == null)
                return 0;

            try{
                if(dataObj instanceof ZipEntry)
                    return ((ZipEntry)dataObj).getCompressedSize();

                if(dataObj instanceof FileHeader)
                    return ((FileHeader)dataObj).getFullPackSize();

            } catch(Exception ex){}

            return 0;
        }

        /**
         * Returns milliseconds from ZipEntry.getTime or the RAR modification date; the root, a
         * missing date or any failure gives 0.
         */
        public long getTime() {
            if(isRoot())
                return 0;

            if(dataObj == null)
                return 0;

            try{
                if(dataObj instanceof ZipEntry)
                    return ((ZipEntry)dataObj).getTime();

                if(dataObj instanceof FileHeader)
                    return ((FileHeader)dataObj).getMTime().getTime();

            } catch(Exception ex){}

            return 0;
        }

        /**
         * Returns a stream for this entry that the caller must close, or null for the root, for
         * missing metadata, or after the reader was dropped by a failed load or close.
         */
        public InputStream openInputStream() {
            if(isRoot())
                return null;

            if(dataObj == null)
                return null;

            if(archiveBuilder == null)
                return null;

            // try ZIP
            if(dataObj instanceof ZipEntry && archiveBuilder instanceof ZipFile) { // if ZIP file
                try {
                    // If the ZipFile cannot supply the entry, no later branch matches it and the
                    // result is null.
                    return ((ZipFile) archiveBuilder).getInputStream((ZipEntry) dataObj);

                } catch (Throwable ex) {
                    try{ System.gc(); } catch(Exception ex2){}
                }
            }

            // Reopens the source and walks the entries until the name matches exactly, comparing
            // the entry's original name. It then returns the ZipInputStream positioned at that
            // entry, so closing it also closes the source.
            if(hasStream() && dataObj instanceof ZipEntry && archiveBuilder instanceof ZipInputStream) { // if ZIP stream
                InputStream is = null;
                ZipInputStream archive = null;
                try{
                    String entryName = ((ZipEntry)dataObj).getName();
                    if(entryName != null) {
                        is = getStream();
                        if(is != null) {
                            archive = new ZipInputStream(is);

                            while(true) {
                                ZipEntry entry;
                                if((entry = archive.getNextEntry()) == null)
                                    break;

                                String entName = entry.getName();
                                if(entName == null)
                                    continue;

                                if(entryName.equals(entName))
                                    return archive;

                                // Skips the rest of a non-matching entry before the next header is
                                // read.
                                archive.closeEntry();
                            }
                            closeWithoutFail(is);
                            closeWithoutFail(archive);
                        }
                    }

                } catch(Throwable ex0) {
                    closeWithoutFail(is);
                    closeWithoutFail(archive);

                    try{ System.gc(); } catch(Exception ex2){}
                }
            }

            // Reopens the RAR from disk or from a new stream and walks the headers until the name
            // matches; if no header matches, both are closed and the result is null.
            if (dataObj instanceof FileHeader && archiveBuilder instanceof Archive) {
                Archive archive = null;
                InputStream is = null;
                try {
                    String entryName = ((FileHeader) dataObj).getFileNameString();
                    if (entryName != null) {
                        if (!hasStream())
                            archive = new Archive(file, (String) null);
                        else {
                            is = getStream();
                            archive = new Archive(is);
                        }

                        FileHeader entry;
                        while (true) {
                            entry = archive.nextFileHeader();
                            if (entry == null) {
                                closeWithoutFail(is);
                                closeWithoutFail(archive);
                                break;
                            }

                            String entName = entry.getFileNameString();
                            if (entName == null)
                                continue;

                            // A match whose stream is null does not stop the scan; later headers
                            // are still checked.
                            if (entryName.equals(entName)) {
                                InputStream stream = archive.getInputStream(entry);
                                if (stream != null) {
                                    // junrar fills the returned pipe from another thread, so the
                                    // archive is closed with the stream, not before it is read.
                                    final Closeable source = archive, sourceStream = is;
                                    return new FilterInputStream(stream) {
                                        @Override
                                        public void close() throws IOException {
                                            super.close();
                                            closeWithoutFail(sourceStream);
                                            closeWithoutFail(source);
                                        }
                                    };
                                }
                            }
                        }
                    }

                } catch (Throwable ex) {
                    closeWithoutFail(is);
                    closeWithoutFail(archive);

                    try{ System.gc(); } catch(Exception ex2){}
                }
            }

            return null;
        }

        /**
         * Reports RAR readers as slow because every entry read reopens and rescans the archive.
         */
        public boolean isSlow() {
            try{
                if(archiveBuilder instanceof Archive)
                    return true;

            } catch(Exception ex){}

            return false;
        }

        public boolean isHeavy() {
            // No holder is treated as heavy.
            return false;
        }
    }

    /**
     * Loading, type detection, getStream and every stream-backed entry read call this for a new
     * stream and close what they get, so each call is expected to return an independent stream
     * from the start of the data; null means none is available.
     */
    public static interface StreamFetcher {

        InputStream openInputStream();
    }

    /**
     * NONE covers missing, unreadable or too-short input and any unrecognized signature.
     */
    public static enum Type {
        NONE,
        ZIP_ARCHIVE,
        RAR_ARCHIVE;
    }

    /**
     * loadArchive wraps every failure in this type, with the original as the cause.
     */
    public static class LoadingException extends Exception {
        public LoadingException() {
        }
        public LoadingException(String message) {
            super(message);
        }
        public LoadingException(String message, Throwable cause) {
            super(message, cause);
        }
        public LoadingException(Throwable cause) {
            super(cause);
        }
    }
}
