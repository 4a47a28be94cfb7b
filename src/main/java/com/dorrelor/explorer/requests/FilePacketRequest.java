/*
 * Hands a stream of file packets to a packet handler aimed at a target directory and runs it with
 * progress reporting. onExecute lets subclasses swap in their own packets through createIterator
 * and their own directory through createTargetDir. It builds the handler from the request's
 * settings, publishes it through setResult, gives modifyHandler a last chance to change it, and
 * iterates. The input iterator and the handler are closed on every path, and onFinish closes the
 * handler again.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.explorer.packets.AdvancedFileImplPacketHandler;
import com.dorrelor.explorer.packets.FileImplPacketHandler;
import com.dorrelor.handler.request.AdvancedRequest;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketHandler;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacketHandler;

import java.io.Closeable;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class FilePacketRequest extends AdvancedRequest<Iterator<Packet<FileHeader>>, FilePacketHandler> {
    /**
     * Created in init with its listener set to onUpdate, so progress the handler reports during
     * iterate reaches publish.
     */
    public Update update;

    /**
     * Both collections are handed to the handler as its own successList and failedList before it
     * runs; the Advanced subclass later reads the failure list back from the handler.
     */
    public Collection<PacketHandler<Packet<FileHeader>, FileHeader, File>.PacketResult> successList;
    public Collection<PacketHandler<Packet<FileHeader>, FileHeader, File>.PacketResult> failedList;

    /**
     * Assigned on each run that gets as far as building a handler, and read after onExecute by the
     * Advanced subclass and by onFinish.
     */
    protected FilePacketHandler handler;

    protected Context defContext;

    /**
     * Copied onto the handler before each run.
     */
    public boolean showRequest = true;

    private File targetDir;
    private boolean moveIfPossible;
    private boolean postHandleHolders;
    private PacketHandler.Mode mode;

    public FilePacketRequest(Class<?> contentCls){
        super(contentCls);

        init();
    }

    public FilePacketRequest(File targetDir){
        this.targetDir = targetDir;

        init();
    }

    public FilePacketRequest(Class<?> contentCls, File targetDir){
        super(contentCls);
        this.targetDir = targetDir;

        init();
    }

    public FilePacketRequest(){
        init();
    }

    /**
     * Defaults shared by every constructor: moveIfPossible off, postHandleHolders on, mode ASK.
     */
    private void init(){
        moveIfPossible = false;
        postHandleHolders = true;
        mode = PacketHandler.Mode.ASK;

        update = new Update();
        update.setUpdateListener(this::onUpdate);
    }

    public void setDefContext(Context context){
        defContext = context;
    }

    @Override
    public void setContentCls(Class<?> contentCls){
        super.setContentCls(contentCls);
    }

    public void setPacketIterator(Iterator<Packet<FileHeader>> packetIterator){
        setValue(packetIterator);
    }

    public void setTargetDir(File targetDir){
        this.targetDir = targetDir;
    }

    public void setMoveIfPossible(boolean moveIfPossible){
        this.moveIfPossible = moveIfPossible;
    }

    public void setPostHandleHolders(boolean postHandleHolders){
        this.postHandleHolders = postHandleHolders;
    }

    public void setMode(PacketHandler.Mode mode){
        this.mode = mode;
    }

    @Override
    protected int onExecute(Iterator<Packet<FileHeader>> packetIterator) {
        try {
            // A non-null iterator from createIterator replaces the one passed in, and the passed
            // one is closed first because it will not be read.
            Iterator<Packet<FileHeader>> data = createIterator();
            if(data != null){
                if(packetIterator instanceof Closeable) SessionHelper.closeWithoutFail((Closeable) packetIterator);
                packetIterator = data;
            }
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }

        // createTargetDir wins over targetDir; if it returns null or throws, the configured
        // directory is used.
        File target = targetDir;
        try {
            File tmp = createTargetDir();
            if (tmp != null) target = tmp;
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }

        // With no packets or no target nothing runs and 0 is returned.
        if(packetIterator != null && target != null){
            int returnCode;

            try {
                handler = new AdvancedFileImplPacketHandler(getContext(defContext), packetIterator);
                ((FileImplPacketHandler) handler).setContentCls(contentCls);

                ((FileImplPacketHandler) handler).showRequest = showRequest;
                handler.setTargetDir(target);
                handler.setMoveIfPossible(moveIfPossible);
                handler.setPostHandleHolders(postHandleHolders);
                // A mode cleared to null through setMode falls back to ASK.
                if(mode != null) handler.setMode(mode);
                else handler.setMode(PacketHandler.Mode.ASK);

                handler.failedList = failedList;
                handler.successList = successList;

                try {
                    // Done before iterate, so the result is set even if iteration later throws; a
                    // failure here is printed and the run goes on.
                    setResult(handler);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                try {
                    // Runs after all settings are applied, so changes made in modifyHandler
                    // override them.
                    modifyHandler(handler);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                boolean success = handler.iterate(update);

                // -2: iteration failed, -3: finished while still open, -1: finished and closed
                if (!success) {
                    returnCode = -2;
                } else {
                    returnCode = !handler.isClosed() ? -3 : -1;
                }
            }
            finally {
                // This finally also runs when building or iterating throws, so the iterator and
                // handler are closed before the exception leaves onExecute.
                if(packetIterator instanceof Closeable){
                    SessionHelper.closeWithoutFail((Closeable) packetIterator);
                }
                SessionHelper.closeWithoutFail(handler);
            }

            return returnCode;
        }

        return 0;
    }

    @Override
    protected void onFinish(){
        // Closes the handler with closeWithoutFail after the run, as onExecute already did.
        SessionHelper.closeWithoutFail(handler);
    }

    protected void onUpdate(Float progress){
        publish(progress);
    }

    /**
     * Hook for subclasses; returning null keeps the iterator passed to onExecute.
     */
    protected Iterator<Packet<FileHeader>> createIterator(){
        return null;
    }

    /**
     * Hook for subclasses; returning null keeps targetDir.
     */
    protected File createTargetDir(){
        return null;
    }

    /**
     * Hook for subclasses, called just before iteration; does nothing by default.
     */
    protected void modifyHandler(FilePacketHandler handler){

    }
}
