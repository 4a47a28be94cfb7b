/*
 * Base file type over AdvancedFile that adds cached volume data and lenient results. The static
 * setup methods prime VolumeDataCollector; once it is initialized, the three permission checks
 * answer from the collector's per-file Bundle before asking AdvancedFile. mkdir, mkdirs,
 * createNewFile and delete judge success by the state after the call, and the stream, size and
 * name helpers return null on failure. The static modifySource and modifyTarget let either file of
 * a source and target pair substitute one of them through instance hooks that return null here.
 */
package com.dorrelor.explorer.container.files;

import android.content.Context;
import android.os.Bundle;

import com.dorrelor.explorer.collector.VolumeDataCollector;
import com.dorrelor.explorer.tools.ByteFormatter;
import com.dorrelor.utility.files.AdvancedFile;
import com.dorrelor.utility.tools.TextTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class FilePointer extends AdvancedFile {

    public static void setup(Context context) {
        setup(context, false);
    }

    /**
     * reset is passed through, and any failure is swallowed; when the collector is not
     * initialized, the permission checks simply use AdvancedFile.
     */
    public static void setup(Context context, boolean reset) {
        try {
            VolumeDataCollector.get(context, reset, true);
        } catch (Exception ignored) { }
    }

    public FilePointer(File file) {
        super(file);
    }

    public FilePointer(String pathname) {
        super(pathname);
    }

    public FilePointer(String parent, String child) {
        super(parent, child);
    }

    public FilePointer(File parent, String child) {
        super(parent, child);
    }

    public FilePointer(URI uri) {
        super(uri);
    }

    /**
     * Cached answer first: a collector Bundle holding a "canRead" key decides outright, even when
     * false. Without the key, or when the lookup throws, AdvancedFile.canRead decides and an
     * exception there becomes false.
     */
    @Override
    public boolean canRead() {
        try {
            if (VolumeDataCollector.isInitialized()) {
                VolumeDataCollector collector = VolumeDataCollector.get();
                if (collector != null) {
                    Bundle data = collector.getData(this);
                    if (data.containsKey("canRead"))
                        return data.getBoolean("canRead", false);
                }
            }
        } catch (Exception ignored) { }

        boolean result = false;
        try {
            result = super.canRead();
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * Same lookup as canRead with the "canWrite" key; canExecute below uses "canExecute".
     */
    @Override
    public boolean canWrite() {
        try {
            if (VolumeDataCollector.isInitialized()) {
                VolumeDataCollector collector = VolumeDataCollector.get();
                if (collector != null) {
                    Bundle data = collector.getData(this);
                    if (data.containsKey("canWrite"))
                        return data.getBoolean("canWrite", false);
                }
            }
        } catch (Exception ignored) { }

        boolean result = false;
        try {
            result = super.canWrite();
        } catch (Exception ignored) { }

        return result;
    }

    @Override
    public boolean canExecute() {
        try {
            if (VolumeDataCollector.isInitialized()) {
                VolumeDataCollector collector = VolumeDataCollector.get();
                if (collector != null) {
                    Bundle data = collector.getData(this);
                    if (data.containsKey("canExecute"))
                        return data.getBoolean("canExecute", false);
                }
            }
        } catch (Exception ignored) { }

        boolean result = false;
        try {
            result = super.canExecute();
        } catch (Exception ignored) { }

        return result;
    }

    /**
     * Success means the directory exists afterwards: mkdir on an existing directory fails in
     * AdvancedFile but returns true here through isDirectory.
     */
    @Override
    public boolean mkdir() {
        try {
            if (super.mkdir())
                return true;
        } catch (Exception ignored) {}

        return super.isDirectory();
    }

    @Override
    public boolean mkdirs() {
        try {
            if (super.mkdirs())
                return true;
        } catch (Exception ignored) {}

        return super.isDirectory();
    }

    /**
     * Returns true whenever the file exists after the attempt, including when it already existed,
     * so callers cannot tell a new file from an existing one.
     */
    @Override
    public boolean createNewFile() throws IOException {
        try {
            if (super.createNewFile())
                return true;
        } catch (Exception ignored) {}

        return super.exists();
    }

    /**
     * Success means the path no longer exists, so deleting a missing file returns true.
     */
    @Override
    public boolean delete() {
        try {
            if (super.delete())
                return true;
        } catch (Exception ignored) {}

        return !super.exists();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getCustomName() {
        return getName();
    }

    public String getNameWithoutExtension() {
        return TextTools.getNameWithoutExtension(getName());
    }

    public String getExtension() {
        return TextTools.getExtension(getName());
    }

    public String getFullExtension() {
        return TextTools.getFullExtension(getName());
    }

    /**
     * Calls AdvancedFile.canRead directly, bypassing the collector cache and any subclass
     * override; AccessFile.list uses it to tell an empty readable directory from an unreadable
     * one.
     */
    public boolean isFileReadable() {
        return super.canRead();
    }

    public boolean isFileModifiable() {
        return super.canWrite();
    }

    public boolean isRealFile() {
        try {
            return exists();
        } catch (Exception e) { }

        return false;
    }

    /**
     * Plain stream on this path that returns null instead of throwing when it cannot be opened,
     * which AccessFile takes as its cue to try root; context is unused here.
     */
    public InputStream openInputStream(Context context) {
        try {
            return new FileInputStream(this);
        } catch (FileNotFoundException e) { }

        return null;
    }

    public OutputStream openOutputStream(Context context) {
        try {
            return new FileOutputStream(this);
        } catch (FileNotFoundException e) { }

        return null;
    }

    /**
     * Formats the dynamically dispatched length() with ByteFormatter's byte units, so subclasses
     * such as AccessFile supply the size; null if anything throws.
     */
    public String getSize() {
        try {
            return ByteFormatter.get(ByteFormatter.byteDividers, ByteFormatter.byteUnits).format(this.length());
        } catch (Exception e) { }

        return null;
    }

    /**
     * Any File with an identical getPath string counts as equal whatever its class, so new
     * FilePointer("/a") equals new File("/a") from this side; other cases defer to AdvancedFile.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj instanceof File) {
            try {
                File fileObject = (File) obj;
                if (getPath().equals(fileObject.getPath()))
                    return true;
            } catch (Exception e) { }
        }

        return super.equals(obj);
    }

    /**
     * A source that is not a FilePointer is returned untouched. Otherwise the source's hook is
     * asked first, then the target's, each given the source, and the first non-null wins, else
     * source. An AccessFile source with a plain File target gets null from its hook, the target is
     * skipped, so the source comes back.
     */
    public static File modifySource(File source, File target) {
        File result = null;
        FilePointer sourcePointer = (source != null && source instanceof FilePointer ? (FilePointer) source : null);
        if (sourcePointer == null)
            return source;

        FilePointer pointer;

        try {
            if (source != null && source instanceof FilePointer) {
                pointer = (FilePointer) source;
                result = pointer.modifySource(sourcePointer);
            }

            if (result == null && target != null && target instanceof FilePointer) {
                pointer = (FilePointer) target;
                result = pointer.modifySource(sourcePointer);
            }
        } catch (Exception e) { }

        if (result != null)
            return result;

        return source;
    }

    /**
     * Mirror of modifySource for the target: the source's hook runs first, then the target's, both
     * given the target; a non-FilePointer target is returned untouched.
     */
    public static File modifyTarget(File source, File target) {
        File result = null;
        FilePointer targetPointer = (target != null && target instanceof FilePointer ? (FilePointer) target : null);
        if (targetPointer == null)
            return target;

        FilePointer pointer;

        try {
            if (source != null && source instanceof FilePointer) {
                pointer = (FilePointer) source;
                result = pointer.modifyTarget(targetPointer);
            }

            if (result == null && target != null && target instanceof FilePointer) {
                pointer = (FilePointer) target;
                result = pointer.modifyTarget(targetPointer);
            }
        } catch (Exception e) { }

        if (result != null)
            return result;

        return target;
    }

    /**
     * Hook that returns null here; the static modifySource and modifyTarget read null as keeping
     * the file unchanged.
     */
    public File modifySource(FilePointer file) {
        return null;
    }

    public File modifyTarget(FilePointer file) {
        return null;
    }
}
