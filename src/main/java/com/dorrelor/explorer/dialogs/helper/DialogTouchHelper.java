/*
 * Base touch handler that resolves one gesture into at most one outcome: show a dialog, run a
 * plain or long click, or cancel. onTouch records the touched view and resets the handled flag on
 * ACTION_DOWN, then GestureHelper reports clicks, long presses and releases. The first of these to
 * arrive sets handled, so later ones do nothing. showOnLongClick chooses whether onShow is tried
 * on a tap or on a long press; when onShow returns false, the matching runClick or runLongClick
 * runs instead.
 */
package com.dorrelor.explorer.dialogs.helper;

import android.view.MotionEvent;
import android.view.View;

import com.dorrelor.explorer.interfaces.Closeable;
import com.dorrelor.utility.helper.GestureHelper;

public abstract class DialogTouchHelper extends GestureHelper implements Closeable {

    private View view;

    private boolean handled;
    private boolean showOnLongClick;

    protected View getTouchedView(){
        return view;
    }

    protected boolean isHandled(){
        return handled;
    }

    protected void setHandled(){
        handled = true;
    }

    public DialogTouchHelper setShowOnLongClick(boolean value){
        showOnLongClick = value;

        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event){
        if(event == null) return false;

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            this.view = view;
            handled = false;
        }

        super.onTouch(view, event);

        // This runs after super.onTouch, so callbacks fired for this same up event still see the
        // earlier flag; anything arriving later is ignored.
        if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && this.view == view){
            this.view = null;
            handled = true;
        }

        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected boolean onRelease(View v, boolean canceled, float x, float y, float directionX, float directionY){
        if(canceled){
            handled = true;

            onCancel();
        }

        return super.onRelease(v, canceled, x, y, directionX, directionY);
    }

    protected void runLongClick(){}

    protected void runClick(){}

    @Override
    protected void onClick(View v, boolean canceled, float x, float y){
        super.onClick(v, canceled, x, y);

        if(handled) return;
        handled = true;

        if(!canceled){
            // Only in tap mode can a true onShow take the place of runClick.
            boolean handled = (!showOnLongClick && onShow());

            if(!handled) runClick();
        }else onCancel();
    }

    @Override
    public void onLongPress(MotionEvent event){
        super.onLongPress(event);

        if(handled) return;
        handled = true;

        // Mirror of the tap path: only in long-press mode can a true onShow replace runLongClick.
        boolean handled = (showOnLongClick && onShow());

        if(!handled) runLongClick();
    }

    protected void onCancel(){
        onHide();
    }

    protected abstract boolean onShow();
    protected abstract void onHide();

    @Override
    public boolean onClose(){
        onHide();

        return true;
    }

}
