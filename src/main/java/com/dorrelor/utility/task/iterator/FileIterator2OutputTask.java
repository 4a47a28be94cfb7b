/*
 * Adds holder cleanup for file packets to Iterator2OutputTask. After each finished packet whose
 * header type is HOLDER, the queued PathLevelHandlers in handleList are run against the holder's
 * parent path. When moving is enabled and the packet is a FilePacket with a local file, a handler
 * is then attached that deletes that local directory once it is empty. handleResult runs whatever
 * is still queued at the end of the task and discards the list. getLevel supplies the path depth
 * that the handlers use.
 */
package com.dorrelor.utility.task.iterator;

import android.util.Log;

import com.dorrelor.utility.handler.PathLevelHandler;
import com.dorrelor.utility.interfaces.Callable;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacket;
import com.dorrelor.utility.tools.SectionUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public abstract class FileIterator2OutputTask<T extends OutputStream> extends Iterator2OutputTask<T> {

    private static final String TAG = "FileIterator2OutputTask";

    protected boolean postHandleHolders;
    /**
     * Created on the first holder and set back to null in handleResult, so each run starts without
     * leftover handlers.
     */
    protected Deque<Callable<String>> handleList;

    public FileIterator2OutputTask() {
        super();
        init();
    }

    public FileIterator2OutputTask(T output) {
        super(output);
        init();
    }

    public FileIterator2OutputTask(Iterator<? extends Packet<FileHeader>> input, Long expectedCount) {
        super(input, expectedCount);
        init();
    }

    public FileIterator2OutputTask(Iterator<? extends Packet<FileHeader>> input, T output, Long expectedCount) {
        super(input, output, expectedCount);
        init();
    }

    private void init(){
        this.postHandleHolders = true;
    }

    /*-----------------------------------------------------------
    |                       Getter/Setter                       |
    -----------------------------------------------------------*/
    public void setPostHandleHolders(boolean value){
        this.postHandleHolders = value;
    }

    /*-----------------------------------------------------------
    |                    Get File from FilePacket               |
    -----------------------------------------------------------*/
    protected File getAccessibleFile(Packet<FileHeader> packet){
        // Returns null unless moveIfPossible is set and the packet is a FilePacket; the result may
        // still be null if the packet has no local file.
        return (moveIfPossible && packet instanceof FilePacket) ? ((FilePacket) packet).getLocalFile() : null;
    }

    /*-----------------------------------------------------------
    |                         onHandled                         |
    -----------------------------------------------------------*/
    @Override
    protected void onValueFinished(Packet<FileHeader> value, int resultCode) {
        // The value is first stored by the base class. Errors in the holder handling are only
        // logged, so they never change the value's outcome.
        super.onValueFinished(value, resultCode);

        try{
            if(postHandleHolders) {
                FileHeader header = value.getHeader();

                if(header.type == FileHeader.Type.HOLDER){

                    try{
                        if(handleList == null) {
                            handleList = new ArrayDeque<>();
                        }
                    }catch (Throwable throwable){
                        Log.wtf(TAG, "Unable to handle holders", throwable);
                        return;
                    }

                    onPostHandleHolders(value, header);
                }
            }
        }catch (Throwable throwable){
            Log.wtf(TAG, "An error occurred while (post) handling holders", throwable);
        }

    }

    protected void onPostHandleHolders(final Packet<FileHeader> value, FileHeader header){

        String parentPath = header.getParentPath();

        // The queued handlers are run with this holder's parent path before its own handler is
        // added, so the new handler is not part of this call.
        PathLevelHandler.handle(handleList, parentPath);

        // ===== Delete directory ONLY when move option is enabled and it was a FilePacket =====
        File accessibleFile = null;

        // Get file from value
        try{
            accessibleFile = getAccessibleFile(value);
        }catch (Throwable throwable){
            Log.wtf(TAG, "An error occurred while receiving a file pointer", throwable);
        }

        // Check if move operation in possible
        if(!moveIfPossible)
            accessibleFile = null;

        // Check accessibility and exit if not possible
        if(accessibleFile == null)
            return;

        // Create new handler
        final File finalAccessibleFile = accessibleFile;
        // Create a new Path-Level-Handler for deletion routine
        new PathLevelHandler(parentPath){
            // Delegates to the outer task so that an override of getLevel also applies here.
            @Override
            protected int getLevel(String path) {
                return FileIterator2OutputTask.this.getLevel(path);
            }

            @Override
            protected boolean handle(String path) {
                // Returns false while the directory still lists entries and the result of delete
                // once it is empty. It returns true when list() gives null or when any error is
                // caught. If list() throws, the empty array leads to a delete attempt.
                try {
                    File target = finalAccessibleFile;

                    // List files. If listing fails, use a zero length array
                    String[] list;

                    try{
                        list = target.list();
                    }catch (Throwable error) {
                        list = new String[0];
                    }

                    // Check and delete folder
                    if(list != null){
                        if(list.length > 0)
                            return false;

                        return target.delete();
                    }

                    return true;

                } catch (Throwable throwable) {
                    Log.e(TAG, "An error occurred while removing a file");
                }

                return true;
            }
        }
            // Attach handler to linked list
            .attachTo(handleList);

        // ===== END =====
    }


    @Override
    protected boolean handleResult(boolean result) {
        // The list is cleared in finally even when a handler throws. The task result is passed
        // through unchanged.
        try{
            PathLevelHandler.handle(handleList);
        }finally {
            handleList = null;
        }

        return result;
    }

    protected int getLevel(String path){
        // The level is the number of sections that SectionUtils counts in the path using
        // FileHeader.PATH_SEP.
        return SectionUtils.countSections(path, FileHeader.PATH_SEP);
    }
}
