/*
 * Keeps VolumePathStorage in step with storage media broadcasts and asks the explorer to refresh.
 * onReceive turns the broadcast's data URI into an absolute path with getPath and getAbsFile. It
 * removes that path on eject, removal and bad removal, and records it with a mounted flag on
 * mount, unmount and unmountable. It then posts ExplorerActivity.callRefresh to the main looper
 * for those same six actions.
 */
package com.dorrelor.explorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorrelor.explorer.storages.VolumePathStorage;

import java.io.File;

public class MediaReceiver extends BroadcastReceiver {

    /**
     * Uses only the URI's path component, ignoring scheme and authority; a null URI or path yields
     * null, which makes onReceive skip the storage update.
     */
    protected File getPath(Uri uri){
        if(uri == null){
            return null;
        }

        String path = uri.getPath();

        if(path == null){
            return null;
        }

        File file = new File(path);

        return file;
    }

    /**
     * Falls back to the given file when getAbsoluteFile throws or returns null, so a non-null
     * input always gives a non-null result.
     */
    protected File getAbsFile(File file){
        if(file == null){
            return null;
        }

        File absFile = null;

        try {
            absFile = file.getAbsoluteFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(absFile == null){
            absFile = file;
        }

        return absFile;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null){
            String intentAction = intent.getAction();

            if(intentAction != null){
                try {
                    // When this lookup returns null, no path is recorded, but the refresh below
                    // still runs.
                    VolumePathStorage storage = VolumePathStorage.get(context);

                    if(storage != null){
                        // Any other action leaves -1, which matches neither branch below, so the
                        // storage is left untouched.
                        int action = -1;

                        switch (intentAction){
                            case Intent.ACTION_MEDIA_EJECT:
                                action = 0;
                                break;
                            case Intent.ACTION_MEDIA_REMOVED:
                                action = 1;
                                break;
                            case Intent.ACTION_MEDIA_BAD_REMOVAL:
                                action = 2;
                                break;
                            case Intent.ACTION_MEDIA_MOUNTED:
                                action = 3;
                                break;
                            case Intent.ACTION_MEDIA_UNMOUNTABLE:
                                action = 5;
                                break;
                            case Intent.ACTION_MEDIA_UNMOUNTED:
                                action = 4;
                                break;
                        }

                        if(action == 0 || action == 1 || action == 2){
                            File file = getAbsFile(getPath(intent.getData()));

                            if(file != null){
                                String path = file.getPath();

                                storage.removePath(path);
                            }
                        }
                        else if(action == 3 || action == 4 || action == 5){
                            // Mounted stores the path with true; unmounted and unmountable with false.
                            File file = getAbsFile(getPath(intent.getData()));

                            if(file != null){
                                String path = file.getPath();

                                storage.putPath(path, action == 3);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Kept in a separate try from the storage update, so a storage failure still
                // triggers the refresh.
                try {
                    switch (intentAction){
                        case Intent.ACTION_MEDIA_EJECT:
                        case Intent.ACTION_MEDIA_REMOVED:
                        case Intent.ACTION_MEDIA_BAD_REMOVAL:
                        case Intent.ACTION_MEDIA_MOUNTED:
                        case Intent.ACTION_MEDIA_UNMOUNTABLE:
                        case Intent.ACTION_MEDIA_UNMOUNTED:
                            Looper mainLooper = Looper.getMainLooper();

                            if(mainLooper == null){
                                return;
                            }

                            Handler handler = new Handler(mainLooper);

                            // The refresh runs later as a message on the main thread, and any
                            // exception it throws is dropped.
                            handler.post(()-> {
                                try {
                                    ExplorerActivity.callRefresh(context);
                                } catch (Exception ignored) {}
                            });
                            break;
                    }
                } catch (Exception ignored) {}
            }
        }
    }

}
