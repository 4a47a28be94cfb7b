/*
 * Keeps one shared instance holding a Bundle of read, write and execute flags for each storage
 * volume from StorageHolder with isSection true. The gathering goes through a FileDataCollector.
 * The static get overloads all end in one method. It builds the instance on the first call with a
 * context, or again when forced, on the calling thread or a new one, then runs an optional
 * callback. Construction calls update, which lists the volumes, wraps each in a GlobalFile and
 * replaces the collector cache with entries for just those. getData maps any file to its volume
 * and returns that volume's Bundle.
 */
package com.dorrelor.explorer.collector;

import android.content.Context;
import android.os.Bundle;

import com.dorrelor.explorer.collector.filedata.ExecuteAccessDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.collector.filedata.WriteAccessDataCollector;
import com.dorrelor.explorer.container.files.GlobalFile;
import com.dorrelor.explorer.holder.StorageHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class VolumeDataCollector {

    private static VolumeDataCollector volumeDataCollector;
    /**
     * Set while a creation runs, so a non-forced get does not start a second one.
     */
    private static boolean isCreating;

    public static VolumeDataCollector get(){
        return get(null);
    }

    public static VolumeDataCollector get(final Context context){
        return get(context, false);
    }

    public static VolumeDataCollector get(final Context context, boolean forceUpdate){
        return get(context, forceUpdate, false, null);
    }

    public static VolumeDataCollector get(final Context context, boolean forceUpdate, boolean runAsync){
        return get(context, forceUpdate, runAsync, null);
    }

    public static VolumeDataCollector get(final Context context, boolean runAsync, final Runnable callback){
        return get(context, false, runAsync, callback);
    }

    /**
     * Async creations synchronize here so two background creators never construct at once.
     */
    private static Object lockObj = new Object();

    /**
     * Synchronous creation returns the new instance, or null if construction threw. Async creation
     * usually returns null because the field was just cleared; the instance appears when the
     * thread finishes, and the callback then runs.
     */
    public static VolumeDataCollector get(final Context context, boolean forceUpdate, final boolean runAsync, final Runnable callback){
        // Without a forced update only the first call creates the instance, later ones just refresh its context
        if(context == null || !(forceUpdate || (volumeDataCollector == null && !isCreating))){
            if(context != null && volumeDataCollector != null) volumeDataCollector.setContext(context);
            return volumeDataCollector;
        }
        // Cleared first, so isInitialized stays false until the new instance exists.
        volumeDataCollector = null;
        final ArrayList<FileDataCollector.Collector> collectors = new ArrayList<>();
        // Each instance gets its own list, but all share the same three default collector objects.
        collectors.addAll(Arrays.asList(DEFAULT_COLLECTORS));
        final Runnable creator = new Runnable() {
            @Override
            public void run() {
                try {
                    if (runAsync) {
                        if (lockObj == null) lockObj = new Object();
                        synchronized (lockObj) {
                            // true is passed as fromAsync, which makes update call waitForLoading
                            // on the holder.
                            runCreator(true);
                        }
                    } else runCreator(false);
                } finally {
                    isCreating = false;
                }
            }

            private void runCreator(boolean locked) {
                isCreating = true;
                try {
                    // A failed constructor leaves the field null, and the callback still runs.
                    volumeDataCollector = new VolumeDataCollector(context, collectors, locked);
                } catch (Exception e) {}
                isCreating = false;
                try {
                    if (callback != null) callback.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            isCreating = true;
            if (!runAsync) {
                creator.run();
            }else try{
                // If no thread can be started, creation falls back to running inline.
                new Thread(creator).start();
            }catch (Exception e){
                creator.run();
            }
        } catch(Throwable t){
            t.printStackTrace();
            isCreating = false;
        }
        return volumeDataCollector;
    }

    public static boolean isCreating(){
        return isCreating;
    }

    public static boolean isInitialized(){
        // True only once an instance exists and no creation is marked as running.
        return volumeDataCollector != null && !isCreating;
    }

    public static void release(){
        // The next get with a context builds a fresh instance.
        volumeDataCollector = null;
    }

    private static final FileDataCollector.Collector[] DEFAULT_COLLECTORS = new FileDataCollector.Collector[]{
            new ReadAccessDataCollector(), new WriteAccessDataCollector(), new ExecuteAccessDataCollector()
    };

    private Context context;
    private FileDataCollector collector;

    public VolumeDataCollector(final Context context, ArrayList<FileDataCollector.Collector> collectors, boolean fromAsync){
        // Runs first, so a null context throws before any collecting happens.
        setContext(context);
        collector = new FileDataCollector(collectors);
        update(false, fromAsync);
    }

    public void setContext(Context context){
        if(context == null) throw new NullPointerException("Missing context");
        this.context = context;
    }

    public FileDataCollector getCollector() {
        return collector;
    }

    public HashMap<File, Bundle> getDataMap(){
        if(collector != null) return collector.getDataMap();
        return new HashMap<>();
    }

    /**
     * The file is resolved to its volume root, and that root's cached Bundle is returned. An empty
     * Bundle comes back when no volume matches, StorageHolder fails, or the root was never
     * collected.
     */
    public Bundle getData(File volumePath){
        File volume = null;
        try{
            StorageHolder holder = getStorageHolder(false);
            if(holder != null){
                StorageHolder.Volume holderVolume = holder.getVolumeByFile(volumePath, STORAGE_FLAGS);
                if(holderVolume != null) volume = holderVolume.getVolume();
            }
        }catch (Exception e){}
        if(volume != null && collector != null) return collector.getData(volume);
        return new Bundle();
    }

    /**
     * Returns true only when a collection ran. forceUpdate empties the cache and refreshes
     * StorageHolder so every volume is collected again; otherwise collection happens only if some
     * volume lacks an entry.
     */
    public synchronized boolean update(boolean forceUpdate, boolean skipAsyncloading){
        if(collector == null) return false;
        if(forceUpdate) collector.clearData();
        StorageHolder holder = getStorageHolder(forceUpdate);
        if(holder == null) return false;
        if(skipAsyncloading) holder.waitForLoading();
        ArrayList<GlobalFile> volumes = new ArrayList<>();
        Iterator<StorageHolder.Volume> volumesIterator = StorageHolder.getVolumeIterator(STORAGE_FLAGS);
        while (volumesIterator.hasNext()){
            StorageHolder.Volume volume = volumesIterator.next();
            // Volumes with isSection false or a null root are left out.
            if(volume == null || !volume.isSection()) continue;
            File volumePath = volume.getVolume();
            if(volumePath != null) volumes.add(new GlobalFile(volumePath));
        }
        try {
            if (!collector.wouldUpdate(volumes)) return false;
            // With partial false, volumes no longer listed lose their entries, while cached ones
            // keep their Bundles because forceUpdate is false.
            collector.collect(volumes, false, false);
        } catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * With reinit, refresh is tried first and init is used if it returns null. Any exception ends
     * the attempt and returns null.
     */
    private StorageHolder getStorageHolder(boolean reinit){
        StorageHolder holder = null;
        try {
            if(reinit) holder = StorageHolder.refresh(context);
            if(holder == null) holder = StorageHolder.init(context);
        }catch (Exception e){}
        return holder;
    }

    /**
     * Flag value passed to every StorageHolder volume lookup in this class.
     */
    private static final int STORAGE_FLAGS = 0;
}
