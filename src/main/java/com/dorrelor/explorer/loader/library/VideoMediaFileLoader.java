/*
 * Presents video files from the platform media store as a two-level virtual tree: the root "/"
 * holds one directory item per bucket display name, usually the containing folder's name, and
 * "/<bucket>" holds the readable videos in that bucket. load inspects the path. At the root it
 * rebuilds the bucket-to-paths map from a new cursor and turns it into directory items; below the
 * root it keeps cursor rows whose bucket equals the path's last segment. That shared map is why
 * canLoadFile accepts a bucket path only after a root load. Each pass merges into the caller's
 * list, reusing matching items, and removes leftovers at the end unless the task was cancelled.
 */
package com.dorrelor.explorer.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.dorrelor.explorer.container.fileitems.CustomFileItem;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.loader.FileLoader;
import com.zenvitec.loader.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoMediaFileLoader
        extends FileLoader
        implements Parcelable {
    private static final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Index 1 is read as the file path and index 2, the bucket display name, as the bucket key, so
     * the order of this array matters to getPath and getBucketName.
     */
    private static final String[] projections = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
    /**
     * A single map shared by all instances of this class and given to FileLoader, which manages
     * its contents.
     */
    private static ListLoader.IMap<String, FileItem> fileHolderMap = new ListLoader.ListMap<>();
    /**
     * Neither overload reads the parcel; each returns a fresh loader without a context and with no
     * buckets, since writeToParcel stores nothing.
     */
    public static final Creator<VideoMediaFileLoader> CREATOR = new ClassLoaderCreator<VideoMediaFileLoader>() {
        @Override
        public VideoMediaFileLoader createFromParcel(Parcel in, ClassLoader loader) {
            return new VideoMediaFileLoader();
        }

        @Override
        public VideoMediaFileLoader createFromParcel(Parcel source) {
            return createFromParcel(source, (getClass() != null) ? getClass().getClassLoader() : null);
        }

        @Override
        public VideoMediaFileLoader[] newArray(int size) {
            return new VideoMediaFileLoader[size];
        }
    };

    /**
     * Maps a bucket name to its distinct readable video paths. It is refilled by findBuckets on
     * root loads, and findBuckets and loadBuckets lock on this map object while using it.
     */
    private HashMap<String, ArrayList<String>> buckets = new HashMap<>();



    public VideoMediaFileLoader() {
        super(fileHolderMap);
    }

    public VideoMediaFileLoader(Context context) {
        super(fileHolderMap, context);
    }



    /**
     * Copies the bucket map into another instance of this class after the base copy. Skipping self
     * is required because clear would otherwise wipe this map before putAll. Throwables from the
     * copy are printed and ignored.
     */
    @Override
    public void applyTo(Object target) {
        super.applyTo(target);
        if(!(target instanceof VideoMediaFileLoader))
            return;

        VideoMediaFileLoader loader = ((VideoMediaFileLoader) target);
        if(loader == this)
            return;

        try {
            loader.buckets.clear();
            loader.buckets.putAll(buckets);
        }catch (Throwable t) {t.printStackTrace();}
    }

    @Override
    public Object newInstanceFallback() {
        return new VideoMediaFileLoader();
    }

    @Override
    public File getDefaultPath() {
        return new File("/"); //root
    }



    /**
     * Paths counted as home always pass. Other paths pass only if their last name segment is a
     * current bucket key; for example, "/Camera" passes once a root load has recorded a bucket
     * "Camera".
     */
    @Override
    protected boolean canLoadFile(File file) {
        if(file == null)
            return false;

        if(!isInHome(file)) {
            String filename = file.getName();

            if(this.buckets == null)
                return false;

            return this.buckets.containsKey(filename);
        }

        return true;
    }

    //null, empty and root paths count as home
    private boolean isInHome(File file) {
        // A null file makes getPath throw; the exception is ignored and true is returned. "/" and
        // "" also return true, and all other paths return false.
        try {
            if((file == null || !file.getPath().equals("/")) && file.getPath().length() > 0)
                return false;
        }catch (Exception e) {}

        return true;
    }

    /**
     * Items built by loadFiles below the root report their bucket's virtual path, such as
     * "/Camera", as their parent; other files defer to the base rule.
     */
    @Override
    protected String getParent(File file) {
        try {
            if (file != null && file instanceof BucketFileItem) {
                if (!isInHome(file))
                    return getBucketPath(((BucketFileItem) file).getBucket());
            }
        }catch (Exception e) {}

        return super.getParent(file);
    }

    /**
     * Passes clear=false so existing list items can be reused. False is returned only when no
     * cursor is obtained; later exceptions are swallowed and true is returned. The cursor is
     * closed by findBuckets on the root branch or by loadFiles otherwise.
     */
    @Override
    protected boolean load(ListLoader<String, String, FileItem>.Task task, int type, String request, File path, boolean onItemAddedPerformUpdate, ListInterface<FileItem> list) {

        try {
            Cursor cursor = loadCursor();
            if (cursor == null)
                return false;

            if (isInHome(path)) {
                findBuckets(cursor);
                loadBuckets(false, onItemAddedPerformUpdate, list);
            } else
                loadFiles(false, cursor, path, onItemAddedPerformUpdate, list);
        } catch (Exception e) {}

        return true;
    }

    /**
     * Rows lacking a bucket or path, with an empty path, or naming an unreadable file are skipped.
     * A bucket's list is created by its first path and grows by each new path once, so repeated
     * rows do not duplicate entries. The cursor is closed once the loop ends.
     */
    private void findBuckets(Cursor cursor) {
        try {
            synchronized (this.buckets) {
                this.buckets.clear();

                while (cursor.moveToNext()) {
                    String bucket = getBucketName(cursor);
                    String path = getPath(cursor);

                    if (bucket == null || path == null || path.length() <= 0 || !new File(path).canRead())
                        continue;

                    if (this.buckets.containsKey(bucket)) {
                        ArrayList<String> paths = this.buckets.get(bucket);

                        if(!paths.contains(path))
                            paths.add(path);
                    } else {
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(path);

                        this.buckets.put(bucket, paths);
                    }
                }

                if(cursor != null)
                    cursor.close();
            }
        }catch (Exception e) {}
    }

    /**
     * Builds a directory item at "/<bucket>" for each map entry and merges it into list.
     */
    private void loadBuckets(boolean clear, boolean onItemAddedPerformUpdate, ListInterface<FileItem> list) {
        if(isCancelled() || list == null)
            return;

        try {
            synchronized (this.buckets) {
                if(clear)
                    list.clear();

                ArrayList<FileItem> newFiles = new ArrayList<>();

                // The count includes skipped entries, so with 3 buckets progress goes 1/3, 2/3,
                // 3/3.
                final int maxCount = this.buckets.size();
                int count = 0;

                for(Map.Entry<String, ArrayList<String>> entry : this.buckets.entrySet()) {
                    count++;

                    if(entry.getValue() == null || entry.getValue().size() <= 0)
                        continue;

                    String bucketName = entry.getKey();

                    // "/" plus an empty name is "/", the root itself, so such an entry is skipped.
                    if(bucketName.length() <= 0)
                        continue;

                    if(!onItemAddedPerformUpdate)
                        setProgress(count, maxCount);

                    File file;

                    try {
                        file = new File(getBucketPath(bucketName));
                    }catch (Exception e) {continue;}

                    int i = -1;
                    CustomFileItem bucketFileItem;
                    if (!clear)
                        i = list.indexOf(file);

                    // A list entry is reused only when its index is valid and it is a
                    // CustomFileItem. Otherwise a fresh item is created, and i = -1 marks it as
                    // new for the steps below.
                    if(!(i >= 0
                            && i < list.size()
                            && list.get(i) != null
                            && list.get(i) instanceof CustomFileItem)) {
                        bucketFileItem = new CustomFileItem(file);
                        i = -1;
                    } else
                        bucketFileItem = (CustomFileItem) list.get(i);

                    newFiles.add(bucketFileItem);

                    // New items are made non-readable, non-writable, non-selectable directories
                    // holding the bucket's paths. Their modification time is the newest among
                    // those files, tracked in size; for example, times 40, 90 and 70 give 90.
                    if (clear || i < 0 || i >= list.size()) {
                        bucketFileItem.setFileReadable(false);
                        bucketFileItem.setFileModifiable(false);
                        bucketFileItem.setCanRead(false);
                        bucketFileItem.setCanWrite(false);
                        bucketFileItem.setSelectable(false);
                        bucketFileItem.setToDirectory();

                        bucketFileItem.setPathList(entry.getValue());

                        long size = 0;
                        for(File f : bucketFileItem.getFileList()) {
                            long lm = f.lastModified();

                            if(lm > size)
                                size = lm;
                        }
                        bucketFileItem.setLastModified(size);
                        loadDescription(bucketFileItem, false);
                    }

                    if(isCancelled())
                        return;

                    // A reused item is set back at its index and a new one is added in sorted
                    // order. publishUpdate follows each bucket.
                    if(!clear) { //list was kept -> replace existing items or add new ones
                        if(i >= 0 && i < list.size())
                            list.set(i, bucketFileItem);
                        else
                            list.addSorted(bucketFileItem, true);
                    }else { //newFiles are removed from list -> add them
                        if(i < 0 || i >= list.size())
                            list.addSorted(bucketFileItem, true);
                    }
                    publishUpdate();
                }

                // Returning here on cancel skips retainAll, so items from an earlier load stay in
                // the list.
                if(isCancelled())
                    return;

                // Removes items this pass did not produce, such as buckets that have disappeared
                // from the store.
                list.retainAll(newFiles);
            }
        }catch (Exception e) {}
    }

    /**
     * Lists the videos of the bucket named by path's last segment; for example, "/Camera" keeps
     * rows whose bucket is "Camera".
     */
    private void loadFiles(boolean clear, Cursor cursor, File path, boolean onItemAddedPerformUpdate, ListInterface<FileItem> list) {
        try {
            if(clear)
                list.clear();

            ArrayList<FileItem> newFiles = new ArrayList<>();

            while (cursor.moveToNext()) {
                BucketFileItem bucketFileItem = null;
                try {
                    String bucket = getBucketName(cursor);
                    String pathname = path.getName();

                    if (bucket == null || !bucket.equals(pathname))
                        continue;

                    // Progress is measured against every cursor row, not just this bucket's rows,
                    // so unrelated rows move it too.
                    if (!onItemAddedPerformUpdate)
                        setProgress(cursor.getPosition(), cursor.getCount());

                    String filePath = getPath(cursor);

                    if (filePath == null || filePath.length() <= 0)
                        continue;

                    File file = new File(filePath);
                    if (!file.canRead())
                        continue;

                    int i = -1;
                    if (!clear)
                        i = list.indexOf(file);

                    // Reuse needs a BucketFileItem at a valid index; otherwise a new item is made
                    // and flagged new with i = -1.
                    if(!(i >= 0
                            && i < list.size()
                            && list.get(i) != null
                            && list.get(i) instanceof BucketFileItem)) {
                        bucketFileItem = new BucketFileItem(file);
                        i = -1;
                    } else
                        bucketFileItem = (BucketFileItem) list.get(i);
                    // Applied to reused items as well, so their parent resolves to this bucket.
                    bucketFileItem.setBucket(bucket);

                    newFiles.add(bucketFileItem);

                    // Details and description are loaded only for new items; reused items keep
                    // theirs.
                    if (clear || i < 0 || i >= list.size()) {
                        bucketFileItem.load(getContext());
                        loadDescription(bucketFileItem, false);
                    }

                    // On cancel, the cursor is closed here before the early return.
                    if(isCancelled()) {
                        cursor.close();
                        return;
                    }

                    if(!clear) { //list was kept -> replace existing items or add new ones
                        if(i >= 0 && i < list.size())
                            list.set(i, bucketFileItem);
                        else
                            list.addSorted(bucketFileItem, true);
                    }else { //newFiles are removed from list -> add them
                        if(i < 0 || i >= list.size())
                            list.addSorted(bucketFileItem, true);
                    }
                    publishUpdate();
                }catch (Exception e) {}
            }

            // Unless cancelled, files no longer in this bucket are dropped, and the cursor is then
            // closed.
            if(!isCancelled())
                list.retainAll(newFiles);

            if (cursor != null)
                cursor.close();
        }catch (Exception e) {}
    }

    /**
     * Reads all external video rows without a selection or sort order. Any exception, such as a
     * null context, results in null.
     */
    private Cursor loadCursor() {
        try {
            return getContext().getContentResolver().query(uri, projections, null, null, null);
        }catch (Exception e) {}

        return null;
    }

    private String getPath(Cursor cursor) {
        try {
            return cursor.getString(cursor.getColumnIndexOrThrow(projections[1]));
        }catch (Exception e) {}

        return null;
    }

    private String getBucketName(Cursor cursor) {
        try {
            return cursor.getString(cursor.getColumnIndexOrThrow(projections[2]));
        }catch (Exception e) {}

        return null;
    }

    /**
     * For example, "Camera" gives "/Camera"; a null bucket gives null.
     */
    private static String getBucketPath(String bucket) {
        if(bucket == null)
            return null;

        return "/" + bucket;
    }



    @Override
    public int describeContents() {return 0;}

    /**
     * Writes nothing, so CREATOR has no state to restore.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {}



    /**
     * A FileItem for one video that keeps its bucket name, so its parent is the bucket's virtual
     * folder.
     */
    public static class BucketFileItem
            extends FileItem {
        private String bucket;

        /**
         * The bucket is copied only from another BucketFileItem; for any other source it remains
         * null.
         */
        public BucketFileItem(FileItem fileItem, boolean noChildren) {
            super(fileItem, noChildren);

            if(fileItem != null && fileItem instanceof BucketFileItem)
                this.bucket = ((BucketFileItem) fileItem).bucket;
        }

        public BucketFileItem(String path) {
            super(path);
        }

        public BucketFileItem(File path, String name) {
            super(path, name);
        }

        public BucketFileItem(File path) {
            super(path);
        }

        public BucketFileItem(String bucket, String path) {
            super(path);

            this.bucket = bucket;
        }

        public BucketFileItem(String bucket, File path, String name) {
            super(path, name);

            this.bucket = bucket;
        }

        public BucketFileItem(String bucket, File path) {
            super(path);

            this.bucket = bucket;
        }

        public String getBucket() {
            return this.bucket;
        }

        public void setBucket(String bucket) {
            this.bucket = bucket;
        }

        /**
         * A bucket of "Camera" yields "/Camera"; without a bucket the base parent is returned.
         */
        @Override
        public String getParent() {
            try {
                if (this.bucket != null)
                    return new File(getBucketPath(this.bucket)).getPath();
            } catch (Exception e) {}

            return super.getParent();
        }

        @Override
        public File getParentFile() {
            return super.getParentFile();
        }
    }
}
