/*
 * Records volume paths as keys of the underlying Storage, each mapped to a boolean validity flag,
 * and returns them either all together or only those flagged true. formatPath trims paths before
 * every write, lookup and removal, so surrounding whitespace never creates a separate entry. get
 * creates a single shared instance lazily.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class VolumePathStorage extends Storage
{
    /**
     * Synchronized so that concurrent first calls cannot build two instances; with a null Context
     * and no instance yet, it returns null.
     */
    public static synchronized VolumePathStorage get(Context context)
    {
        if (globalStorage == null && context != null)
            globalStorage = new VolumePathStorage(context);
        return globalStorage;
    }
    private static VolumePathStorage globalStorage;

    public VolumePathStorage(Context context)
    {
        super(context, "volume_paths");
    }

    protected String formatPath(String path)
    {
        if(path != null)
            return path.trim();
        else
            return null;
    }

    public void addPathsTo(Collection<String> dst)
    {
        // Copies keys as stored, without trimming them again; putPath already trimmed them.
        dst.addAll(getAll().keySet());
    }
    public void addValidPathsTo(Collection<String> dst)
    {
        Map<String, ?> storagePaths = getAll();
        for(Map.Entry<String, ?> entry : storagePaths.entrySet())
        {
            String path = entry.getKey();
            Object valid = entry.getValue();

            // A path counts as valid only when its stored value is a Boolean true; entries holding
            // any other type are skipped, not treated as errors.
            if(path != null && valid instanceof Boolean && (Boolean) valid)
                dst.add(path.trim());
        }
    }
    public List<String> getPaths()
    {
        return new ArrayList<String>(getAll().keySet());
    }
    public List<String> getValidPaths()
    {
        Map<String, ?> storagePaths = getAll();
        List<String> paths = new ArrayList<>(storagePaths.size());

        for(Map.Entry<String, ?> entry : storagePaths.entrySet())
        {
            String path = entry.getKey();
            Object valid = entry.getValue();

            if(path != null && valid instanceof Boolean && (Boolean) valid)
                paths.add(path.trim());
        }

        return paths;
    }
    public void putPath(String path, boolean valid)
    {
        if(path == null)
            return;

        path = formatPath(path);
        edit().putBoolean(path, valid).apply();
    }
    public boolean isValidPath(String path)
    {
        if(path == null)
            return false;

        path = formatPath(path);
        return getBoolean(path, false);
    }
    public void removePath(String path)
    {
        if(path == null)
            return;

        path = formatPath(path);
        edit().remove(path).apply();
    }

}
