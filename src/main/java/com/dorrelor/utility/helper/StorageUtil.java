/*
 * Collects candidate storage root paths from environment variables and the platform. If
 * EMULATED_STORAGE_TARGET is set, it is used with the numeric user folder appended when one is
 * found. Otherwise the app's external files directories are trimmed back to their roots, or below
 * Android M the EXTERNAL_STORAGE variable or a probe of known mount points is used. Every entry of
 * SECONDARY_STORAGE is then added. The variables are read once when the class is initialized, and
 * results are merged into a set, so duplicates collapse but the order of the returned array is not
 * fixed. Only the known mount points are checked for existence.
 */
package com.dorrelor.utility.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class simplifies and makes it possible to get all available
 * external storage path information on even very low devices.
 */
public final class StorageUtil {

    /**
     * Returns null both when the variable is unset and when reading it throws, so callers treat
     * the two cases alike through isEmpty.
     */
    private static @Nullable String getenv(@NonNull String name) {
        String r = null;
        try {
            r = System.getenv(name);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return r;
    }

    private static boolean isEmpty(@Nullable CharSequence cs) {
        return cs == null || cs.length() <= 0;
    }
    /**
     * Walks the text by code point rather than by char, so a supplementary character is stepped
     * over as one unit, and Character.isDigit accepts any Unicode decimal digit, not only ASCII.
     * An empty text yields true, which is why the caller checks isEmpty first.
     */
    private static boolean isDigitsOnly(@NonNull CharSequence cs) {
        int de = 0;
        int cp;
        for (int i = 0, c = cs.length(); i < c; i += de)
        {
            cp = Character.codePointAt(cs, i);
            if (!Character.isDigit(cp))
            {
                return false;
            }
            de = Character.charCount(cp);
        }

        return true;
    }

    /**
     * Read once during class initialization; later changes to the process environment are not
     * seen.
     */
    private static final String EXTERNAL_STORAGE = getenv("EXTERNAL_STORAGE");
    private static final String SECONDARY_STORAGES = getenv("SECONDARY_STORAGE");
    private static final String EMULATED_STORAGE_TARGET = getenv("EMULATED_STORAGE_TARGET");
    private static final String[] KNOWN_PHYSICAL_PATHS = new String[] {
            "/storage/sdcard0",
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/sdcard1",
            "/sdcard2",
            "/storage/microsd"
    };

    @SuppressLint("SdCardPath")
    @NonNull
    public static String[] getStorageDirectories(@Nullable Context context) {
        Set<String> availableDirectoriesSet = new HashSet<>();

        // When set, the emulated target replaces the external-storage lookup; secondary storages
        // are added in both cases.
        if (!isEmpty(EMULATED_STORAGE_TARGET)) {
            availableDirectoriesSet.add(getEmulatedStorageTarget());
        } else {
            availableDirectoriesSet.addAll(getExternalStorage(context));
        }
        Collections.addAll(availableDirectoriesSet, getAllSecondaryStorages());

        // The set is copied in hash order, so callers cannot rely on the order of the entries.
        return availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
    }

    /**
     * Gets all the external storage path's
     *
     * @param context the context
     * @return all external path including the emulated external storage
     */
    @NonNull
    private static Set<String> getExternalStorage(@Nullable Context context) {
        Set<String> availableDirectoriesSet = new HashSet<>();

        // From Android M on, each app-specific external directory is cut back to the part before
        // its Android folder; for example /storage/emulated/0/Android/data/app/files becomes
        // /storage/emulated/0/, keeping the trailing separator. Null entries are skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(File f : getExternalFilesDirs(context, null)) {
                if(f == null)
                    continue;

                String path = f.getAbsolutePath();
                int indexOfAndroid = path.indexOf("Android/data");
                // The exact spelling is tried first, then a lowercase match, then any "android"
                // text; a path that matches none of them contributes nothing.
                if (indexOfAndroid < 0)
                    indexOfAndroid = path.toLowerCase().indexOf("android/data");
                if (indexOfAndroid < 0)
                    indexOfAndroid = path.toLowerCase().indexOf("android");

                if (indexOfAndroid >= 0) {
                    path = path.substring( /* startIndex */ 0, indexOfAndroid);
                    availableDirectoriesSet.add( path);
                }
            }
        } else {
            // Below Android M the EXTERNAL_STORAGE variable wins, and the known physical paths are
            // probed only when it is unset or empty.
            String externalStorage = EXTERNAL_STORAGE;
            if (isEmpty(externalStorage)) {
                availableDirectoriesSet.addAll(getAvailablePhysicalPaths());
            } else {
                availableDirectoriesSet.add(externalStorage);
            }
        }
        return availableDirectoriesSet;
    }

    /**
     * Gets the emulated storage target.<br>
     * <b>The user id is only appended with Android 4.2 and higher.</b>
     *
     * @return the emulated storage target, followed by the numeric user id if one was found
     */
    @SuppressLint("SdCardPath")
    @NonNull
    private static String getEmulatedStorageTarget() {
        String rawUserId = "";

        // Only from Android 4.2 on is the last folder of the external storage directory examined;
        // for /storage/emulated/0 the split ends in "0", which is all digits, so the result
        // becomes the target plus the separator plus "0". A non-numeric last folder or a failed
        // lookup leaves the bare target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            File f = null;
            try {
                f = Environment.getExternalStorageDirectory();
            }catch (Exception e) {
                e.printStackTrace();
            }
            if(f != null) {
                String path = f.getAbsolutePath();
                String[] folders = path.split(File.separator);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                if (!isEmpty(lastFolder) && isDigitsOnly(lastFolder)) {
                    isDigit = true;
                }
                if (isDigit) {
                    rawUserId = lastFolder;
                }
            }
        } else {
            rawUserId = "";
        }

        if (isEmpty(rawUserId)) {
            return EMULATED_STORAGE_TARGET;
        } else {
            return EMULATED_STORAGE_TARGET + File.separator + rawUserId;
        }
    }

    /**
     * Gets all secondary storage path's
     *
     * @return all secondary external storage path's
     */
    @NonNull
    private static String[] getAllSecondaryStorages() {
        // The variable can list several roots joined by File.pathSeparator, a colon on Android,
        // and each root becomes its own entry; an unset or empty variable gives an empty array.
        if (!isEmpty(SECONDARY_STORAGES)) {
            // All Secondary SD-CARDs split into array
            return SECONDARY_STORAGES.split(File.pathSeparator);
        }
        return new String[0];
    }

    @NonNull
    private static List<String> getAvailablePhysicalPaths() {
        List<String> availablePhysicalPaths = new ArrayList<>();
        // Each known path is kept only if it exists at call time; a failure while checking one
        // path is printed, and the scan goes on with the next.
        for (String path : KNOWN_PHYSICAL_PATHS) {
            try {
                File file = new File(path);
                boolean exists = file.exists();
                if (exists) {
                    availablePhysicalPaths.add(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return availablePhysicalPaths;
    }

    @TargetApi(19)
    @NonNull
    private static File[] getExternalFilesDirs(@Nullable Context context, @Nullable String type) {
        File[] files = null;
        try {
            // A null context throws inside the try, and this or any other failure is printed and
            // yields an empty array, so callers can always iterate the result. Before KitKat only
            // the primary directory is returned, in a one-element array whose entry may be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                files = context.getExternalFilesDirs(type);
            else
                files = new File[]{ context.getExternalFilesDir(type) };
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (files == null)
            files = new File[0]; // return empty array
        return files;
    }

}
