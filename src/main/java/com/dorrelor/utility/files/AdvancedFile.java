/*
 * Builds a java.io.File subclass whose derived files (parent, absolute, canonical, directory
 * entries, copies) are made by asking ClassHelper to construct the same runtime class, so a
 * subclass keeps its own type while moving through the file tree. The createWith overloads try
 * reflective construction with a matching constructor signature first and fall back to a plain
 * AdvancedFile when that yields nothing. The listFiles variants look up one (own class, String)
 * constructor and call it for every name returned by list(). Through Applicable, newInstance and
 * newInstanceFallback both produce copies of this path, and getUri turns the file into an Android
 * Uri.
 */
package com.dorrelor.utility.files;

import android.net.Uri;

import com.dorrelor.utility.interfaces.Applicable;
import com.zenvitec.helper.ClassHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class AdvancedFile extends File implements Applicable {

    public AdvancedFile(File dir) {
        // Only the path string of dir is kept; a null dir reaches File(String) as null, which
        // java.io.File rejects with a NullPointerException.
        super(dir != null ? dir.getPath() : null);
    }

    public AdvancedFile(String pathname) {
        super(pathname);
    }

    public AdvancedFile(String parent, String child) {
        super(parent, child);
    }

    public AdvancedFile(File parent, String child) {
        super(parent, child);
    }

    public AdvancedFile(URI uri) {
        super(uri);
    }

    /**
     * Empty, so applying this object to any target leaves the target unchanged.
     */
    @Override
    public void applyTo(Object object) {
    }

    @Override
    public Object newInstance() {
        // Resolves to createWith(File), which always falls back to a plain AdvancedFile, so this
        // never returns null.
        return createWith(this);
    }

    @Override
    public Object newInstanceFallback() {
        return new AdvancedFile(this);
    }

    /**
     * Returns null when params is null, when construction throws (the stack trace is printed), or
     * when the created object is not an AdvancedFile; callers must supply their own fallback.
     */
    public AdvancedFile createWith(Object[] params) {
        if (params != null) {
            try {
                Object o = ClassHelper.createInstance(getClass(), params);
                if (o != null && o instanceof AdvancedFile)
                    return (AdvancedFile) o;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public AdvancedFile createWith(Class<?>[] paramClasses, Object[] params) {
        if (paramClasses != null && params != null) {
            try {
                Object o = ClassHelper.createInstance(getClass(), paramClasses, params);
                if (o != null && o instanceof AdvancedFile)
                    return (AdvancedFile) o;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public AdvancedFile createWith(String pathname) {
        if (pathname != null) {
            // If the runtime class has no usable String constructor, the result is a base
            // AdvancedFile, so the subclass type is lost.
            AdvancedFile res = createWith(new Class<?>[] {String.class}, new Object[] {pathname});
            if (res != null)
                return res;
            else
                return new AdvancedFile(pathname);
        }
        return null;
    }

    public AdvancedFile createWith(File dir) {
        if (dir != null) {
            // Tries a String path constructor first, then one taking dir's exact runtime class;
            // for a plain File from super.getParentFile() the second attempt looks for a
            // constructor with a File parameter.
            AdvancedFile res = createWith(new Class<?>[] {String.class}, new Object[] {dir != null ? dir.getPath() : null});
            if (res != null)
                return res;
            res = createWith(new Class<?>[] {dir.getClass()}, new Object[] {dir});
            if (res != null)
                return res;
            else
                return new AdvancedFile(dir);
        }
        return null;
    }

    public AdvancedFile createWith(String parent, String child) {
        // Only child is required; a null parent is passed on, and File(String, String) then treats
        // child as the whole path.
        if (child != null) {
            AdvancedFile res = createWith(new Class<?>[] {String.class, String.class}, new Object[] {parent, child});
            if (res != null)
                return res;
            else
                return new AdvancedFile(parent, child);
        }
        return null;
    }

    public AdvancedFile createWith(File parent, String child) {
        if (child != null) {
            AdvancedFile res = createWith(new Class<?>[] {String.class, String.class}, new Object[] {parent != null ? parent.getPath() : null, child});
            if (res != null)
                return res;
            // With a null parent there is no parent class to match, so this object's own class
            // fills the first slot of the signature.
            res = createWith(new Class<?>[] {parent != null ? parent.getClass() : getClass(), String.class}, new Object[] {parent, child});
            if (res != null)
                return res;
            else
                return new AdvancedFile(parent, child);
        }
        return null;
    }

    public AdvancedFile createWith(URI uri) {
        if (uri != null) {
            AdvancedFile res = createWith(new Class<?>[] {URI.class}, new Object[] {uri});
            if (res != null)
                return res;
            else
                return new AdvancedFile(uri);
        }
        return null;
    }

    public AdvancedFile copy() {
        // Same result as newInstance: the File overload of createWith, with its own fallback.
        AdvancedFile res = createWith(this);
        if (res != null)
            return res;
        else
            return new AdvancedFile(this);
    }

    public java.lang.String getParent () {
        return super.getParent();
    }

    /**
     * Null from super (no parent in the path) is returned as is; otherwise the plain File is
     * rewrapped so the caller gets this object's type where reflection allows.
     */
    public java.io.File getParentFile () {
        File res = super.getParentFile();
        if (res == null)
            return null;

        return createWith(res);
    }

    public java.lang.String getAbsolutePath () {
        return super.getAbsolutePath();
    }

    public java.io.File getAbsoluteFile () {
        File res = super.getAbsoluteFile();
        if (res == null)
            return null;

        return createWith(res);
    }

    public java.lang.String getCanonicalPath () throws java.io.IOException {
        return super.getCanonicalPath();
    }

    /**
     * An IOException from resolving the canonical path propagates before any wrapping happens.
     */
    public java.io.File getCanonicalFile () throws java.io.IOException {
        File res = super.getCanonicalFile();
        if (res == null)
            return null;

        return createWith(res);
    }

    public java.lang.String[] list () {
        return super.list();
    }

    /**
     * A null filter returns the unfiltered array, and a null list (not a directory or a read
     * error) is returned as null.
     */
    public java.lang.String[] list (java.io.FilenameFilter filter) {
        String[] list = list();
        if (list == null || filter == null)
            return list;

        int len = list.length;
        // Initial capacity is half the entry count but at least 5, e.g. 20 names start with room
        // for 10.
        List<String> res = new ArrayList<>( Math.max(len / 2, 5));

        for(int i = 0; i < len; i++) {
            String s = list[i];
            if (filter == null || filter.accept(this, s))
                res.add(s);
        }

        return res.toArray(new String[0]);
    }

    public java.io.File[] listFiles () {
        String[] strings = list();
        if (strings == null)
            return null;

        int len = strings.length;

        try {
            // A failure on one entry is caught inside the loop and skips just that entry; a
            // failure of the lookup itself falls to the outer catch, which returns an empty array
            // instead of null.
            Constructor<?> constructor = ClassHelper.findConstructor(getClass(), new Class<?>[] {getClass(), String.class});
            List<AdvancedFile> res = new ArrayList<>(len);

            for(int i = 0; i < len; i++) {
                String s = strings[i];
                Object o;

                try {
                    o = constructor.newInstance(this, s);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    o = null;
                }

                if (o != null)
                    if (o instanceof AdvancedFile)
                        res.add((AdvancedFile) o);
            }

            return res.toArray(new File[0]);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Reached only after a caught failure, so null from this method means only that list()
        // returned null.
        return new File[0];
    }

    public java.io.File[] listFiles (java.io.FilenameFilter filter) {
        String[] list = list();
        if (list == null)
            return null;

        int len = list.length;

        try {
            Constructor<?> constructor = ClassHelper.findConstructor(getClass(), new Class<?>[] {getClass(), String.class});
            List<AdvancedFile> res = new ArrayList<>(Math.max(len / 2, 5));

            for(int i = 0; i < len; i++) {
                String s = list[i];

                // Names are filtered before any construction, so rejected entries cost no
                // reflective call.
                if (filter == null || filter.accept(this, s)) {
                    Object o;

                    try {
                        o = constructor.newInstance(this, s);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        o = null;
                    }

                    // Entries whose construction failed are dropped, so the array can be shorter
                    // than the accepted names.
                    if (o == null)
                        continue;
                    if (o instanceof AdvancedFile)
                        res.add((AdvancedFile) o);
                }
            }

            return res.toArray(new File[0]);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return new File[0];
    }

    public java.io.File[] listFiles (java.io.FileFilter filter) {
        String[] strings = list();
        if (strings == null)
            return null;

        int len = strings.length;

        try {
            // Same constructor lookup as the other listFiles variants, so its failure gives an
            // empty array.
            Constructor<?> constructor = ClassHelper.findConstructor(getClass(), new Class<?>[] {getClass(), String.class});
            List<AdvancedFile> res = new ArrayList<>(Math.max(len / 2, 5));

            for(int i = 0; i < len; i++) {
                String s = strings[i];
                Object o;

                try {
                    o = constructor.newInstance(this, s);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    o = null;
                }

                if (o == null)
                    continue;
                if (o instanceof AdvancedFile) {
                    AdvancedFile af = (AdvancedFile) o;
                    // This filter needs a File, so every entry is constructed before it can be
                    // rejected.
                    if (filter == null || filter.accept(af))
                        res.add(af);
                }
            }

            return res.toArray(new File[0]);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return new File[0];
    }

    public Uri getUri() {
        try {
            // Produces a file-scheme Uri from this path; any exception is swallowed and null is
            // returned.
            return Uri.fromFile(this);
        } catch (Exception ex) {
        }
        return null;
    }

}
