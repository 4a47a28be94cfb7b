/*
 * Holds a file location as a URI string that can be built from a File, a DocumentFile or a Uri. It
 * can be turned back into a Uri or resolved to a DocumentFile through DocumentFetcher, and two
 * instances count as equal when their URI paths match.
 */
package com.dorrelor.viewer.utility.container;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.tools.DocumentFetcher;

import java.io.File;

public class ContentFile
{
    /**
     * Kept as a String and parsed back on demand by getUri.
     */
    private String uri;

    public ContentFile(File file)
    {
        this(Uri.fromFile(file));
    }

    public ContentFile(DocumentFile documentFile)
    {
        this(documentFile.getUri());
    }

    public ContentFile(Uri uri)
    {
        this.uri = uri.toString();
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public DocumentFile getAsDocumentFile(Context context)
    {
        // Returns null for a missing context or uri, and also whenever DocumentFetcher throws.
        if(context == null || uri == null)
            return null;

        try
        {
            return DocumentFetcher.fetchDocument(context, getUri());
        }catch (Exception ignore){}

        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        try
        {
            if(obj != null)
                if(obj instanceof ContentFile)
                    if(uri != null)
                        return getUri().getPath().equals(((ContentFile) obj).getUri().getPath());
        }catch (Exception ignore){}

        return super.equals(obj);
    }

    public ContentFile copy()
    {
        // The new instance gets its own string, re-serialised from the parsed Uri.
        return new ContentFile(getUri());
    }
}
