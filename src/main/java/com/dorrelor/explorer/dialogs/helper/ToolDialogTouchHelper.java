/*
 * On a long press over the given view, opens a MaterialPopup of the InteractionLoader's menu items
 * at the touch point, through DialogTouchHelper's onShow and onHide hooks. The subclass prepares
 * the loader in onPrepareInteractionLoader. A false result or any failure leaves no popup, and
 * DialogTouchHelper then runs runLongClick instead. Moving the finger closes the popup and ends
 * the gesture. isCloseable reports true only while the popup is on screen, so onClose can dismiss
 * it.
 */
package com.dorrelor.explorer.dialogs.helper;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.dorrelor.explorer.dialogs.MaterialPopup;
import com.dorrelor.explorer.file.InteractionLoader;
import com.zenvitec.container.SimpleFilter;
import com.zenvitec.container.SimpleMenuItem;

public abstract class ToolDialogTouchHelper extends DialogTouchHelper {

    /**
     * Fixed at construction and used as the popup's parent and anchor. It is separate from the
     * view that DialogTouchHelper records on each touch.
     */
    private View view;
    private InteractionLoader interactionLoader;
    private SimpleFilter<SimpleMenuItem, Void> filter;
    private MaterialPopup popup;

    public ToolDialogTouchHelper(View view, InteractionLoader interactionLoader, SimpleFilter<SimpleMenuItem, Void> filter){
        if(view == null) throw new NullPointerException("No view attached");
        if(interactionLoader == null) throw new NullPointerException("No loader attached");

        this.view = view;
        this.interactionLoader = interactionLoader;
        this.filter = filter;

        setShowOnLongClick(true);
    }

    public abstract boolean onPrepareInteractionLoader(InteractionLoader interactionLoader);

    @Override
    protected void onStartMoving(View v, float x, float y){
        super.onStartMoving(v, x, y);

        // Marks the gesture handled before cancelling, so no click or long press runs once a drag
        // has started.
        setHandled();

        onCancel();
    }

    @Override
    protected boolean onShow(){
        // Any earlier popup is dismissed first, so at most one is open at a time.
        onHide();

        try{
            if(!onPrepareInteractionLoader(interactionLoader)) return false;

            popup = new MaterialPopup(view, interactionLoader.getMenuItems());

            if(filter != null) popup.setFilter(filter);

            popup.setImageColorFilterEnabled(true);
            popup.reload();

            popup.setOnDismissListener(new PopupWindow.OnDismissListener(){

                @Override
                public void onDismiss(){
                    // Clears the field however the popup closes, which keeps isCloseable accurate.
                    popup = null;
                }
            });

            // With top-start gravity, the touch coordinates act as offsets from that corner of the
            // window.
            popup.showAtLocation(view, Gravity.START | Gravity.TOP, (int)getTouchX(), (int)getTouchY());

            return true;
        }catch (Exception e){}

        return false;
    }

    @Override
    protected void onHide(){
        try{
            if(popup != null){
                popup.dismiss();
                popup = null;
            }
        }catch (Exception e){}
    }

    @Override
    public boolean isCloseable(){
        try{
            if(popup != null && popup.isShowing()) return true;
        }catch (Exception e){}

        return false;
    }
}
