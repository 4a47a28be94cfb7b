/*
 * Collector that records whether the path exists under the key exists, and does nothing when the
 * path or Bundle is null.
 */
package com.dorrelor.explorer.collector.filedata;

import android.os.Bundle;

import com.dorrelor.explorer.collector.FileDataCollector;

import java.io.File;

public class FileExistsDataCollector implements FileDataCollector.Collector{

    public static final String KEY = "exists";

    @Override
    public void onCollect(File path, Bundle data) {
        if(path == null || data == null) return;
        data.putBoolean(KEY, path.exists());
    }
}
