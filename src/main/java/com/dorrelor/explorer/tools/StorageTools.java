/*
 * Resolves directories and files under an app's internal storage and creates the directories on
 * disk. The three-argument getFileDirectory picks the location. An empty path gives the files
 * directory, and a path with usePrivateFileDir false is placed below the files directory.
 * Otherwise the first path segment names a directory obtained from Context.getDir, with the rest
 * nested inside it. getFile builds on that by appending a file name, every successful route passes
 * the directory through mkdirs, and failures yield null.
 */
package com.dorrelor.explorer.tools;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class StorageTools
{

    private StorageTools()
    {
        super();
    }

    public static final File getFileDirectory(Context context)
    {
        return getFileDirectory(context, null, true);
    }

    public static final File getFileDirectory(Context context, String fileDirectoryPath)
    {
        return getFileDirectory(context, fileDirectoryPath, true);
    }

    public static final File getFileDirectory(Context context, String fileDirectoryPath, boolean usePrivateFileDir)
    {
        if (context == null)
            return null;

        // A null, empty or whitespace-only path selects the files directory itself.
        if (fileDirectoryPath == null || fileDirectoryPath.trim().length() <= 0)
        {
            try
            {
                return mkdirs(context.getFilesDir());
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        } else if (!usePrivateFileDir)
        {
            try
            {
                File baseDir = context.getFilesDir();
                if (baseDir != null)
                    return mkdirs(new File(baseDir, fileDirectoryPath));
            } catch (Exception evt)
            {
                evt.printStackTrace();
            }

            return null;
        } else
        {
            try
            {
                String path = fileDirectoryPath.trim();
                char separator = File.separatorChar;
                /* first path segment, used as the app directory name */
                String dirname;
                /* remaining path below that directory */
                String childSubDirName;

                /* Skip leading directory separators */
                int start = 0;
                int count = path.length();
                // Leading separators are skipped so that "/cache/images" and "cache/images"
                // resolve to the same directory.
                while ((start < count) && (path.charAt(start) == separator))
                {
                    start++;
                }

                /* return if the path consists of separators only */
                if (start >= count)
                    return null;

                // Splits at the first separator after the leading ones: "/cache/images" gives
                // start 1, idx 6, end 6, dirname "cache" and childSubDirName "images"; "cache/"
                // gives an empty child, which is ignored below; a path with no separator uses the
                // whole remainder as dirname.
                int idx = path.indexOf(separator, start);
                int end = Math.min((idx >= 0) ? idx : path.length(), path.length() - 1);
                dirname = (idx >= 0) ? path.substring(start, end) : path.substring(start);
                childSubDirName = (idx >= 0) ? path.substring(end + 1) : null;

                File tmpResultDir = null;
                try
                {
                    // getDir creates the directory if needed; any exception leaves tmpResultDir
                    // null so the fallback below is tried.
                    tmpResultDir = context.getDir(dirname, Context.MODE_PRIVATE);
                } catch (Exception ex)
                {
                }

                if (tmpResultDir == null)
                {
                    // Before API 24 there is no getDataDir fallback, so a failed getDir ends in
                    // null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        File dataDir = context.getDataDir();
                        if (dataDir == null)
                            return null;
                        tmpResultDir = new File(dataDir, dirname);
                    }
                }

                if (tmpResultDir == null)
                    return null;

                if (childSubDirName != null && childSubDirName.length() > 0)
                    tmpResultDir = new File(tmpResultDir, childSubDirName);

                return mkdirs(tmpResultDir);
            } catch (Exception evt)
            {
                evt.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Returns the same File whether or not creation succeeded, so callers may receive a path that
     * does not exist.
     */
    public static final File mkdirs(File file)
    {
        if (file != null)
        {
            try
            {
                file.mkdirs();
            } catch (Exception evt)
            {
            }
        }

        return file;
    }

    public static final File getFile(Context context, String filename)
    {
        return getFile(context, null, true, filename);
    }

    public static final File getFile(Context context, String fileDirectoryPath, String filename)
    {
        return getFile(context, fileDirectoryPath, true, filename);
    }

    public static final File getFile(Context context, String fileDirectoryPath, boolean usePrivateFileDir, String filename)
    {
        File tmpResultDir = getFileDirectory(context, fileDirectoryPath, usePrivateFileDir);

        if (tmpResultDir == null)
            return null;

        // A null or empty name returns the directory itself rather than a file inside it.
        if (filename == null || filename.length() <= 0)
            return tmpResultDir;
        else
        {
            try
            {
                return new File(tmpResultDir, filename);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return tmpResultDir;
    }

}
