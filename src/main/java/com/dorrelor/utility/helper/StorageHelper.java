package com.dorrelor.utility.helper;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storage volumes the system knows: the primary storage and every directory under the
 * storage root that Environment accepts as a volume.
 */
public final class StorageHelper {

    private StorageHelper() {}

    /**
     * @param mountedOnly Leave out volumes that are not mounted (read-only counts as mounted)
     */
    public static List<StorageVolume> getStorages(boolean mountedOnly) {
        List<StorageVolume> volumes = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && (!mountedOnly || isMounted(Environment.getExternalStorageState())))
            volumes.add(new StorageVolume(primary, StorageVolume.Type.INTERNAL));

        File root = Build.VERSION.SDK_INT >= 30 ? Environment.getStorageDirectory() : new File("/storage");
        File[] children = root.listFiles();
        if (children == null) return volumes;
        for (File child : children) {
            if (child.equals(primary) || !child.isDirectory()) continue;
            boolean removable;
            try {
                removable = Environment.isExternalStorageRemovable(child);
                if (mountedOnly && !isMounted(Environment.getExternalStorageState(child))) continue;
            } catch (IllegalArgumentException notAVolume) {
                continue;
            }
            volumes.add(new StorageVolume(child, removable ? StorageVolume.Type.USB : StorageVolume.Type.EXTERNAL));
        }
        return volumes;
    }

    private static boolean isMounted(String state) {
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static final class StorageVolume {

        /**
         * INTERNAL is the primary storage, USB a removable volume, EXTERNAL any other volume.
         */
        public enum Type { INTERNAL, EXTERNAL, USB }

        public final File file;
        private final Type type;

        StorageVolume(File file, Type type) {
            this.file = file;
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }
}
