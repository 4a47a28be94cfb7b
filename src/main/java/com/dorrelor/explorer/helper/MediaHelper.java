/*
 * Opens a MediaMetadataRetriever for a file, either by its path or through a stream-backed
 * MediaDataSource. The path is used when the file is readable; on API 23 and above a data source
 * is used instead when the file is unreadable or when setting the path throws. On any failure the
 * data source is closed, the retriever released and null returned; on success the caller owns the
 * retriever.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.dorrelor.utility.streams.InputStreamMediaDataSource;

import java.io.File;
import java.io.InputStream;

public class MediaHelper {
	
	public static MediaMetadataRetriever getMediaMetadataRetriever(Context context, File file)
	{
	    if (file == null)
	        return null;
		MediaDataSource tmp_data_src = null;
		MediaMetadataRetriever tmp_retriev = null;
	    try
	    {
	        tmp_data_src = null;
	        tmp_retriev = null;
            // Readability picks the route: a readable file uses its path, while an unreadable one
            // needs API 23+ and a working data source, or the method returns null.
            boolean tmp_has_read = new File(file.getAbsolutePath()).canRead();
	        
			if ((!tmp_has_read) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
            {
                tmp_data_src = getMediaDataSource(context, file);
            }
	        if ((!tmp_has_read) && (tmp_data_src == null))
	        {
	            return null;
            }
            tmp_retriev = new MediaMetadataRetriever();
            if (tmp_has_read)
            {
                try
                {
					tmp_retriev.setDataSource(file.getAbsolutePath());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // fall back to a stream-backed source if the path can't be used directly
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        tmp_data_src = getMediaDataSource(context, file);
                    }
                    // Rethrown into the outer catch, which releases the retriever and returns
                    // null.
                    if (tmp_data_src == null)
                        throw ex;
                }
            }
            // A data source is present here either because the path was unreadable or because the
            // path call threw and the fallback was built.
            if (tmp_data_src != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    tmp_retriev.setDataSource(tmp_data_src);
                }
            }
		
			return tmp_retriev;
		}
		catch(Throwable xErr)
		{
			if (tmp_data_src != null)
            {
                try { tmp_data_src.close(); } catch (Throwable xErrMsg) {}
            }
			if (tmp_retriev != null)
            {
                try { tmp_retriev.release(); } catch (Throwable xErrMsg) {}
            }
			return null;
		}
	}
	
	/**
	 * Wraps the file in an InputStreamMediaDataSource whose fetcher opens streams through
	 * StreamHelper.openInputStream and reports file.length() as the length; an exception from the
	 * constructor gives null.
	 */
	public static MediaDataSource getMediaDataSource(Context context, File file)
	{
	    if (file == null)
	        return null;
        InputStreamMediaDataSource.StreamFetcher tmp_fetch = new InputStreamMediaDataSource.StreamFetcher() {
            @Override
            public InputStream openInputStream() {
                return StreamHelper.openInputStream(context, file);
            }

            @Override
            public long getStreamLength() {
                return file.length();
            }
        };
        try
        {
            return new InputStreamMediaDataSource(tmp_fetch);
        }
        catch(Exception ex) { return null; }
    }
}
