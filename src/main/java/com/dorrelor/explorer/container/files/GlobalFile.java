/*
 * File type with no behaviour of its own beyond VirtualFile that bundles the static setup of both
 * layers: setup initializes VirtualFile before FilePointer's volume data, and clean resets
 * VirtualFile with a null context.
 */
package com.dorrelor.explorer.container.files;

import android.content.Context;

import java.io.File;
import java.net.URI;

public class GlobalFile extends VirtualFile {

    public static void setup(Context context) {
        setup(context, false);
    }

    public static void setup(Context context, boolean reset) {
        try {
            VirtualFile.setup(context, reset);
            FilePointer.setup(context, reset);
        } catch (Exception ignored) { }
    }

    /**
     * Always returns true, even when the reset threw.
     */
    public static boolean clean() {
        try {
            VirtualFile.setup(null, true);
        } catch (Exception ignored) { }
        return true;
    }

    public GlobalFile(File file) {
        super(file);
    }

    public GlobalFile(String pathname) {
        super(pathname);
    }

    public GlobalFile(String parent, String child) {
        super(parent, child);
    }

    public GlobalFile(File parent, String child) {
        super(parent, child);
    }

    public GlobalFile(URI uri) {
        super(uri);
    }
}
