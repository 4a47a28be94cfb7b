package com.dorrelor.utility.task.iterator;

import android.util.Log;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.helper.TransferHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.streams.OutputStreamWrapper;
import com.dorrelor.utility.task.TaskException;
import com.dorrelor.utility.task.task.PacketTask;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps an {@link OutputStream} around an {@link PacketTask PacketTask}.
 *
 * <p>{@link PacketTask#handle(Packet)} calls are converted
 * into writes on the specific {@link OutputStream}.</p>
 *
 * @see PacketTask
 */
public abstract class Iterator2OutputTask<T extends OutputStream> extends PacketTask<Packet<FileHeader>> {

    private static final String TAG = "Iterator2OutputTask";

    private T output;

    /**
     * Allow moving data if possible.
     */
    protected boolean moveIfPossible;

    /**
     * Creates {@link Iterator2OutputTask} with packet provider and output stream.
     *
     * @param packetIt Provider for packets to be handled by this task.
     * @param output The output stream.
     * @param timeout Passed to {@link PacketTask}.
     *
     * @see PacketTask
     */
    public Iterator2OutputTask(Iterator<? extends Packet<FileHeader>> packetIt, T output, Long timeout) {
        super(packetIt, timeout);
        this.output = output;
        init();
    }

    /**
     * Creates a {@link Iterator2OutputTask}.
     *
     * @param packetIt Provider for packets to be handled by this task.
     * @param timeout Passed to {@link PacketTask}.
     *
     * @see PacketTask
     */
    public Iterator2OutputTask(Iterator<? extends Packet<FileHeader>> packetIt, Long timeout) {
        super(packetIt, timeout);
        init();
    }

    /**
     * Creates {@link Iterator2OutputTask} without packet provider, but with an output stream.
     * See {@link #Iterator2OutputTask(Iterator, OutputStream, Long)} for a constructor with packet provider.
     *
     * @param output The output stream.
     */
    public Iterator2OutputTask(T output) {
        this.output = output;
        init();
    }

    /**
     * Creates {@link Iterator2OutputTask} without packet provider.
     * See {@link #Iterator2OutputTask(Iterator, Long)} for a constructor with packet provider.
     */
    public Iterator2OutputTask() {
        init();
    }

    /**
     * Every constructor calls this, so a new task copies data rather than moving it until
     * setMoveIfPossible(true) is called.
     */
    private void init() {
        moveIfPossible = false;
    }

    public void setMoveIfPossible(boolean moveIfPossible) {
        this.moveIfPossible = moveIfPossible;
    }

    /**
     * Gets the {@link OutputStream}.
     * This method can only be used while the task is running.
     *
     * @return Returns the used {@link OutputStream}.
     */
    protected final T getOutput() {
        // Only valid while the task runs. It throws IllegalStateException if neither setOutput nor
        // createOutput supplied a stream.
        throwIfNotRunning();
        if (output == null)
            throw new IllegalStateException("No output");
        return output;
    }

    /**
     * Set the output on which the incoming {@link FileHeader file
     * data} is written or transferred to.
     *
     * <p>If no output is set, {@link #createOutput()} is used to create one.</p>
     *
     * @param output The output stream.
     */
    public final void setOutput(T output) {
        this.output = output;
    }

    /**
     * Resolves the output once per run. It uses the stream from setOutput or the constructor,
     * otherwise createOutput. A creation failure does not stop the run: the error is kept for
     * handle to rethrow, and its result code is folded into the returned value.
     */
    @Override
    protected boolean handleTask(Iterator<? extends Packet<FileHeader>> iterator) throws Throwable {

        boolean success = true;
        // The local copy keeps the stream fixed for this run, even if setOutput is called
        // meanwhile.
        T output = this.output;

        if (output == null) {
            try {
                // The created stream is stored so that getOutput returns it while packets are
                // handled.
                output = createOutput();
                this.output = output;
            } catch (TaskException e) {
                Log.e(TAG, "Creation of output stream failed", e);
                success = Result.isSuccess(e.resultCode);

                outputThrowable = e;
            } catch (Exception e) {
                Log.e(TAG, "Creation of output stream failed", e);
                success = Result.isSuccess(ErrorResult.ERROR);

                outputThrowable = e;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Creation of output stream failed due to no more memory", e);
                success = Result.isSuccess(ErrorResult.OUT_OF_MEMORY_ERROR);

                // Hints to reclaim memory after an out-of-memory error, before packets are
                // handled. Any failure of the hint itself is ignored.
                try {
                    System.gc();
                } catch (Throwable ignore) {
                }

                outputThrowable = e;
            } catch (Throwable t) {
                Log.wtf(TAG, "Creation of output stream failed", t);
                success = Result.isSuccess(ErrorResult.WTF_ERROR);

                try {
                    System.gc();
                } catch (Throwable ignore) {
                }

                outputThrowable = t;
            }
        }

        try {

            if (output != null)
                try {
                    // A failing pre hook ends the run with false before any packet is handled. The
                    // finally block still flushes and closes the output.
                    onPreHandleOutput(output);
                } catch (Throwable t) {
                    Log.wtf(TAG, "An error occurred while pre handling output", t);
                    return false;
                }

            this.output = output;
            // Packets are iterated even when creation failed, and each handle call then rethrows
            // the stored error. The & operator evaluates both sides.
            boolean result = super.handleTask(iterator) & success;

            if (output != null)
                try {
                    // A failing post hook returns false even if every packet succeeded.
                    onPostHandleOutput(output);
                } catch (Throwable t) {
                    Log.wtf(TAG, "An error occurred while post handling output", t);
                    return false;
                }

            return result;

        } finally {

            // Provided and created outputs alike are flushed and closed after every run. Flush
            // errors are ignored so the close still happens.
            if (output != null) {

                try {
                    output.flush();
                } catch (Throwable ignore) {
                }

                SessionHelper.closeWithoutFail(output);
            }

        }

    }

    /**
     * Holds the error from createOutput. handle rethrows it while no output exists.
     */
    private Throwable outputThrowable;

    /**
     * Creates the output stream if no stream was provided via {@link #setOutput(OutputStream)}.
     *
     * @return Returns the created stream.
     */
    protected T createOutput() throws Throwable {
        // Subclasses that can run without a supplied stream must override this. Otherwise the
        // error is stored and every packet fails.
        throw new UnsupportedOperationException();
    }

    /**
     * Called before the packets are handled.
     * Do not transfer data here.
     *
     * @param output The output stream.
     */
    protected void onPreHandleOutput(T output) throws Exception {
    }

    /**
     * Called after the packets were handled.
     * Do not transfer data here.
     *
     * @param output The output stream.
     */
    protected void onPostHandleOutput(T output) throws Exception {
    }

    /**
     * Handles one packet. It opens an entry for the header, writes data only for DATA packets, and
     * closes any opened entry in every case. The remove flags are reset first so values from the
     * previous packet do not carry over.
     */
    @Override
    protected int handle(Packet<FileHeader> packet) throws Throwable {

        //Reset remove flags to default for this packet.
        mRemove = null;
        mRemoveOnSuccess = null;

        int result = ErrorResult.ERROR;
        mApplyRemoveResult = true;

        boolean success;

        //Get output stream.
        T output = this.output;
        // Rethrows the creation error, so the packet fails with the real cause rather than the
        // generic missing-stream error.
        if (output == null && outputThrowable != null)
            throw outputThrowable;

        if (output == null)
            throw new TaskException(ErrorResult.NOT_WRITABLE, "No output stream");

        //Get header.
        FileHeader connection = packet.getHeader();

        FileHeader.Type type = connection.type;

        if (type == null || type == FileHeader.Type.UNDEFINED)
            throw new TaskException(ErrorResult.ERROR, "Unknown packet type");

        // Progress restarts at zero for every packet.
        publishRel(0f);

        //Get properties.
        Long
                length = connection.length,
                lastModified = connection.lastModified;

        //Handle type.

        if (type == FileHeader.Type.HOLDER) {

            //Open holder entry.

            success = false;
            try {
                // Subclass exceptions are logged and treated like a false return.
                success = openHolderEntry(output, connection, length, lastModified);
            } catch (Throwable t) {
                Log.e(TAG, "An error occurred while opening a holder entry", t);
            }

            if (!success)
                throw new TaskException(ErrorResult.NO_OPEN_ENTRY, "Unable to open holder entry on output stream");

            try {
                publishRel(1f);
                result = Integer.MIN_VALUE;
            } finally {
                //An opened entry is closed in any case.
                try {
                    // If publishRel throws, result keeps its initial value when its success is
                    // passed to closeEntry. Close errors are logged so they do not replace the
                    // outcome.
                    closeEntry(output, connection, Result.isSuccess(result));
                } catch (Throwable t) {
                    Log.e(TAG, "An error occurred while closing an entry", t);
                }
            }

        } else if (type == FileHeader.Type.DATA) {

            //Check that the data can be read.
            if (!packet.isReadable())
                throw new TaskException(ErrorResult.NOT_READABLE, "Unable to read data packet");

            // A closed task skips the packet without touching the output. It clears both remove
            // flags so the source is kept.
            if (isClosed()) {
                mRemove = false;
                mRemoveOnSuccess = false;
                return ErrorResult.CLOSED;
            }

            // Resets the shared signal to false before this transfer, so a close seen by an
            // earlier packet does not stop this one.
            AtomicBoolean closeSignal = mClosed;

            if (closeSignal != null) try {
                closeSignal.set(false);
            } catch (Throwable ignore) {
            }

            success = false;
            try {
                success = openDataEntry(output, connection, length, lastModified);
            } catch (Throwable t) {
                Log.e(TAG, "An error occurred while opening a data entry", t);
            }

            if (!success)
                throw new TaskException(ErrorResult.NO_OPEN_ENTRY, "Unable to open data entry on output stream");

            try {

                // transferData closes the stream it receives, so it gets this wrapper rather than
                // the task output, which closeEntry still uses afterwards.
                final OutputStream out = new OutputStreamWrapper(output, false);

                try {

                    result = transferData(packet, connection, out, closeSignal);

                } finally {

                    try {
                        out.flush();
                    } catch (Throwable t) {
                    }

                    SessionHelper.closeWithoutFail(out);

                }

            } finally {
                //An opened entry is closed in any case.
                try {
                    // The entry's success follows the transfer result. If the transfer throws,
                    // result keeps its initial value.
                    closeEntry(output, connection, Result.isSuccess(result));
                } catch (Throwable t) {
                    Log.e(TAG, "An error occurred while closing an entry", t);
                }
            }

        } else
            throw new TaskException(ErrorResult.ERROR, "Unsupported packet type");

        return result;
    }

    /**
     * This method functions as {@link #handle(Packet)} method when handling data,
     * to transfer input data to the file path and part defined in the packet header.
     * See {@link #openDataEntry(OutputStream, FileHeader, Long, Long)} for details.
     *
     * <p>When {@link #moveIfPossible} is set, the remove flag {@link #mRemoveOnSuccess}
     * is set to true after the transfer. Both remove flags are reset when the transfer
     * was not successful.</p>
     *
     * @param packet The basic packet meant for transfer.
     * @param connection The file header.
     * @param out The output stream to transfer the data to (depends on file path in {@link FileHeader}).
     * @param closeSignal Provides signal when to stop transfer.
     *
     * @return Returns positive {@link Result} on success.
     */
    protected int transferData(Packet<FileHeader> packet, FileHeader connection, OutputStream out, AtomicBoolean closeSignal) throws Throwable {

        // If the transfer throws, result keeps this initial value, and the finally block checks it
        // to clear the remove flags.
        int result = ErrorResult.ERROR;

        TransferHelper helper = null;
        try {

            // Copies in chunks of 8192 bytes.
            helper = new TransferHelper(packet, out, 8192);

            //Set length of helper to know the length to transfer.
            helper.length = connection.length;

            Long maxLength = null;
            try {
                // A failing getMaxLength is logged and treated like a null return.
                maxLength = getMaxLength();
            } catch (Throwable t) {
                Log.e(TAG, "An error occurred while setting max length", t);
            }

            helper.maxLength = maxLength;
            helper.closeSignal = closeSignal;

            //Update task progress from transfer.
            int transferred = helper.transfer(true, progress -> publishRel(progress));

            try {
                // Closed before completion is reported. The finally block covers paths that throw
                // earlier.
                helper.close();
            } catch (Throwable t) {
            }

            publishRel(1f);

            //Move instead of copy.
            if (moveIfPossible && (mRemoveOnSuccess == null || mRemoveOnSuccess))
                mRemoveOnSuccess = true;

            // The helper's return value becomes the result that Result.isSuccess checks in the
            // finally block.
            result = transferred;

        } finally {

            if (helper != null) {
                try {
                    helper.close();
                } catch (Throwable t) {
                }
            }

            try {
                out.flush();
            } catch (Throwable t) {
            }
            SessionHelper.closeWithoutFail(out);

            //Only when data was transferred successfully.
            if (!Result.isSuccess(result)) {
                mRemove = false;
                mRemoveOnSuccess = false;
            }

        }

        return result;
    }

    /**
     * Gets the maximum data length to handle, other data needs to be skipped.
     *
     * @return The maximum length of the data to be operated on or null if not needed/unknown.
     */
    protected Long getMaxLength() throws Exception {
        // Null by default, meaning no limit is passed to the transfer helper.
        return null;
    }

    /**
     * Opens the output stream on the entry defined by {@link FileHeader#getPath() connection.getPath()}.
     * Transfer is done by {@link #transferData(Packet, FileHeader, OutputStream, AtomicBoolean)} from {@link #handle(Packet) handle}.
     * Closing the entry is done in {@link #handle(Packet) handle} by {@link #closeEntry(OutputStream, FileHeader, boolean)}.
     *
     * @param output The output stream to extend.
     * @param connection The file header.
     * @param length The length of the data which should be read from incoming data packet. Null if handling is not needed/unknown.
     * @param lastModified Time of the last modification or null if handling is not needed/unknown.
     *
     * @return Returns {@code true} on success.
     */
    protected abstract boolean openDataEntry(T output, FileHeader connection, Long length, Long lastModified) throws Exception;

    /**
     * Opens the output stream on the entry defined by {@link FileHeader#getPath() connection.getPath()}.
     * Closing the entry is done in {@link #handle(Packet) handle} by {@link #closeEntry(OutputStream, FileHeader, boolean)}.
     *
     * @param output The output stream to extend.
     * @param connection The file header.
     * @param length The length of data at current position to open entry at or null if handling is not needed/unknown.
     * @param lastModified Time of the last modification or null if handling is not needed/unknown.
     *
     * @return Returns {@code true} on success.
     */
    protected abstract boolean openHolderEntry(T output, FileHeader connection, Long length, Long lastModified) throws Exception;

    /**
     * Closes the current output stream on this header.
     *
     * @param output The output stream to finish/close.
     * @param connection The file header.
     * @param success Indicates if the entry was handled successfully.
     */
    protected abstract void closeEntry(T output, FileHeader connection, boolean success) throws Exception;

}
