/*
 * Walks a list of files and folders on a worker thread, adding up the total byte size and counting
 * files, folders and all entries, and reports progress to subclasses on the main thread.
 * calculate() stops any earlier walk, waits for its thread and then starts a new one. Folders are
 * walked with an explicit stack instead of recursion. While walking, onUpdate is posted at most
 * once per UPDATE_INTERVAL milliseconds, and onFinish is posted at the end with the totals and a
 * formatted size string.
 */
package com.dorrelor.utility.calculators;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorrelor.explorer.tools.ByteFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public abstract class MemoryLoader implements Runnable {

    /**
     * The minimum gap in milliseconds between two onUpdate posts.
     */
    private static final int UPDATE_INTERVAL = 200;

    private ArrayList<File> files;

    private Handler handler;

    private int count = 0;
    private int fileCount = 0;
    private int folderCount = 0;
    private long size = 0;
    private long lastUpdate;

    /**
     * Volatile because stop() clears it on the caller's thread while the worker polls it once for
     * each popped entry.
     */
    private volatile boolean running;

    private Thread worker;

    public MemoryLoader(@Nullable ArrayList<File> files) {
        this.files = files;
        if(this.files == null) {
            this.files = new ArrayList<>();
        }
        // The Handler is bound to the main looper, so onUpdate and onFinish run on the main thread
        // whichever thread builds the loader.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public MemoryLoader(@NonNull File... files) {
        this.files = new ArrayList<>();
        this.files.addAll(Arrays.asList(files));
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void calculate() {
        // Clearing running first makes the old walk leave its loop, so join returns and the new
        // run can reset the counters.
        stop();
        try {
            if (worker != null) {
                worker.join();
            }
            running = true;
            worker = new Thread(this);
            worker.start();
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        try {
            running = false;
        } catch (Exception ignored) {
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // The counters are reset on the worker thread at the start of each run. Files listed
        // directly add their length and count as files.
        size = 0;
        count = 0;
        fileCount = 0;
        folderCount = 0;
        try {
            for (File f : this.files) {
                if (f.isDirectory()) {
                    calculateSize(f);
                } else {
                    size += f.length();
                    ++count;
                    ++fileCount;
                }
            }
        } catch (Exception ignored) {
        }
        // runFinish is reached after a stop as well, so onFinish then gets the totals counted up
        // to that point.
        runFinish();
        running = false;
    }

    private void calculateSize(@Nullable File folder) {
        if(folder == null)
            return;
        if(!running)
            return;
        Stack<File> stack = new Stack<>();
        stack.push(folder);
        try {
            while (running && !stack.isEmpty()) {
                File cFolder = stack.pop();
                if (cFolder==null) {
                    continue;
                }
                // count grows for every popped entry, including the root folder itself and entries
                // that no longer exist.
                ++count;
                File[] folders = null;
                try {
                    folders = cFolder.listFiles();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // listFiles returns null for plain files, so an existing entry with no listing
                // counts as a file. An empty folder gives an empty array and still counts as a
                // folder.
                if (folders == null && cFolder.exists()) {
                    ++fileCount;
                    try {
                        size += cFolder.length();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if(folders == null)
                    continue;
                else {
                    ++folderCount;
                    for (File folderObj : folders) {
                        stack.push(folderObj);
                    }
                }
                runUpdate();
            }
        } catch (Exception ignored) {
        }
    }

    public long getCalculatedSize() {
        return size;
    }

    public int getCalculatedTotalCount() {
        return count;
    }

    public int getCalculatedFileCount() {
        return fileCount;
    }

    public int getCalculatedFolderCount() {
        return folderCount;
    }

    private String byteCountToString(long byteCount) {
        String sizeStr;
        try {
            sizeStr = ByteFormatter.get(ByteFormatter.byteDividers, ByteFormatter.byteUnits).format(byteCount);
        } catch (Exception ignored) {
            sizeStr = "";
        }
        return sizeStr;
    }

    private boolean canCallUpdate() {
        // The first call after construction, or after runFinish has reset lastUpdate, always
        // passes, so the first onUpdate of a run is not delayed.
        if(lastUpdate <= 0) {
            lastUpdate = System.currentTimeMillis();
            return true;
        } else if(lastUpdate+UPDATE_INTERVAL <= System.currentTimeMillis()) {
            lastUpdate = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void runUpdate() {
        if(canCallUpdate()) {
            if (size >= 0) {
                if(Thread.currentThread() == null)
                    return;
                if(Thread.currentThread().isInterrupted())
                    return;
                // The posted code reads count and size only when it runs on the main thread, so it
                // may show values newer than those at posting time.
                handler.post(() -> {
                    onUpdate(count, size, byteCountToString(size));
                });
            }
        }
    }

    private void runFinish() {
        if (size >= 0) {
            if(Thread.currentThread() == null)
                return;
            if(Thread.currentThread().isInterrupted())
                return;
            lastUpdate = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFinish(count, size, byteCountToString(size));
                }
            });
        }
    }

    public abstract void onUpdate(int itemCount, long size, String sizeString);
    public abstract void onFinish(int itemCount, long size, String sizeString);

}
