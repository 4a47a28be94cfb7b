/*
 * Zips packets that carry file headers into a destination file. The Iterator2ZipFileTask base does
 * the archiving, and this class only changes how the output stream is opened. Each constructor
 * forwards its arguments to the matching base constructor and keeps the Context, which
 * openOutputStream needs to open the file through StreamHelper.
 */
package com.dorrelor.explorer.tasks;

import android.content.Context;
import android.util.Log;

import com.dorrelor.explorer.helper.StreamHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.task.iterator.archive.Iterator2ZipFileTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

public class ImplIterator2ZipFileTask extends Iterator2ZipFileTask
{
    private static final String TAG = "Iterator2ZipFileTask";
    private final Context context;

    public ImplIterator2ZipFileTask(Context context, Iterator<? extends Packet<FileHeader>> it, File dstFile, Long totalCount) {
        super(it, dstFile, totalCount);

        this.context = context;
    }
    public ImplIterator2ZipFileTask(Context context, Iterator<? extends Packet<FileHeader>> it, Long totalCount) {
        super(it, totalCount);

        this.context = context;
    }
    public ImplIterator2ZipFileTask(Context context, File dstFile) {
        super(dstFile);

        this.context = context;
    }
    public ImplIterator2ZipFileTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected ZipOutputStream openOutputStream(File file) throws Throwable
    {
        try {
            OutputStream out = StreamHelper.openOutputStream(context, file);
            try {
                // If wrapping fails, the unbuffered stream is still handed to the ZipOutputStream.
                out = new BufferedOutputStream(out, 16 * 1024);
            } catch (Throwable e) {
                Log.e(TAG,"Could not buffer output stream",e);
            }
            return new ZipOutputStream(out);
        } catch (Throwable e) {
            e.printStackTrace();
            return super.openOutputStream(file);
        }
    }
}
