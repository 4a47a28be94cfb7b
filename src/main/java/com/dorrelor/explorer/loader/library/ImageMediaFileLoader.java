/*
 * Shows the images in MediaStore as a two-level tree. The root "/" lists one directory item per
 * bucket display name, and "/<bucket>" lists the readable images in that bucket. Loading the root
 * rebuilds the buckets map (bucket name to distinct image paths) from a fresh query. canLoadFile
 * checks that map, so a bucket path is accepted only after the root was loaded on this instance or
 * the map was copied in through applyTo. The item cache map is static and shared by every
 * instance. BucketFileItem reports "/<bucket>" as its parent, which keeps image paths inside the
 * two-level tree.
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
import java.util.List;
import java.util.Map;

public class ImageMediaFileLoader extends FileLoader implements Parcelable {

    private static final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * The order matters: getPath reads column 1 (DATA) and getBucketName reads column 2
     * (BUCKET_DISPLAY_NAME).
     */
    private static final String[] projections = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    /**
     * Static, so every ImageMediaFileLoader instance passes the same map to the base class.
     */
    private static ListLoader.IMap<String, FileItem> fileHolderMap = new ListLoader.ListMap<>();

    public ImageMediaFileLoader() {
        super(fileHolderMap);
    }

    public ImageMediaFileLoader(Context context) {
        super(fileHolderMap, context);
    }

    /**
     * Maps each bucket name to the distinct readable image paths in it. findBuckets and
     * loadBuckets synchronise on this map itself.
     */
    private HashMap<String, ArrayList<String>> buckets = new HashMap<>();

    public void applyTo(Object loader) {
        super.applyTo(loader);
        if(!(loader instanceof ImageMediaFileLoader))
            return;
        ImageMediaFileLoader holder = (ImageMediaFileLoader) loader;
        // Skipped when copying onto itself, because the clear would first wipe the source entries.
        if(holder != this)
            try {
                holder.buckets.clear();
                holder.buckets.putAll(buckets);
            }catch (Throwable throwable) {
                throwable.printStackTrace();
            }
    }

    @Override
    public Object newInstanceFallback() {
        return new ImageMediaFileLoader();
    }

    @Override
    public File getDefaultPath() {
        return new File("/");
    }

    @Override
    protected boolean canLoadFile(File file) {
        if(file == null)
            return false;
        else
            if(isInHome(file))
                return true;
            else {
                // Only the last name segment is checked, for example "/Camera" is accepted once a
                // "Camera" bucket is known.
                String bucket = file.getName();
                return buckets != null && buckets.containsKey(bucket);
            }
    }

    private boolean isInHome(File file) {
        try {
           // Null, "/" and an empty path all count as the root. If the check throws, the file is
           // also treated as the root.
           return file == null || file.getPath().equals("/") || file.getPath().length() <= 0;
        } catch (Exception e) {}
        return true;
    }

    @Override
    protected String getParent(File file) {
        try {
            // For an image in bucket "Camera" this returns "/Camera". Other files fall back to the
            // base parent.
            if(file != null && file instanceof BucketFileItem && !isInHome(file)) {
                BucketFileItem item = (BucketFileItem) file;
                return getBucketPath(item.getBucket());
            }
        } catch (Exception e) {}
        return super.getParent(file);
    }

    @Override
    protected boolean load(ListLoader<String, String, FileItem>.Task task, int flags, String tag, File path, boolean update, ListLoader.ListInterface<FileItem> items) {
        try {
            // Each load runs a new query, and the helpers called below consume and close the
            // cursor.
            Cursor cursor = loadCursor();

            if (cursor == null)
                return false;

            if(isInHome(path)) {
                findBuckets(cursor);
                loadBuckets(false, update, items);
            }
            else
                loadFiles(false, cursor, path, update, items);
        }catch (Exception e) {}
        return true;
    }

    /**
     * The cursor is closed only when the loop finishes without an exception.
     */
    private void findBuckets(Cursor cursor) {
        try {
            synchronized (buckets) {
                buckets.clear();
                while(cursor.moveToNext()) {

                    String bucket = getBucketName(cursor);
                    String path = getPath(cursor);

                    // Rows without a bucket or path, and unreadable files, are skipped, and a path
                    // already in its bucket is not added twice.
                    if(bucket != null && path != null && path.length() > 0) {
                        File file = new File(path);
                        if (!file.canRead())
                            continue;

                        if (buckets.containsKey(bucket)) { // bucket has already an item
                            ArrayList<String> bucketPaths = buckets.get(bucket); // get all items within of a bucket
                            if (!bucketPaths.contains(path)) // not yet contained within the list
                                bucketPaths.add(path);
                        } else { // bucket has no item yet
                            ArrayList<String> paths = new ArrayList<String>();
                            paths.add(path);
                            buckets.put(bucket, paths);
                        }
                    }
                }

                if(cursor != null)
                    cursor.close();
            }
        }catch (Exception e) {}
    }

    private void loadBuckets(boolean first, boolean update, ListLoader.ListInterface<FileItem> items) {
        if (!isCancelled() && items != null) {
            try {
                synchronized (buckets) {
                    if(first)
                        items.clear();

                    List<FileItem> keepList = new ArrayList<>();

                    // progress counts every entry, including skipped ones, so the scale still
                    // reaches the map size.
                    int progressScale = buckets.size();
                    int progress = 0;
                    for(Map.Entry<String, ArrayList<String>> bucket : buckets.entrySet()) {
                        progress++;

                        if(bucket.getValue() == null || bucket.getValue().size() <= 0)
                            continue;

                        String bucketName = bucket.getKey();
                        if(bucketName == null || bucketName.length() <= 0)
                            continue;

                        if (!update)
                            setProgress(progress, progressScale);

                        File file;
                        try {
                            // Each bucket item lives at "/<bucket>", which is the same path
                            // getParent returns for the images in it.
                            file = new File(getBucketPath(bucketName));
                        }catch (Exception e) {continue;}

                        CustomFileItem item = null;
                        int itemIndex = -1;

                        if(!first)
                            itemIndex = items.indexOf(file);

                        if (itemIndex >= 0 && itemIndex < items.size()) {
                            FileItem fileItem = items.get(itemIndex);
                            if (fileItem == null || !(fileItem instanceof CustomFileItem))
                                item = new CustomFileItem(file);
                            else
                                item = (CustomFileItem) fileItem;
                        } else
                            item = new CustomFileItem(file);

                        keepList.add(item);

                        // New bucket items become non-selectable directories that cannot be read
                        // or written, holding the bucket's path list. Their last-modified value is
                        // the newest member, for example members at 100 and 250 give 250.
                        if (first || itemIndex < 0 || itemIndex >= items.size()) {
                            item.setFileReadable(false);
                            item.setFileModifiable(false);
                            item.setCanRead(false);
                            item.setCanWrite(false);
                            item.setSelectable(false);
                            item.setToDirectory();
                            item.setPathList(bucket.getValue());

                            long lastModified = 0;
                            for(File fileObj : item.getFileList()) {
                                long modified = fileObj.lastModified();
                                if(modified > lastModified)
                                    lastModified = modified;
                            }
                            item.setLastModified(lastModified);

                            loadDescription(item, false);
                        }

                        if (isCancelled())
                            return;

                        // When first is true, indexOf is never called, so itemIndex stays -1 and
                        // every item is added after the clear.
                        if (!first) {
                            if (itemIndex >= 0 && itemIndex < items.size())
                                items.set(itemIndex, item);
                            else
                                items.addSorted(item, true);
                        }
                        else {
                            if(itemIndex < 0 || itemIndex >= items.size())
                                items.addSorted(item, true);
                        }

                        publishUpdate();
                    }

                    // Drops bucket items that no longer exist in the map, unless the load was
                    // cancelled.
                    if (!isCancelled())
                        items.retainAll(keepList);
                }
            }catch (Exception e) {}
        }
    }

    private void loadFiles(boolean first, Cursor cursor, File path, boolean update, ListLoader.ListInterface<FileItem> items) {
        try {
            if (first)
                items.clear();

            List<FileItem> keepList = new ArrayList<FileItem>();

            while (cursor.moveToNext()) {
                try {
                    String bucket = getBucketName(cursor);

                    // The whole cursor is scanned, and rows are kept only when their bucket equals
                    // the last segment of path.
                    String bucketName = path.getName();
                    if(bucket == null || !bucket.equals(bucketName))
                        continue;

                    if (!update)
                        setProgress(cursor.getPosition(), cursor.getCount());

                    String pathName = getPath(cursor);
                    if(pathName == null || pathName.length() <= 0)
                        continue;

                    File photoFile = new File(pathName);
                    if (!photoFile.canRead())
                        continue;

                    BucketFileItem item = null;
                    int itemIndex = -1;

                    if(!first)
                        itemIndex = items.indexOf(photoFile);

                    if (itemIndex >= 0 && itemIndex < items.size()) {
                        FileItem fileItem = items.get(itemIndex);
                        if (fileItem == null || !(fileItem instanceof BucketFileItem))
                            item = new BucketFileItem(photoFile);
                        else
                            item = (BucketFileItem) fileItem;
                    } else
                        item = new BucketFileItem(photoFile);
                    // The bucket is set on reused items too, so getParent always follows the
                    // current bucket.
                    item.setBucket(bucket);

                    keepList.add(item);

                    if (first || itemIndex < 0 || itemIndex >= items.size()) {
                        item.load(getContext());
                        this.loadDescription(item, false);
                    }

                    // A cancel closes the cursor and returns before retainAll, so stale items stay
                    // in the list.
                    if (isCancelled()) {
                        cursor.close();
                        return;
                    }

                    if (!first) {
                        if (itemIndex >= 0 && itemIndex < items.size())
                            items.set(itemIndex, item);
                        else
                            items.addSorted(item, true);
                    }
                    else {
                        if(itemIndex < 0 || itemIndex >= items.size())
                            items.addSorted(item, true);
                    }

                    publishUpdate();
                }catch (Exception e) {}
            }

            if (!isCancelled())
                items.retainAll(keepList);

            if(cursor != null)
                cursor.close();

        }catch (Exception e) {}
    }

    private Cursor loadCursor() {
        try {
            // With no selection or sort order, this queries all external images. A failure returns
            // null, and load then reports false.
            return getContext().getContentResolver().query(uri, projections, null, null, null);
        }catch (Exception e) {}
        return null;
    }

    private String getPath(Cursor cursor) {
        try {
            // The column is looked up by name. A missing column or a failed read gives null, which
            // callers treat as a row to skip.
            int index = cursor.getColumnIndexOrThrow(projections[1]);
            return cursor.getString(index);
        }catch (Exception e) {}
        return null;
    }

    private String getBucketName(Cursor cursor) {
        try {
            int index = cursor.getColumnIndexOrThrow(projections[2]);
            return cursor.getString(index);
        }catch (Exception e) {}
        return null;
    }

    /**
     * A null bucket passes through as null, and new File(null) then throws, which loadBuckets
     * catches to skip that bucket.
     */
    private static String getBucketPath(String bucket) {
        if(bucket == null)
            return null;
        else
            return "/" + bucket;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public static final Creator<ImageMediaFileLoader> CREATOR = new ClassLoaderCreator<ImageMediaFileLoader>() {
        @Override
        public ImageMediaFileLoader createFromParcel(Parcel in, ClassLoader loader) {
            return new ImageMediaFileLoader();
        }

        @Override
        public ImageMediaFileLoader createFromParcel(Parcel in) {
            return createFromParcel(in, getClass() != null ? getClass().getClassLoader() : null);
        }

        @Override
        public ImageMediaFileLoader[] newArray(int size) {
            return new ImageMediaFileLoader[size];
        }
    };

    /**
     * A FileItem that remembers which bucket it was listed under, so its parent resolves to
     * "/<bucket>".
     */
    public static class BucketFileItem extends FileItem {

        private String bucket = null;

        public BucketFileItem(FileItem item, boolean dir) {
            super(item, dir);
            // The bucket is copied only when the source is itself a BucketFileItem.
            if(item != null && item instanceof BucketFileItem)
                bucket = ((BucketFileItem)item).bucket;
        }

        public BucketFileItem(String path) {
            super(path);
        }

        public BucketFileItem(File parent, String name) {
            super(parent, name);
        }

        public BucketFileItem(File path) {
            super(path);
        }

        public BucketFileItem(String bucket, String path) {
            super(path);
            this.bucket = bucket;
        }

        public BucketFileItem(String bucket, File parent, String name) {
            super(parent, name);
            this.bucket = bucket;
        }

        public BucketFileItem(String bucket, File path) {
            super(path);
            this.bucket = bucket;
        }

        public String getBucket() {
            return bucket;
        }

        public void setBucket(String bucket) {
            this.bucket = bucket;
        }

        @Override
        public String getParent() {
            try {
                // With a bucket set, "Camera" gives "/Camera". Without one, or when building the
                // path throws, the base parent is used.
                if(bucket != null)
                    return new File(getBucketPath(bucket)).getPath();
            } catch (Exception e) {}
            return super.getParent();
        }

        @Override
        public File getParentFile() {
            // Delegates to the base class, so this result does not use the bucket as getParent
            // does.
            return super.getParentFile();
        }
    }
}
