/*
 * Collector that stores a readable flag under isFileReadable. A FilePointer answers through its
 * own isFileReadable. Any other path is rebuilt as a plain java.io.File from its path string, so a
 * subclass override of canRead is bypassed. Null input is skipped.
 */
package com.dorrelor.explorer.collector.filedata;

import android.os.Bundle;

import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.container.files.FilePointer;

import java.io.File;

public class IsReadableDataCollector implements FileDataCollector.Collector {

    public static final String KEY = "isFileReadable";

    @Override
    public void onCollect(File path, Bundle data) {
        if(path == null || data == null) return;
        if(path instanceof FilePointer) data.putBoolean(KEY, ((FilePointer)path).isFileReadable());
        else data.putBoolean(KEY, new File(path.getPath()).canRead());
    }
}
