/*
 * Wraps a file path so that most queries and changes are first tried through the inherited
 * FilePointer and AdvancedFile logic, and are retried as root through a libsu SuFile only when
 * that attempt fails, throws or returns an unusable value. The root path is gated by canUseShell,
 * which reads a global flag. It goes through getSuFile, which lazily opens and caches one SuFile
 * per instance and, on the first such open in the process, may remount the root file system
 * read-write. Failures on both paths are swallowed and turned into false, 0 or null rather than
 * thrown.
 */
package com.dorrelor.explorer.container.files;

import android.content.Context;

import com.dorrelor.explorer.helper.AdvancedAccessHelper;
import com.topjohnwu.superuser.Shell;
import com.topjohnwu.superuser.io.SuFile;
import com.topjohnwu.superuser.io.SuFileInputStream;
import com.topjohnwu.superuser.io.SuFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;

public class AccessFile extends FilePointer {

    /**
     * Process-wide once-only flag, set by the first getSuFile call that opens a SuFile, so the
     * root remount check below runs at most once however many instances exist.
     */
    private static boolean CHECKED_FILE_SYSTEM = false;

    /**
     * SuFile for this path, created on the first getSuFile call while shell access is enabled and
     * reused afterwards, so it keeps the path the object had at that moment.
     */
    private File accessFile;

    public AccessFile(File file) {
        super(file);
    }

    public AccessFile(String pathname) {
        super(pathname);
    }

    public AccessFile(String parent, String child) {
        super(parent, child);
    }

    public AccessFile(File parent, String child) {
        super(parent, child);
    }

    public AccessFile(URI uri) {
        super(uri);
    }

    /**
     * The name and path accessors here delegate to the parent unchanged and have no root fallback.
     */
    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String getParent() {
        return super.getParent();
    }

    @Override
    public File getParentFile() {
        return super.getParentFile();
    }

    @Override
    public String getPath() {
        return super.getPath();
    }

    @Override
    public boolean isAbsolute() {
        return super.isAbsolute();
    }

    @Override
    public String getAbsolutePath() {
        return super.getAbsolutePath();
    }

    /**
     * The absolute path is handed to createWith rather than returned as the parent's File; null
     * when no absolute path is available.
     */
    @Override
    public File getAbsoluteFile() {
        String absolutePath = getAbsolutePath();
        if (absolutePath == null)
            return null;

        return createWith(absolutePath);
    }

    @Override
    public String getCanonicalPath() throws IOException {
        try {
            // An empty canonical path counts as failure just like an exception, so "" from the
            // parent also moves on to the root lookup.
            String canonicalPath = super.getCanonicalPath();
            if (canonicalPath != null && canonicalPath.length() > 0)
                return canonicalPath;
        } catch (Exception ignored) {}

        // Unlike the parent's contract, every failure on this path ends in null rather than an
        // IOException, so callers must null-check the result.
        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.getCanonicalPath();
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public File getCanonicalFile() throws IOException {
        // Null from getCanonicalPath is passed on as null instead of building a File.
        String canonicalPath = getCanonicalPath();
        if (canonicalPath == null)
            return null;

        return createWith(canonicalPath);
    }

    /**
     * super.canRead runs FilePointer's check (cached volume data, then AdvancedFile); only a false
     * or an exception from there triggers the root query, so a plain true is never rechecked,
     * while the shell's answer is final.
     */
    @Override
    public boolean canRead() {
        try {
            if (super.canRead())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.canRead();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean canWrite() {
        try {
            if (super.canWrite())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.canWrite();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean canExecute() {
        try {
            if (super.canExecute())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.canExecute();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Same two-step order as canRead: a plain true wins, otherwise the root view decides, so paths
     * visible only to root report as existing when advanced access is on.
     */
    @Override
    public boolean exists() {
        try {
            if (super.exists())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.exists();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * isDirectory and isFile use the same order, so a directory that only root can see is still
     * reported as a directory.
     */
    @Override
    public boolean isDirectory() {
        try {
            if (super.isDirectory())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.isDirectory();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isFile() {
        try {
            if (super.isFile())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.isFile();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isHidden() {
        // Returns the parent's answer directly, even false; the root lookup below runs only if the
        // parent call throws.
        try {
            return super.isHidden();
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.isHidden();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public long lastModified() {
        // Only a positive parent value is trusted: 0 is retried as root, the shell value is
        // returned as is, and 0 remains when both ways fail.
        long result = 0;
        try {
            long value = super.lastModified();
            if (value > 0)
                return value;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.lastModified();
                } catch (Exception e) { }
            }
        }

        return result;
    }

    @Override
    public long length() {
        // As with lastModified, a length of 0 is retried as root, so an empty file costs a shell
        // lookup on each call while advanced access is on; parent 0 and shell 0 still give 0.
        long result = 0;
        try {
            long value = super.length();
            if (value > 0)
                return value;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.length();
                } catch (Exception e) { }
            }
        }

        return result;
    }

    @Override
    public boolean createNewFile() throws IOException {
        try {
            if (super.createNewFile())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.createNewFile();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * FilePointer.delete reports success once the path no longer exists for the app, so root
     * deletion is attempted only while the path is still visible to the plain checks.
     */
    @Override
    public boolean delete() {
        try {
            if (super.delete())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.delete();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Only the parent is asked here: there is no root variant, and any exception is dropped.
     */
    @Override
    public void deleteOnExit() {
        try {
            super.deleteOnExit();
        } catch (Exception ignored) {}
    }

    @Override
    public String[] list() {
        String[] result = null;
        try {
            result = super.list();
            // A non-empty listing is accepted at once; an empty one is accepted only when the
            // directory is readable without root (isFileReadable), since an unreadable directory
            // can also list as empty. Null always moves on to the shell.
            if (result != null && (result.length > 0 || isFileReadable()))
                return result;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.list();
                } catch (Exception ignored) {}
            }
        }

        // Reached when the shell is off or fails, returning the parent's array, which may be null
        // or empty.
        return result;
    }

    /**
     * FilePointer.mkdir already counts an existing directory as success, so root mkdir runs only
     * when no directory is visible after the plain attempt; mkdirs below behaves the same way.
     */
    @Override
    public boolean mkdir() {
        try {
            if (super.mkdir())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.mkdir();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean mkdirs() {
        try {
            if (super.mkdirs())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.mkdirs();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * dest is passed unchanged to the SuFile rename, so it may be any File; the plain rename is
     * always tried first.
     */
    @Override
    public boolean renameTo(File dest) {
        try {
            if (super.renameTo(dest))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.renameTo(dest);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean setLastModified(long time) {
        try {
            if (super.setLastModified(time))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setLastModified(time);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * The permission and timestamp setters follow the same plain-then-root order, and the root
     * call's boolean is returned directly.
     */
    @Override
    public boolean setReadOnly() {
        try {
            if (super.setReadOnly())
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setReadOnly();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean setReadable(boolean readable) {
        try {
            if (super.setReadable(readable))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setReadable(readable);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean setReadable(boolean readable, boolean ownerOnly) {
        try {
            if (super.setReadable(readable, ownerOnly))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setReadable(readable, ownerOnly);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean setWritable(boolean writable) {
        try {
            if (super.setWritable(writable))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setWritable(writable);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean setWritable(boolean writable, boolean ownerOnly) {
        try {
            if (super.setWritable(writable, ownerOnly))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setWritable(writable, ownerOnly);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean setExecutable(boolean executable) {
        try {
            if (super.setExecutable(executable))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setExecutable(executable);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean setExecutable(boolean executable, boolean ownerOnly) {
        try {
            if (super.setExecutable(executable, ownerOnly))
                return true;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.setExecutable(executable, ownerOnly);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Zero counts as failure here as well, so a volume the app cannot measure is queried through
     * the root shell; free and usable space below work the same way.
     */
    @Override
    public long getTotalSpace() {
        long result = 0;
        try {
            long value = super.getTotalSpace();
            if (value > 0)
                return value;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.getTotalSpace();
                } catch (Exception e) { }
            }
        }

        return result;
    }

    @Override
    public long getFreeSpace() {
        long result = 0;
        try {
            long value = super.getFreeSpace();
            if (value > 0)
                return value;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.getFreeSpace();
                } catch (Exception e) { }
            }
        }

        return result;
    }

    @Override
    public long getUsableSpace() {
        long result = 0;
        try {
            long value = super.getUsableSpace();
            if (value > 0)
                return value;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return file.getUsableSpace();
                } catch (Exception e) { }
            }
        }

        return result;
    }

    /**
     * FilePointer returns null when the file cannot be opened without root, which leads to a
     * SuFileInputStream on the same path; context is not used on the root path. The caller must
     * close whichever stream is returned.
     */
    @Override
    public InputStream openInputStream(Context context) {
        try {
            InputStream inputStream = super.openInputStream(context);
            if (inputStream != null)
                return inputStream;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return new SuFileInputStream(file);
                } catch (Exception ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Same fallback for writing, with a SuFileOutputStream on the root path; null comes back when
     * neither way opens a stream.
     */
    @Override
    public OutputStream openOutputStream(Context context) {
        try {
            OutputStream outputStream = super.openOutputStream(context);
            if (outputStream != null)
                return outputStream;
        } catch (Exception ignored) {}

        if (canUseShell()) {
            File file = getSuFile();
            if (file != null) {
                try {
                    return new SuFileOutputStream(file);
                } catch (Exception ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * compareTo, toPath and equals delegate to the parent, so FilePointer's path-string equality
     * applies to this class too.
     */
    @Override
    public int compareTo(File o) {
        return super.compareTo(o);
    }

    @Override
    public Path toPath() {
        return super.toPath();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Reads the global flag on every call, so clearing it stops all root fallbacks at once,
     * because getSuFile checks it before returning even a cached SuFile.
     */
    protected final boolean canUseShell() {
        return AdvancedAccessHelper.advancedAccessEnabled;
    }

    /**
     * Returns null while shell use is off; otherwise it returns the cached SuFile or opens one for
     * getPath(). An exception returns whatever is cached, which is null if the open itself failed.
     */
    protected final File getSuFile() {
        if (!canUseShell())
            return null;

        try {
            if (accessFile != null)
                return accessFile;

            accessFile = SuFile.open(getPath());

            // On first use, try once to remount the root file system if it is not readable and writable
            if (!CHECKED_FILE_SYSTEM) {
                // The flag is set before the check runs, so a remount that fails or throws is not
                // retried in this process.
                CHECKED_FILE_SYSTEM = true;

                try {
                    File root = SuFile.open("/");
                    if (root != null) {
                        // Remounts "/" read-write as root when either check fails; the command's
                        // result is not inspected.
                        if (!root.canRead() || !root.canWrite()) {
                            Shell.getShell().newJob()
                                    .add("mount -o remount,rw " + root.getAbsolutePath())
                                    .exec();
                        }
                    }
                } catch (Exception ignored) {
                } catch (Throwable er) { er.printStackTrace(); }
            }

            return accessFile;
        } catch (Exception e) {
            return accessFile;
        }
    }
}
