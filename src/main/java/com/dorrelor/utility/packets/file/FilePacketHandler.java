/*
 * Turns incoming FileHeader packets into files and folders under a target directory. createTarget
 * resolves each header against targetDir and rejects paths that escape it. handle then either
 * creates the folder, renames a local file supplied by a FilePacket, or streams the packet data
 * through a TransferHelper and deletes the partial file if that fails. For folders,
 * onPacketFinished queues FileLevelHandler tasks that reapply timestamps and remove emptied local
 * folders. handleResult runs that queue and then clears it.
 */
package com.dorrelor.utility.packets.file;

import android.util.Log;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.handler.FileLevelHandler;
import com.dorrelor.utility.helper.FileHelper;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.helper.TransferHelper;
import com.dorrelor.utility.interfaces.Callable;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketHandleException;
import com.dorrelor.utility.packets.PacketHandler;
import com.dorrelor.utility.packets.file.FileHeader.Type;
import com.dorrelor.utility.tools.SectionUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class FilePacketHandler extends PacketHandler<Packet<FileHeader>, FileHeader, File> {
    private static final String TAG = "FilePacketHandler";

    /**
     * Root for every target; createTarget throws IllegalStateException while it is null.
     */
    protected File targetDir;

    /**
     * Lets data packets be renamed from their local file instead of copied, marks copied packets
     * for removal on success, and queues removal of emptied local folders.
     */
    protected boolean moveIfPossible;
    /**
     * When false, folder timestamps are not reapplied after the packet finishes.
     */
    protected boolean postHandleHolders;

    /**
     * Created lazily by onPacketFinished; handleResult consumes it and resets it to null, so each
     * result pass starts with a new queue.
     */
    private Deque<Callable<File>> handleList;

    public FilePacketHandler() {
        init();
    }

    public FilePacketHandler(File targetDir) {
        this.targetDir = targetDir;
        init();
    }

    public FilePacketHandler(Iterator<Packet<FileHeader>> iterator) {
        super(iterator);
        init();
    }

    public FilePacketHandler(Iterator<Packet<FileHeader>> iterator, File targetDir) {
        super(iterator);
        this.targetDir = targetDir;
        init();
    }

    public FilePacketHandler(Iterator<Packet<FileHeader>> iterator, Long packetTimeout) {
        super(iterator, packetTimeout);
        init();
    }

    public FilePacketHandler(Iterator<Packet<FileHeader>> iterator, Long packetTimeout, File targetDir) {
        super(iterator, packetTimeout);
        this.targetDir = targetDir;
        init();
    }

    /**
     * Every constructor ends here, so these defaults hold unless a setter is called later.
     */
    private void init() {
        moveIfPossible = false;
        postHandleHolders = true;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    public void setMoveIfPossible(boolean moveIfPossible) {
        this.moveIfPossible = moveIfPossible;
    }

    public void setPostHandleHolders(boolean postHandleHolders) {
        this.postHandleHolders = postHandleHolders;
    }

    @Override
    protected void onPacketFinished(Packet<FileHeader> packet, FileHeader header, File target, int result) {
        super.onPacketFinished(packet, header, target, result);

        // Only folder packets that produced a target get post-processing.
        if (header.type == Type.HOLDER && target != null) {
            if (handleList == null) handleList = new ArrayDeque<>();

            FileLevelHandler.handle(handleList, target);

            File localFile = null;

            try {
                // A local file is looked for only when moving is allowed, and one that is the
                // target itself is dropped.
                localFile = moveIfPossible && packet instanceof FilePacket ? ((FilePacket) packet).getLocalFile() : null;

                if (localFile != null && equalTo(localFile, target))
                    localFile = null;

            } catch (Throwable t) {
                Log.wtf(TAG, "An error occurred while receiving a local file", t);
            }

            // The timestamp to reapply is null when postHandleHolders is off.
            Long lastModified = postHandleHolders ? header.lastModified : null;

            // If a timestamp is present, the right-hand assignment is skipped by short-circuiting
            // and localFile keeps the value found above.
            if (lastModified != null || (localFile = (moveIfPossible ? localFile : null)) != null) {
                final File lf = localFile;
                final Long lm = lastModified;

                // The level of each file comes from this handler's getLevel, so subclasses that
                // override it affect queued tasks too.
                new FileLevelHandler(target) {
                    // Stays false once the local folder has been removed, so later calls skip the
                    // removal.
                    private boolean removeNeeded = lf != null;

                    @Override
                    protected int getLevel(File file) {
                        return FilePacketHandler.this.getLevel(file);
                    }

                    @Override
                    protected boolean handle(File file) {
                        boolean result = true;

                        if (removeNeeded) {
                            try {
                                String[] c = null;

                                try {
                                    c = lf.list();

                                } catch (Throwable t) {
                                    // A failed listing gives an empty array, so deletion of the
                                    // local folder is still attempted.
                                    c = new String[0];
                                }

                                // A missing listing counts as removed, an empty folder gets deleted
                                boolean removed = c == null || (c.length <= 0 && lf.delete());
                                removeNeeded = !removed;

                                // The result stays true only if the local folder is gone.
                                result &= removed;

                            } catch (Throwable t) {
                                Log.e(TAG, "An error occurred while removing a local file");
                            }
                        }

                        try {
                            // Exceptions here leave result as it was.
                            result &= target.setLastModified(lm);

                        } catch (Throwable t) {}

                        return result;
                    }

                }.attachTo(handleList);
            }
        }
    }

    /**
     * The queue is cleared even if a task throws, and the incoming result is passed through
     * unchanged.
     */
    @Override
    protected boolean handleResult(boolean result) {
        try {
            FileLevelHandler.handle(handleList);

        } finally {
            handleList = null;
        }

        return result;
    }

    /**
     * The level is the section count SectionUtils gives for the absolute path split at
     * FileHelper.PATH_SEP.
     */
    protected int getLevel(File file) {
        return SectionUtils.countSections(file.getAbsolutePath(), FileHelper.PATH_SEP);
    }

    @Override
    protected File createTarget(FileHeader header, String suffix) throws Exception {
        if (targetDir == null)
            throw new IllegalStateException("No target directory defined");

        // A non-blank suffix replaces the header name in getPath, and folder paths get a trailing
        // separator.
        File target = new File(targetDir, header.getPath(suffix));

        if (!isInside(targetDir, target))
            throw new IllegalArgumentException("Target path outside of target directory");

        return target;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. For example, base "/t" and target
     * "/t/../etc/x" give "/etc/x", which does not start with "/t/", so the result is false. The
     * separator appended to the base keeps "/t2/x" from matching "/t", and the length check
     * rejects the base itself.
     */
    private static boolean isInside(File baseDir, File file) throws Exception {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        if (!basePath.endsWith(File.separator))
            basePath += File.separator;

        return filePath.startsWith(basePath) && filePath.length() > basePath.length();
    }

    @Override
    protected boolean hasTarget(File target) {
        return target.exists();
    }

    /**
     * Every request is answered by replacing the existing target.
     */
    @Override
    protected void handleRequest(Request request) throws Exception {
        request.replace();
    }

    @Override
    protected int handle(Packet<FileHeader> packet, FileHeader header, File target, boolean requested) throws Throwable {
        // The superclass flags are reset for each packet so values from an earlier packet do not
        // carry over.
        mRemove = null; mRemoveOnSuccess = null; mApplyRemoveResult = true;
        final Type type = header.type;

        if (type == null || type == Type.UNDEFINED)
            throw new PacketHandleException(ErrorResult.ERROR, "Unknown packet type");

        publishRel(0f);

        final Long length = header.length;
        final Long lastModified = header.lastModified;

        Boolean isFile = null;
        boolean delete = false;

        // For a requested packet, a conflicting entry is marked for deletion. A folder packet over
        // a file sets both isFile and delete to true. A data packet over a directory sets isFile
        // to false and delete to true.
        if (requested) {
            if (type == Type.HOLDER) {
                if (delete = (isFile = target.isFile()))
                    ;
            }

            if (isFile == null) {
                if (type == Type.DATA) {
                    isFile = !target.isDirectory();

                    delete = !isFile; //Is a directory
                }
            }
        }

        // A file is removed with deleteSingle and a folder with delete.
        if (delete && (isFile != null && isFile ? !FileHelper.deleteSingle(target) : !FileHelper.delete(target)))
            throw new PacketHandleException(ErrorResult.NOT_REMOVED, "Unable to remove existing file / folder at target location");

        //If the packet is a folder -> Target folder creation & result
        if (type == Type.HOLDER) {
            boolean created = false;

            //An already existing directory is accepted as well
            try {
                // mkdirs returns false when the folder already exists, so that case falls back to
                // the isDirectory check below.
                created = target.mkdirs();

            } catch (Throwable t) {
                Log.e(TAG, "An error occurred during directory creation", t);
            }

            if (!created ? !target.isDirectory() : !created)
                throw new PacketHandleException(ErrorResult.NOT_CREATED, "Unable to create folder at target location");

            // Negative timestamps mean no specific date and are skipped, while zero is applied.
            if (lastModified != null && lastModified >= 0) {
                try {
                    target.setLastModified(lastModified);

                } catch (Throwable t) {}
            }

            publishRel(1f);

            // Integer.MIN_VALUE is returned on each path that finishes without streaming data.
            return Integer.MIN_VALUE;
        }

        //Rejecting unsupported packet types
        if (type != Type.DATA)
            throw new PacketHandleException(ErrorResult.ERROR, "Unsupported packet type");

        File localFile = null;

        try {
            // A local file that is already the target needs no copy.
            if (packet instanceof FilePacket) {
                localFile = ((FilePacket) packet).getLocalFile();

                if (localFile != null && equalTo(localFile, target))
                    return Integer.MIN_VALUE;
            }

        } catch (Throwable t) {
            Log.e(TAG, "An error occurred during local file check", t);
        }

        //Moving the local file to the target location, if allowed
        if (moveIfPossible && localFile != null) {
            try {
                // A rename is tried only when no existing target must be kept. That holds when the
                // packet was not requested, when the conflict was already deleted above, or when
                // the existing target deletes now.
                if (!requested || delete || FileHelper.delete(target)) {
                    boolean renamed;

                    renamed = localFile != null && renameTo(localFile, target);
                    // A rename counts only if the target exists afterwards; otherwise the code
                    // falls through to the stream copy.
                    renamed = renamed && hasTarget(target);

                    if (renamed)
                        return Integer.MIN_VALUE;
                }

            } catch (Throwable t) {
                Log.e(TAG, "An error occurred while renaming packet", t);
            }
        }

        //Failing if the packet data can't be read
        if (!packet.isReadable())
            throw new PacketHandleException(ErrorResult.NOT_READABLE, "Unable to read data packet");

        //Checking for the close status
        if (isClosed()) {
            // Both removal flags are cleared before CLOSED is returned.
            mRemove = false;
            mRemoveOnSuccess = false;
            return ErrorResult.CLOSED;
        }

        else if (mClosed != null) {
            try {
                // mClosed is cleared before the transfer because the same object becomes the
                // helper's closeSignal.
                mClosed.set(false);

            } catch (Throwable t) {}
        }

        //Preparing stream for writing
        OutputStream raw = null;

        try {
            // Failures are only logged here and turn into NOT_WRITABLE below.
            raw = openOutputStream(target);

        } catch (Throwable t) {
            Log.e(TAG, "Could not create output stream of: " + target.getPath(), t);
        }

        if (raw == null)
            throw new PacketHandleException(ErrorResult.NOT_WRITABLE, "Unable to write to target");

        TransferHelper helper = null;
        // result stays ERROR until the transfer returns, so any exception in the try makes the
        // finally block delete the partial target.
        int result = ErrorResult.ERROR;

        try {
            try {
                raw = new BufferedOutputStream(raw, 16 * 1024);

            } catch (Throwable t) {
                // If buffering fails, raw keeps the unbuffered stream.
                Log.e(TAG, "Could not buffer output stream", t);
            }

            //Preparing the transfer helper
            helper = new TransferHelper(packet, raw, 8192);
            // The declared length may be null.
            helper.length = length;

            //Setting the max length
            try {
                // A null maxLength is used when the limit is unknown or fails to compute.
                helper.maxLength = getMaxLength(target);

            } catch (Throwable t) {
                Log.e(TAG, "An error occurred while setting max length", t);
                helper.maxLength = null;
            }

            helper.closeSignal = mClosed;
            // Transfer progress is forwarded to publishRel.
            int transferResult = helper.transfer(true, (l) -> { publishRel(l); });

            try {
                helper.close();

            } catch (Throwable t) {}

            if (lastModified != null && lastModified >= 0) {
                try {
                    target.setLastModified(lastModified);

                } catch (Throwable t) {}
            }

            publishRel(1f);

            // Since mRemoveOnSuccess was reset to null at the start, this sets it whenever moving
            // is enabled, unless something set it to false in between.
            if (moveIfPossible && (mRemoveOnSuccess == null || mRemoveOnSuccess))
                mRemoveOnSuccess = true;

            // Assigning result before returning lets the finally block see a failed transfer
            // result and clean up.
            result = transferResult;
            return result;

        } finally {
            if(helper != null) {
                try {
                    // The helper is closed again to cover the exception path; errors are ignored.
                    helper.close();

                } catch (Throwable t) {}
            }


            try{
                raw.flush();

            } catch(Throwable t) {}

            SessionHelper.closeWithoutFail(raw);

            // On failure both removal flags are cleared and the target is deleted. A target that
            // survives deletion is only logged.
            if (!Result.isSuccess(result)) {
                mRemove = false;
                mRemoveOnSuccess = false;

                try {
                    if (!delete(target) && hasTarget(target))
                        throw new IllegalStateException("Could not remove target");

                } catch (Throwable t) {
                    Log.e(TAG, "An error occurred while removing an unfinished file", t);
                }
            }
        }
    }

    protected Long getMaxLength(File target) throws Exception {
        // File reports zero when the path does not name a partition, and zero or less becomes
        // null.
        long value = target.getUsableSpace();

        return value <= 0 ? null : value;
    }

    protected boolean equalTo(File localFile, File target) {
        // File.equals compares abstract pathnames, so "a/../b" and "b" count as different.
        return localFile.equals(target);
    }

    protected boolean renameTo(File localFile, File target) {
        return localFile.renameTo(target);
    }

    protected OutputStream openOutputStream(File target) throws Exception {
        return new FileOutputStream(target);
    }

    protected boolean delete(File existingTarget) throws Exception {
        return existingTarget.delete();
    }

    @Override
    protected File changeTarget(File previousTarget) throws Exception {
        // The previous target is returned unchanged.
        return previousTarget;
    }
}
