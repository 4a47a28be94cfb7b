/*
 * Asks the user for storage access when a file's drive volume cannot be both read and written.
 * fetchPermissionFor maps the file to its drive volume root and throttles repeat requests for the
 * same root. fetchPermissionInternalFor checks access, first through VolumeDataCollector data or
 * plain File checks and then through DocFileFetcher. If access is still missing, it starts the
 * newest supported system access activity with a request code taken from the ID pool. The path it
 * requests is left in LAST_REQUESTED_PATH. requestMap keeps the time of the last request per
 * volume root and is shared by all callers.
 */
package com.dorrelor.explorer.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.VolumeDataCollector;
import com.dorrelor.explorer.helper.StorageLoadingHelper;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.general.registry.PoolRegistry;
import com.zenvitec.ids.ID;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PermissionFetcher {

    /**
     * Keys are volume root paths; values are System.currentTimeMillis() at the last attempt. It is
     * created lazily and used only inside blocks synchronized on it.
     */
    private static Map<String, Long> requestMap = null;
    /**
     * Holds the path passed to the last access request, or null if that path could not be read.
     */
    public static String LAST_REQUESTED_PATH = null;

    /**
     * Unless forceLocation is set, the call does nothing while an AppActivity is not ready, and it
     * also does nothing when a request for the same volume root happened within the last 20
     * seconds. Only files on a volume that StorageHolder marks as a drive lead to a request.
     */
    public static void fetchPermissionFor(Activity activity, File file, boolean forceLocation) {
        if (activity == null) {
            return;
        }
        if (file == null) {
            return;
        }
        try {
            if (!forceLocation) {
                if (activity instanceof AppActivity) {
                    if (!((AppActivity) activity).isReady()) {
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        File rootPath = null;
        try {
            StorageHolder holder = StorageHolder.init(activity);
            if (holder != null) {
                StorageHolder.Volume volume = holder.getVolumeByFile(file, 4);
                if (volume != null) {
                    if (volume.isDrive()) {
                        rootPath = volume.getVolume();
                    }
                }
            }
        } catch (Exception ignore) {

        }
        if (rootPath == null) {

            // no drive volume found for this file
            return;
        }

        String requestMapKey = null;
        try {
            requestMapKey = rootPath.getPath();
        } catch (Exception ignore) {

        }
        try {
            if (requestMap == null) {
                requestMap = new HashMap<>();
            }
            synchronized (requestMap) {
                if (!forceLocation) {
                    if (requestMapKey != null) {
                        long currentTimeMillis = System.currentTimeMillis();
                        Long requestTimeMillis = requestMap.get(requestMapKey);
                        if (requestTimeMillis != null) {
                            // The window is 1000 * 20 = 20000 ms, and the >= means a call exactly
                            // 20000 ms later is still skipped. For example, a first call at t=0
                            // blocks calls up to t=20000, and the first call after that goes
                            // through.
                            if (requestTimeMillis + (1000 * 20) >= currentTimeMillis) {
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {

        }
        // The timestamp below is stored whether or not a request was actually started, so a volume
        // that already has access also won't be checked again for 20 seconds.
        fetchPermissionInternalFor(activity, rootPath);
        if (requestMapKey != null) {
            try {
                if (requestMap == null) {
                    requestMap = new HashMap<>();
                }
                synchronized (requestMap) {
                    long currentTimeMillis = System.currentTimeMillis();
                    requestMap.put(requestMapKey, currentTimeMillis);
                }
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Returns true only when a system access activity was started. It returns false when access
     * already exists or when no intent could be started.
     */
    private static boolean fetchPermissionInternalFor(Activity activity, File file) {
        if (activity == null) {
            return false;
        }
        if (file == null) {

            return false;
        }
        boolean read = false, write = false, collected = false;
        try {
            if (VolumeDataCollector.isInitialized()) {
                VolumeDataCollector collector = VolumeDataCollector.get(activity);
                if (collector != null) {
                    Bundle b = collector.getData(file);
                    // The collector's values are used only when both keys are present; otherwise
                    // File.canRead and File.canWrite decide.
                    if (b.containsKey("canRead") && b.containsKey("canWrite")) {
                        read = b.getBoolean("canRead", false);
                        write = b.getBoolean("canWrite", false);
                        collected = true;
                    }
                }
            }
        } catch (Exception ignore) {

        }
        if (!collected) {
            try {
                read = file.canRead();
            } catch (Exception ignore) {

            }
            try {
                write = file.canWrite();
            } catch (Exception ignore) {

            }
        }
        if (read && write) {

            return false;
        }

        try {
            // Even when plain file access is missing, a readable and writable DocumentFile from
            // DocFileFetcher counts as enough access, and no request is made.
            DocumentFile docFile = DocFileFetcher.getSafe(activity, file, false);
            if (docFile != null) {
                if (docFile.exists()) {
                    if (docFile.canRead()) {
                        if (docFile.canWrite()) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ignore) {

        }

        String keyString = null;
        try {
            keyString = file.getPath();
        } catch (Exception ignore) {

        }
        LAST_REQUESTED_PATH = keyString;

        PoolRegistry.Id.initialize();

        // The request code is tied to the volume path. A result of -1 from the pool falls back to
        // the fixed code 1111.
        int requestCode = ID.next("id_pool__request_codes", keyString);
        if (requestCode == -1) {
            requestCode = 1111; // fallback request code
        }

        boolean requested = false;
        boolean prompt = false;
        String promptText = null;
        try {
            // On Q and later, the volume's own document-tree intent is used, and the user gets a
            // toast explaining what to pick.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                StorageManager manager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume volume = manager.getStorageVolume(file);
                if (volume != null) {

                    Intent intent = volume.createOpenDocumentTreeIntent();

                    if (intent != null) {

                        activity.startActivityForResult(intent, requestCode);

                        requested = true;
                        prompt = true;
                    }
                }
            }
        } catch (Exception ignore) {

        }
        // 24 - 28
        try {
            if (!requested) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    StorageManager manager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume volume = manager.getStorageVolume(file);
                    if (volume != null) {

                        // On N and later, when the Q branch did not start anything, this asks for
                        // access to the whole volume. The null argument means no subdirectory is
                        // chosen, and no toast is shown.
                        Intent intent = volume.createAccessIntent(null);

                        if (intent != null) {

                            activity.startActivityForResult(intent, requestCode);

                            requested = true;
                            prompt = false;
                        }
                    }
                }
            }
        } catch (Exception ignore) {

        }
        // 21 - 23
        try {
            if (!requested) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // As a last resort, the generic tree picker is shown; EXTRA_SHOW_ADVANCED asks
                    // it to include advanced storage roots.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    intent.putExtra(DocumentsContract.EXTRA_SHOW_ADVANCED, true);

                    activity.startActivityForResult(intent, requestCode);

                    requested = true;
                    prompt = true;
                }
            }
        } catch (Exception ignore) {

        }
        // The toast is shown only for the tree-picker routes, where the user must choose the
        // folder. The string's placeholders are replaced as follows: @t becomes the storage name
        // (or nothing), @n the file name, and @p the absolute path.
        if (prompt) {
            try {
                promptText = activity.getString(R.string.prompt_action_open_document);
                if (promptText != null) {
                    if (promptText.length() > 0) {
                        String tagString = null;
                        try {
                            tagString = StorageLoadingHelper.getStorageName(
                                    activity,
                                    file,
                                    true,
                                    0
                            );
                        } catch (Exception ignore) {

                        }
                        String nameString = file.getName();
                        String pathString = file.getAbsolutePath();
                        if (nameString != null) {
                            if (pathString != null) {
                                if (tagString != null) {
                                    promptText = promptText.replace("@t", tagString);
                                } else {
                                    promptText = promptText.replace("@t", "");
                                }
                                promptText = promptText.replace("@n", nameString);
                                promptText = promptText.replace("@p", pathString);
                                Toast.makeText(activity, promptText, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } catch (Exception ignore) {

            }
        }
        // When nothing was started, the request code is given back to the pool, since no activity
        // result will arrive for it.
        if (!requested) {
            ID.remove("id_pool__request_codes", requestCode);
        }
        return requested;
    }

}
