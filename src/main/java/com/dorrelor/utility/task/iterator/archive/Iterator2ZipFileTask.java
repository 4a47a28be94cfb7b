package com.dorrelor.utility.task.iterator.archive;

import android.util.Log;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.task.TaskException;
import com.dorrelor.utility.task.iterator.Iterator2FileTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Takes packets (files included) and writes them to a zip file.
 */
public class Iterator2ZipFileTask extends Iterator2FileTask<ZipOutputStream> {

    private final static String TAG = "Iterator2ZipFileTask";

    /**
     * Creates a new {@link Iterator2ZipFileTask}.
     *
     * @param packetIt Packet provider.
     * @param output The zip file to write data on.
     * @param timeout Passed to the super class.
     */
    public Iterator2ZipFileTask(Iterator<? extends Packet<FileHeader>> packetIt, File output, Long timeout) {
        super(packetIt, output, timeout);
    }

    /**
     * Creates a new {@link Iterator2ZipFileTask}.
     *
     * @param packetIt Packet provider.
     * @param timeout Passed to the super class.
     */
    public Iterator2ZipFileTask(Iterator<? extends Packet<FileHeader>> packetIt, Long timeout) {
        super(packetIt, timeout);
    }

    /**
     * Creates task without packet provider, but with output file.
     *
     * @param output The file to write received packets to.
     */
    public Iterator2ZipFileTask(File output) {
        super(output);
    }

    /**
     * Creates task without packet provider and output file.
     */
    public Iterator2ZipFileTask() {
        super();
    }

    @Override
    protected ZipOutputStream openOutputStream(File output) throws Throwable {

        // FileOutputStream creates the file or truncates an existing one.
        OutputStream out = new FileOutputStream(output);

        try {
            // A 16384-byte buffer groups the zip stream's small writes. If wrapping fails, the
            // unbuffered file stream is used.
            out = new BufferedOutputStream(out, 16384);
        } catch (Throwable ignore) {
            Log.e(TAG, "Could not buffer output stream", ignore);
        }

        return new ZipOutputStream(out);

    }

    /**
     * Zip entry names use '/' separators, and a trailing '/' marks a directory. HOLDER paths get
     * one and DATA paths lose one, e.g. "a" as HOLDER becomes "a/", and "b/" as DATA becomes "b".
     */
    protected String getRelPath(FileHeader connection) throws Exception {

        String path = connection.getPath().replace(FileHeader.PATH_SEP, "/");
        FileHeader.Type type = connection.type;

        if (type == FileHeader.Type.HOLDER && !path.endsWith("/"))
            path += "/";
        else if (type == FileHeader.Type.DATA && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        else if (type == FileHeader.Type.UNDEFINED)
            throw new TaskException(ErrorResult.ERROR, "Unknown packet type");

        return path;
    }

    @Override
    protected boolean openHolderEntry(ZipOutputStream output, FileHeader connection, Long length, Long lastModified) throws Exception {

        ZipEntry entry = new ZipEntry(getRelPath(connection));

        // Negative times are skipped, and setTime errors are ignored so the entry is still
        // written.
        if (lastModified != null) try {
            if (lastModified >= 0)
                entry.setTime(lastModified);

        } catch (Throwable ignore) {
        }

        output.putNextEntry(entry);

        return true;
    }

    @Override
    protected boolean openDataEntry(ZipOutputStream output, FileHeader connection, Long length, Long lastModified) throws Exception {

        ZipEntry entry = new ZipEntry(getRelPath(connection));

        try {

            // ZipEntry.setSize rejects negative values. An unknown length leaves the size to be
            // recorded by ZipOutputStream.
            if (length != null && length >= 0) {
                entry.setSize(length);
            }

            if (lastModified != null && lastModified >= 0) {
                entry.setTime(lastModified);
            }

        } catch (Throwable ignore) {
        }

        // putNextEntry also closes any entry still active.
        output.putNextEntry(entry);

        return true;
    }

    @Override
    protected void closeEntry(ZipOutputStream output, FileHeader connection, boolean success) throws Exception {

        // After a failure the entry stays open until the next putNextEntry or the stream's close
        // finishes it.
        if(success)
            output.closeEntry();

    }
}
