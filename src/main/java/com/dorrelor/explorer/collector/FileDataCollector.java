/*
 * Caches one metadata Bundle per path, built by running each registered Collector over the File in
 * list order. collect(File) builds and stores a Bundle on a cache miss or when forced. The list
 * overloads gather Bundles for many paths and can replace the whole cache with just those entries.
 * addCollector skips a collector whose class or equals already matches an entry, and otherwise
 * empties the cache so the next collect rebuilds with the new set. Cache access locks dataMap and
 * collector access locks collectorList; addCollector and collect take them in that order.
 */
package com.dorrelor.explorer.collector;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileDataCollector {

    /**
     * Lazily created shared instance returned by get(); other code can still build separate
     * instances with their own collector lists.
     */
    private static FileDataCollector dataHolder;

    public static FileDataCollector get(){
        if(dataHolder == null) dataHolder = new FileDataCollector();
        return dataHolder;
    }

    /**
     * Collectors run in list order on the same Bundle, so a later one writing the same key
     * replaces an earlier one's value.
     */
    private List<Collector> collectorList;
    /**
     * Keys compare by File.equals, so two File objects with the same path share one entry.
     */
    private HashMap<File, Bundle> dataMap;

    public FileDataCollector(){
        this(null);
    }

    /**
     * A null list becomes an empty one, and collect on such an instance then stores empty Bundles.
     */
    public FileDataCollector(List<Collector> collectorList){
        this.collectorList = collectorList;
        if(this.collectorList == null) this.collectorList = new ArrayList<>();
        dataMap = new HashMap<>();
    }

    public List<Collector> getCollectorList() {
        return collectorList;
    }

    public HashMap<File, Bundle> getDataMap(){
        return dataMap;
    }

    /**
     * Never runs collectors. A null path, a missing entry or a stored null all give a fresh empty
     * Bundle, so only wouldUpdate tells "not collected" apart from "collected nothing".
     */
    public Bundle getData(File path){
        if(path != null) synchronized (dataMap){
            if(dataMap.containsKey(path)){
                Bundle data = dataMap.get(path);
                if(data != null) return data;
            }
        }
        return new Bundle();
    }

    /**
     * dataMap is locked first so clearData, which locks it again reentrantly, runs with no collect
     * in between.
     */
    public void addCollector(Collector collector){
        synchronized (dataMap){
        synchronized (collectorList){
            boolean found = false;
            if(collector != null){
                Class<? extends Collector> collectorClass = collector.getClass();
                for(Collector item : collectorList){
                    if(item == null) continue;
                    Class<? extends Collector> itemClass = item.getClass();
                    if(itemClass == null) continue;
                    // A duplicate by class alone: a second new ReadAccessDataCollector() is
                    // ignored even though it is a distinct object.
                    if(collectorClass.equals(itemClass)){
                        found = true;
                    }
                    // equals is only tried until a match is found, and an exception thrown from it
                    // counts as no match.
                    if(!found)try{
                        if(collector.equals(item)){
                            found = true;
                        }
                    }catch (Exception e){}
                }
            }
            if(collector != null && !found) {
                collectorList.add(collector);
                // Cached Bundles lack the new collector's keys, so they are dropped to force a
                // rebuild.
                clearData();
            }
        }
        }
    }

    public void removeCollector(Collector collector){
        synchronized (collectorList){
            boolean found = false;
            Collector match = null;
            if(collector != null){
                Class<? extends Collector> collectorClass = collector.getClass();
                for(Collector item : collectorList){
                    if(item == null) continue;
                    Class<? extends Collector> itemClass = item.getClass();
                    if(itemClass == null) continue;
                    if(collectorClass.equals(itemClass)){
                        // Only the first class match is kept, so exactly one entry is removed.
                        if(!found) match = item;
                        found = true;
                    }
                    if(!found)try{
                        if(collector.equals(item)){
                            match = item;
                            found = true;
                        }
                    }catch (Exception e){}
                }
            }
            if(collector != null && found){
                collectorList.remove(match);
            }
        }
    }

    /**
     * True as soon as one non-null path has no cache entry; a null list gives false.
     */
    public boolean wouldUpdate(List<? extends File> paths){
        if(paths == null) return false;
        for(File path : paths){
            if(wouldUpdate(path)) return true;
        }
        return false;
    }

    /**
     * Presence of the key alone counts, so a path cached with an empty Bundle is not collected
     * again.
     */
    public boolean wouldUpdate(File path){
        if(path == null) return false;
        synchronized (dataMap){
            return !dataMap.containsKey(path);
        }
    }

    public void clearData(){
        synchronized (dataMap){
            dataMap.clear();
        }
    }

    public HashMap<File, Bundle> collect(List<? extends File> paths){
        return collect(paths, false);
    }

    /**
     * partial is passed as true, so cache entries for paths outside the list survive.
     */
    public HashMap<File, Bundle> collect(List<? extends File> paths, boolean forceUpdate){
        return collect(paths, true, forceUpdate);
    }

    /**
     * Holding the dataMap lock for the whole loop keeps the batch atomic. Example with partial
     * false: cache {a,b} and paths [b,c] end as {b,c}, with b's Bundle reused unless forced.
     */
    public HashMap<File, Bundle> collect(List<? extends File> paths, boolean partial, boolean forceUpdate){
        if(paths == null) return new HashMap<>();
        HashMap<File, Bundle> tmpDataMap;
        synchronized (dataMap){
            tmpDataMap = new HashMap<>();
            for(File path : paths){
                if(path == null) continue;
                Bundle data = collect(path, forceUpdate);
                if(data == null) data = new Bundle();
                tmpDataMap.put(path, data);
            }
            if(!partial){
                // Clearing after the loop is what lets entries read for the listed paths survive,
                // since they are put back from tmpDataMap.
                dataMap.clear();
                dataMap.putAll(tmpDataMap);
            }
        }
        // A new map, but its Bundles are the same objects held in the cache.
        return tmpDataMap;
    }

    public Bundle collect(File path){
        return collect(path, false);
    }

    /**
     * A collector that throws gets its stack trace printed while the rest still run, and keys it
     * put before throwing stay.
     */
    public Bundle collect(File path, boolean forceUpdate){
        if(path == null) return new Bundle();
        synchronized (dataMap){
            if(forceUpdate || !dataMap.containsKey(path)){
                Bundle data = new Bundle();
                synchronized (collectorList){
                for(Collector collector : collectorList){
                    try {
                        collector.onCollect(path, data);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                }
                // Stored even if every collector failed, so the path is not retried until forced
                // or cleared.
                dataMap.put(path, data);
                return data;
            }else return dataMap.get(path);
        }
    }

    /**
     * Implementations add keys to the Bundle for the given path and are called while both locks
     * are held.
     */
    public interface Collector{
        void onCollect(File path, Bundle data);
    }
}
