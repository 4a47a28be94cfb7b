/*
 * Shows a progress sheet that follows one background Request, found by id through RequestHandler
 * or passed in directly. Attaching registers the sheet's inherited update and finish callbacks on
 * the request; each progress update copies the request's title, text and message holders into the
 * sheet before the base class redraws. Cancel asks both the registry and the request itself to
 * stop. Detaching removes the callbacks and disables the cancel button, and happens on dismiss,
 * when a new request is attached, or when a base-class hide or cancel step throws.
 */
package com.dorrelor.handler.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.dorrelor.explorer.dialogs.sheets.ProgressSheetDialog;
import com.dorrelor.handler.RequestHandler;
import com.dorrelor.handler.request.Request;

public class RequestProgressDialog extends ProgressSheetDialog {
    /**
     * Kept false, so the copied title always loses its span and shows as plain text.
     */
    private static final boolean APPLY_SPAN_TO_TITLE = false;

    /**
     * Id looked up in RequestHandler when the dialog is created; null means no request is tied to
     * this sheet.
     */
    private Integer requestId;
    private Request<?, ?> request;

    public RequestProgressDialog(){
        super();
        requestId = null;
    }

    public RequestProgressDialog(Integer requestId){
        super();
        this.requestId = requestId;
    }

    protected void setRequestId(Integer requestId){
        this.requestId = requestId;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // An id whose request is no longer registered dismisses the sheet at once instead of
        // showing an empty one.
        if(requestId != null)
            attachOrDismiss(requestId);
        else
            setCancelButtonEnabled(false);

        return dialog;
    }

    @Override
    protected void update(Float progress) {
        try {
            // Without an attached request, the three text holders are cleared so stale text from a
            // previous request is not shown.
            if(request != null){
                request.taskTitle.applyTo(title);
                request.taskText.applyTo(text);
                request.taskMessage.applyTo(message);

                if(!APPLY_SPAN_TO_TITLE)
                    title.span = null;
            }else{
                title.clear();
                text.clear();
                message.clear();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        // Runs even if copying the texts failed, so the progress value still reaches the base
        // sheet.
        super.update(progress);
    }

    @Override
    protected void onCancel() {
        boolean canceled = false;

        // Cancels through the registry by id and through the attached request; the |= makes either
        // success count.
        try {
            if(requestId != null){
                canceled = RequestHandler.cancel(requestId);
            }
            if(request != null){
                canceled |= request.cancel();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Disabling the button prevents a second cancel once one of the two paths reports success.
        if(canceled)
            setCancelButtonEnabled(false);

        try{
            super.onCancel();
        }catch (Throwable e){
            detach();
        }
    }

    @Override
    protected void onHide() {
        try{
            super.onHide();
        }catch (Throwable e){
            detach();
        }
    }

    @Override
    protected void onDismiss() {
        try{
            detach();
        }catch (Throwable e){
            e.printStackTrace();
        }

        super.onDismiss();
    }

    public void attachOrDismiss(int id){
        if(!attach(id)){
            try{
                dismiss();
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    public boolean attach(int id){
        try{
            Request<?, ?> requestObject = RequestHandler.getRequest(id);

            if(requestObject == null)
                return false;

            attach(requestObject);

            return true;
        }catch (Throwable e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Detaching first means the sheet listens to one request at a time. If the request is already
     * running with progress, registering the update callback replays the last progress at once,
     * and an ended request runs the finish callback immediately.
     */
    public void attach(Request<?, ?> requestObject){
        detach();

        if(requestObject == null)
            return;

        request = requestObject;

        try {
            request.addUpdateHandler(update);
            request.addFinishHandler(finish);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        setCancelButtonEnabled(true);
    }

    public void detach(){
        // Safe to call repeatedly; with nothing attached it leaves the cancel button as it is.
        if(request == null)
            return;

        try {
            request.removeUpdateHandler(update);
            request.removeFinishHandler(finish);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        request = null;

        setCancelButtonEnabled(false);
    }

}
