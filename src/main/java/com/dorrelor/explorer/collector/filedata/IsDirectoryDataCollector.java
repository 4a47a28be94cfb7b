/*
 * Collector that stores File.isDirectory for the path under the key isDirectory, and skips work
 * when the path or Bundle is null.
 */
package com.dorrelor.explorer.collector.filedata;

import android.os.Bundle;

import com.dorrelor.explorer.collector.FileDataCollector;

import java.io.File;

public class IsDirectoryDataCollector implements FileDataCollector.Collector {

    public static final String KEY = "isDirectory";

    @Override
    public void onCollect(File path, Bundle data) {
        if(path == null || data == null) return;
        data.putBoolean(KEY, path.isDirectory());
    }
}
