package com.dorrelor.explorer.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;
import androidx.loader.content.CursorLoader;

import java.io.File;

public class DocumentFetcher {

    private Context context;
    private Uri uri;

    /**
     * Create a DocumentFetcher instance and return the DocumentFile that is generated
     *
     * See build() for documentation
     */
    public static DocumentFile fetchDocument(Context context, Uri uri){
        return new DocumentFetcher(context, uri).build();
    }

    public DocumentFetcher(Context context, Uri uri){
        this.context = context;
        this.uri = uri;
    }

    /**
     * Returns the Document file specified by uri if it exists. The function tries every
     * possible way to resolve the given uri until it returns a valid Document.
     * Returns null if the document not exists.
     */
    public DocumentFile build(){
        if(context == null || uri == null) return null;

        //Try to get DocumentFile directly via uri to a file path
        try{
            DocumentFile doc = DocumentFile.fromFile(new File(uri.getPath()));
            if(doc.exists()) return doc;
        }catch (Exception e){
        }

        // Try to get DocumentFile from uri received from MediaStore
        try{
            // Any authority containing "media", in any case, is treated as a MediaStore uri.
            if (uri.getAuthority().toLowerCase().contains("media".toLowerCase())){
                String realPath = getRealPathFromURI(context,uri);
                if (realPath != null){
                    DocumentFile doc = DocumentFile.fromFile(new File(realPath));
                    if(doc.exists()) return doc;
                }
            }
        }catch (Exception e){
        }

        // SingleDocumentFile
        try{
            DocumentFile doc = DocumentFile.fromSingleUri(context, uri);
            if(doc.exists()) return doc;
        }catch (Exception e){
        }

        // TreeDocumentFile
        try{
            DocumentFile doc = DocumentFile.fromTreeUri(context, uri);
            if(doc.exists()) return doc;
        }catch (Exception e){
        }
        return null;
    }

    /**
     * Reads the DATA column of the first row. Any failure yields null, and the cursor is closed in
     * every case.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
            cursor = loader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        }finally {
            if(cursor != null) cursor.close();
        }
    }
}
