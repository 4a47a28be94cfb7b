// Stands in for Android's media provider (MediaStore, authority "media"), which a device answers and nothing
// answers under Robolectric; AppStart registers it. It answers queries of the external images, audio and video
// tables from the media files present on the storage the app sees (the primary storage and the other mounted
// volumes), leaving out hidden entries and folders marked .nomedia, with the columns the library loaders read:
// _id, _data, bucket_display_name and album. A file's bucket is its folder's name, and so is its album, as
// MediaStore gives for files whose tags name none (tags are not read).
package com.dorrelor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class StorageMediaProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = uri.getPathSegments().size() == 3 && "media".equals(uri.getLastPathSegment()) ? uri.getPathSegments().get(1) : "";
        String mime = kind.equals("images") ? "image/" : kind.equals("audio") ? "audio/" : kind.equals("video") ? "video/" : null;
        if (!"external".equals(uri.getPathSegments().get(0)) || mime == null)
            throw new UnsupportedOperationException("not answered by this stand-in: " + uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        Set<File> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory());
        // Each mounted volume holds one of the app's external folders, at <volume>/Android/data/<package>/files.
        for (File files : getContext().getExternalFilesDirs(null))
            if (files != null && files.getPath().contains("/Android/data/"))
                roots.add(new File(files.getPath().substring(0, files.getPath().indexOf("/Android/data/"))));
        for (File root : roots)
            scan(root, mime, cursor);
        return cursor;
    }

    private static void scan(File dir, String mime, MatrixCursor cursor) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists())
            return;
        for (File file : files) {
            if (file.getName().startsWith("."))
                continue;
            if (file.isDirectory()) {
                scan(file, mime, cursor);
                continue;
            }
            String name = file.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type == null || !type.startsWith(mime))
                continue;
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : cursor.getColumnNames())
                switch (column) {
                    case MediaStore.MediaColumns._ID: row.add(cursor.getCount()); break;
                    case MediaStore.MediaColumns.DATA: row.add(file.getAbsolutePath()); break;
                    case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME:
                    case MediaStore.MediaColumns.ALBUM: row.add(dir.getName()); break;
                    default: throw new IllegalArgumentException("Invalid column " + column);
                }
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("not answered by this stand-in: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("not answered by this stand-in: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not answered by this stand-in: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not answered by this stand-in: " + uri);
    }
}
