package com.dorrelor.utility.task.iterator.archive;

import android.util.Log;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.task.TaskException;
import com.dorrelor.utility.task.iterator.FileIterator2OutputTask;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Wraps an {@link ZipOutputStream} around an {@link PacketTask}.
 *
 * <p>{@link PacketTask#handle(Packet)} calls are converted
 * into entries on the specific {@link ZipOutputStream}.</p>
 *
 * @see PacketTask
 */
public class Iterator2ZipOutputTask extends FileIterator2OutputTask<ZipOutputStream> {

    private final static String TAG = "Iterator2ZipOutputTask";

    /**
     * Set only through setOutputStream. It decides whether createOutput buffers the raw stream.
     */
    private boolean bufferStream;

    /**
     * Creates {@link Iterator2ZipOutputTask} with packet provider and output stream.
     *
     * @param packetIt Provider for packets to be handled by this task.
     * @param output The zip output stream.
     * @param timeout Passed to the super class.
     *
     * @see PacketTask
     */
    public Iterator2ZipOutputTask(Iterator<? extends Packet<FileHeader>> packetIt, ZipOutputStream output, Long timeout) {
        super(packetIt, output, timeout);
    }

    /**
     * Creates a {@link Iterator2ZipOutputTask}.
     *
     * @param packetIt Provider for packets to be handled by this task.
     * @param timeout Passed to the super class.
     *
     * @see PacketTask
     */
    public Iterator2ZipOutputTask(Iterator<? extends Packet<FileHeader>> packetIt, Long timeout) {
        super(packetIt, timeout);
    }

    /**
     * Creates a {@link Iterator2ZipOutputTask} without packet provider. See
     * {@link #Iterator2ZipOutputTask(Iterator, ZipOutputStream, Long)} for a constructor with packet provider.
     *
     * @param output The output stream.
     */
    public Iterator2ZipOutputTask(ZipOutputStream output) {
        super(output);
    }

    /**
     * Creates a {@link Iterator2ZipOutputTask} without packet provider. See {@link #Iterator2ZipOutputTask(Iterator, Long)}
     * for a constructor with packet provider.
     */
    public Iterator2ZipOutputTask() {
        super();
    }

    /**
     * Sets the output stream to create the {@link ZipOutputStream} from.
     *
     * @param out The output stream to write data to in zip format. The stream shall be closed
     *            after task finished writing data to zip file.
     * @param buffer Buffer output stream and pass buffered stream to {@link ZipOutputStream}.
     */
    public void setOutputStream(OutputStream out, boolean buffer) {
        // Used only when createOutput runs, which happens only if no ZipOutputStream was given by
        // constructor or setOutput.
        this.out = out;
        bufferStream = buffer;
    }

    private OutputStream out;

    @Override
    protected ZipOutputStream createOutput() throws Throwable {

        // The field is cleared so the stream is wrapped at most once. A later run without a new
        // call falls back to the superclass.
        OutputStream out = this.out;
        this.out = null;

        if(out == null)
            return super.createOutput();

        // A 16384-byte buffer. If wrapping fails, the raw stream is used.
        if(bufferStream) try {
            out = new BufferedOutputStream(out, 16384);
        } catch (Throwable ignore) {
            Log.e(TAG, "Could not buffer output stream", ignore);
        }

        // Closing this ZipOutputStream at the end of the run also closes the stream passed to
        // setOutputStream.
        return new ZipOutputStream(out);
    }

    /**
     * Entry names use '/' and a trailing '/' marks a directory, e.g. "a" as HOLDER becomes "a/",
     * and "b/" as DATA becomes "b".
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

            // ZipEntry.setSize rejects negative values, so unknown or negative lengths leave the
            // size unset.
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
