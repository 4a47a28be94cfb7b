/*
 * Extends the packet request so that a failed run with entries in the handler's failure list
 * raises a result event listing them. onExecute does the parent's work first and then passes the
 * handler it left behind to postExecute. postExecute replaces any earlier event kept in
 * resultEvent, and closeResultEvent can dismiss that event at any time. Errors raised while
 * reporting are only printed and never change the return code.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.builder.ResultBuilder;
import com.dorrelor.handler.event.Event;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacketHandler;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class AdvancedFilePacketRequest extends FilePacketRequest{
    /**
     * When false, postExecute returns at once and no result event is raised, whatever the outcome.
     */
    public boolean showResult = true;

    /**
     * Holds the event from the latest failed run, so that the next failed run or closeResultEvent
     * can close it.
     */
    private Event resultEvent;

    public AdvancedFilePacketRequest(Class<?> contentCls){
        super(contentCls);
    }

    public AdvancedFilePacketRequest(File targetDir){
        super(targetDir);
    }

    public AdvancedFilePacketRequest(Class<?> contentCls, File targetDir){
        super(contentCls, targetDir);
    }

    public AdvancedFilePacketRequest(){
        super();
    }

    public void closeResultEvent(){
        try {
            // The field is cleared after this even when close throws, so a broken event is never
            // retried.
            if(resultEvent != null) resultEvent.close();
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }
        resultEvent = null;
    }

    @Override
    protected int onExecute(Iterator<Packet<FileHeader>> packetIterator){
        int r = super.onExecute(packetIterator);
        try {
            if(handler != null){
                // Only -2 counts as failure, so 0 (nothing ran), -1 and -3 all raise no event.
                boolean success = r != -2;
                postExecute(handler, success);
            }
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return r;
    }

    protected void postExecute(FilePacketHandler handler, boolean success){
        try {
            if(!showResult) return;

            Collection failedList = handler.failedList;
            if (success) return;
            // A failed run whose failure list is null or empty also raises no event.
            if (failedList != null && failedList.size() > 0) {
                closeResultEvent();

                Context context = getContext(defContext);

                CharSequence title = "Errors occurred";
                CharSequence content = null;
                // If the title lookup throws, the literal title stays and the text stays null; if
                // only the text lookup throws, the resource title is kept.
                try {
                    title = context.getText(R.string.action_file_result_error_title);
                    content = context.getText(R.string.action_file_result_error_text);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                resultEvent = new ResultBuilder()
                        .setEventTitle(title)
                        .setEventText(content)
                        .setDialogTitle(title)
                        .setContentCls(contentCls)
                        .setResults(failedList)
                        .runEventAndGet(context);
            }
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }
}
