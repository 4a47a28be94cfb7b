package com.dorrelor.utility.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Stack;

/**
 * This file class provides functions to isolate file operations.
 */
public final class FileHelper {

    /**
     * Static-only helper; the constructor throws so that even reflective instantiation fails.
     */
    private FileHelper() {
        throw new UnsupportedOperationException();
    }

    //// FORMATTING ////

    public static final String PATH_SEP; // the local file path separator
    static {
        String sep = File.separator;
        // Falls back to "/" so PATH_SEP is never null, which formatPath relies on for startsWith,
        // endsWith and concatenation.
        PATH_SEP = sep != null ? sep : "/";
    }

    /**
     * Ensures that a given file path can be seen as a valid absolute file path.
     * This means that a '<code>/</code>' will be added to the beginning of the path, if missing.
     * The path should then point to a valid file inside the system's "file tree".
     * <p>
     * The returned String still might not represent a valid/existing file!
     * <p>
     * The String will be trimmed in the process of formatting.
     *
     * @param path the raw file path
     * @return a file path, which should represent an absolute path to a file entry
     */
    @NonNull
    public static String formatFilePath(@NonNull String path) {
        return formatPath(path, true);
    }

    /**
     * Ensures that a given directory path can be seen as a valid absolute directory path.
     * <ul>
     *     <li>A '<code>/</code>' will be added to the beginning of the path, if missing.</li>
     *     <li>A '<code>/</code>' will be added the end of the path, if missing.</li>
     * </ul>
     * The path should then point to a valid directory inside the system's "file tree".
     * <p>
     * The returned String still might not represent a valid/existing file!
     * <p>
     * The String will be trimmed in the process of formatting.
     *
     * @param path the raw directory path
     * @return a directory path, which should represent an absolute path to a directory entry
     */
    @NonNull
    public static String formatDirectoryPath(@NonNull String path) {
        return formatPath(path, false);
    }

    /**
     * Trims, adds one leading separator if missing, then removes one trailing separator for files
     * or appends one for directories. For example, " a/b " with forceFile false gives "/a/b/", and
     * "/a/b//" with forceFile true gives "/a/b/" because only one separator is removed. An empty
     * input gives "/" for directories and "" for files.
     */
    @NonNull
    public static String formatPath(@NonNull String path, boolean forceFile) {
        path = path.trim();
        String sep = PATH_SEP;

        // adjust the beginning
        if (!path.startsWith(sep)) {
            path = sep+path;
        }

        // adjust the end
        boolean hasDirEndMark = path.endsWith( sep );
        if(forceFile && hasDirEndMark) {
            path = path.substring(0, path.length()-sep.length());
        }else if(!forceFile && !hasDirEndMark) {
            path = path + sep;
        }

        return path;
    }

    //// DELETE ////

    /**
     * Deletes a given {@link File} or directory, that doesn't have any files
     * or directories inside.
     *
     * @param file the file or directory to delete
     * @see #delete(File)
     * @return whether successfully deleted or not
     */
    public static boolean deleteSingle(@NonNull File file) {
        // Counts as deleted when delete() succeeds or the file no longer exists afterwards, so a
        // file that never existed also returns true. Exceptions from delete() are ignored, but one
        // from exists() means false.
        boolean d = false;
        try {
            d = file.delete();
        } catch (Throwable tt) {
        }
        if (d)
            return true;

        try {
            // if it fails to delete and the file exists, it did not delete successfully
            if (file.exists())
                return false;
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    /**
     * This function tries to delete all files and directories inside a given {@link File} or directory.
     * If it fails to delete an entry inside the directory, the deletion will immediately stop and
     * this function will return <code>false</code>, even if all other files were deleted successfully.
     * <p>
     * The {@link File} itself will be deleted last.
     *
     * @param file the file or directory to delete, inclusive all of its content
     * @see #deleteAtMost(File)
     * @see #deleteSingle(File)
     * @return whether successfully deleted or not
     */
    public static boolean delete(@NonNull File file) {
        // The root is pushed first and its children on top, so every entry is popped after its
        // contents. A directory that still lists children is pushed back under them and visited
        // again.
        Stack<File> pending = new Stack<>();
        pending.push(file);

        String parent;
        try {
            File[] c = file.listFiles();
            if(c != null && c.length > 0) {
                pending.addAll( Arrays.asList(c) );
                // The trailing separator added by formatDirectoryPath makes the prefix test on
                // parent match whole path segments. For example, "/a/bc/" does not start with
                // "/a/b/".
                parent = formatDirectoryPath( file.getPath() );
            }else
                parent = null;
        }catch (Throwable ignored) {
            parent = null;
        }

        while (!pending.empty()) {
            File f = pending.pop();
            if (f == null)
                continue;

            File[] c = null;
            try {
                c = f.listFiles();
            } catch (Throwable tt) {
            }

            if (c != null && c.length > 0) {
                String folder = formatDirectoryPath( f.getPath() );

                // parent is the last directory expanded. If it equals or lies inside the directory
                // now being expanded, this directory's children were already processed but it
                // still lists entries, so something inside could not be removed. Stopping here
                // also keeps the loop from expanding it again forever.
                if(parent != null) {
                    if( parent.startsWith(folder) ) {
                        // already inside the parent folder that is to be deleted
                        return false;
                    }
                }

                pending.push(f);
                pending.addAll( Arrays.asList(c) );

                parent = folder;
            } else {
                boolean d = false;
                try {
                    d = f.delete();
                } catch (Throwable tt) {
                }
                if (d)
                    continue;

                // if it fails to delete, it only counts as deleted when the file is known to be gone
                try {
                    if (!f.exists())
                        continue;
                } catch (Throwable tt) {
                }
                return false;
            }
        }

        return true;
    }

    /**
     * This function tries to delete all files and directories inside a given {@link File} or directory.
     * If it fails to delete an entry inside the directory, the deletion will continue to delete the rest.
     * <p>
     * The {@link File} itself will be deleted last.
     * <p>
     * If it fails to delete a directory, it won't delete its inner content and has to abort or try
     * delete the next file in the list of files in this directory.
     *
     * @param file the file or directory to delete, inclusive all of its content
     * @see #deleteAtMost(File, Collection)
     * @see #delete(File)
     * @see #deleteSingle(File)
     * @return whether all files were successfully deleted or not
     */
    public static boolean deleteAtMost(@NonNull File file) {
        return deleteAtMost(file, null);
    }

    /**
     * This function tries to delete all files and directories inside a given {@link File} or directory.
     * If it fails to delete an entry inside the directory, the deletion will continue to delete the rest.
     * <p>
     * The {@link File} itself will be deleted last.
     * <p>
     * If it fails to delete a directory, it won't delete its inner content and has to abort or try
     * delete the next file in the list of files in this directory.
     *
     * @param file the file or directory to delete, inclusive all of its content.
     * @param collect if not <code>null</code>, this function saves all files/directories that couldn't
     *                be deleted and its parents.
     * @see #deleteAtMost(File)
     * @see #delete(File)
     * @see #deleteSingle(File)
     * @return whether all files were successfully deleted or not
     */
    public static boolean deleteAtMost(@NonNull File file, @Nullable Collection<File> collect) {
        // Unlike delete(File), a failure only clears this flag, and traversal continues with the
        // remaining entries.
        boolean output = true;

        Stack<File> pending = new Stack<>();
        pending.push(file);

        String parent;
        try {
            File[] c = file.listFiles();
            if(c != null && c.length > 0) {
                pending.addAll( Arrays.asList(c) );
                parent = formatDirectoryPath( file.getPath() );
            }else
                parent = null;
        }catch (Throwable ignored) {
            parent = null;
        }

        while (!pending.empty()) {
            File f = pending.pop();
            if (f == null)
                continue;

            File[] c = null;
            try {
                c = f.listFiles();
            } catch (Throwable tt) {
            }

            if (c != null && c.length > 0) {
                String folder = formatDirectoryPath( f.getPath() );

                if(parent != null) {
                    // This is the same revisit test as in delete(File). A directory that still has
                    // content after its children were processed is recorded and left in place.
                    // parent is not updated, so each ancestor fails the same test when revisited,
                    // which is how the parents of undeletable entries end up in collect.
                    boolean failed = parent.startsWith(folder);
                    output &= !failed;
                    if (failed) {
                        if (collect != null)
                            collect.add(f);
                        continue;
                    }
                }

                pending.push(f);
                pending.addAll( Arrays.asList(c) );

                parent = folder;
            } else {
                boolean d = false;
                try {
                    d = f.delete();
                } catch (Throwable tt) {
                }
                if(!d) {
                    try {
                        d = !f.exists(); // if it doesn't exist, it is deleted
                        output &= d;
                    } catch (Throwable tt) {
                        // An exception from exists() counts as a failure, and d stays false, so
                        // the entry is still collected.
                        output = false;
                    }
                }
                if(!d && collect != null) {
                    collect.add(f);
                }
            }
        }

        return output;
    }
}
