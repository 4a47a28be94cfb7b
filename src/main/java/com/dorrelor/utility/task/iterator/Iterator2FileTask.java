/*
 * Writes file packets into a single output file. createOutput validates the target and opens it
 * through openOutputStream, which subclasses implement. A packet whose local file is the output
 * file itself is skipped, and such a file is never offered for move-deletion. getMaxLength reports
 * the usable space at the output location.
 */
package com.dorrelor.utility.task.iterator;

import android.util.Log;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.helper.FileHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacket;
import com.dorrelor.utility.task.TaskException;

import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

public abstract class Iterator2FileTask<T extends OutputStream> extends FileIterator2OutputTask<T> {

    private static final String TAG = "Iterator2FileTask";

    private File outputFile;

    /**
     * Defaults to true through init. When false, an existing output makes createOutput fail.
     */
    protected boolean override;

    public Iterator2FileTask() {
        super();
        init();
    }

    public Iterator2FileTask(File output) {
        super();
        this.outputFile = output;
        init();
    }

    public Iterator2FileTask(Iterator<? extends Packet<FileHeader>> input, Long expectedCount) {
        super(input, expectedCount);
        init();
    }

    public Iterator2FileTask(Iterator<? extends Packet<FileHeader>> input, File output, Long expectedCount) {
        super(input, expectedCount);
        this.outputFile = output;
        init();
    }

    private void init(){
        override = true;
    }

    /*-----------------------------------------------------------
    |                         Variables                         |
    -----------------------------------------------------------*/
    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    /*-----------------------------------------------------------
    |                          Methods                          |
    -----------------------------------------------------------*/
    @Override
    protected File getAccessibleFile(Packet<FileHeader> packet) {
        // A local file equal to the output file is hidden here, so the holder cleanup never
        // deletes the output file.
        File file = super.getAccessibleFile(packet);

        if(file != null && outputFile != null && equalTo(file, outputFile))
            file = null;

        return file;
    }

    @Override
    protected int handle(Packet<FileHeader> value) throws Throwable {
        try{
            // A packet that is the output file is skipped with Integer.MIN_VALUE. Errors during
            // this check are only logged, and the packet is then handled normally.
            if(outputFile != null && value instanceof FilePacket){
                File localFile = ((FilePacket) value).getLocalFile();

                if(localFile != null && equalTo(localFile, outputFile))
                    return Integer.MIN_VALUE;
            }
        }catch (Throwable throwable){
            Log.e(TAG, "An error occurred during local file check", throwable);
        }

        return super.handle(value);
    }

    @Override
    protected T createOutput() throws Throwable {
        if(outputFile == null)
            throw new NullPointerException("No output file");

        // The checks run in order: no file, then existing file without override, then a directory
        // at the location. A directory is therefore deleted only when override is on.
        if(!override && exists(outputFile))
            throw new TaskException(ErrorResult.ALREADY_EXISTS, "Output file already exists");

        if(isDirectory(outputFile) && !FileHelper.delete(outputFile))
            throw new TaskException(ErrorResult.NOT_REMOVED, "Unable to remove existing folder at output location");

        return openOutputStream(outputFile);
    }

    protected abstract T openOutputStream(File target) throws Throwable;

    protected boolean equalTo(File file1, File file2){
        // File.equals compares abstract path names, so two different path strings for the same
        // file are not treated as equal.
        return file1.equals(file2);
    }

    protected boolean exists(File file){
        return file.exists();
    }

    protected boolean isDirectory(File file){
        return file.isDirectory();
    }

    @Override
    protected Long getMaxLength() throws Exception {
        // Without an output file, the limit is left to the superclass.
        if(outputFile == null)
            return super.getMaxLength();

        long max = outputFile.getUsableSpace();
        // Example: getUsableSpace returns 0 for a path it cannot resolve, and this method then
        // returns null rather than 0.
        return max <= 0 ? null : max;
    }
}
