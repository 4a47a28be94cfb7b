/*
 * Touch handler that shows a ShowcaseHelper preview of the touched view's DrawableAdapter while
 * the finger stays down. By default a long press opens the preview and a tap runs runClick; after
 * setShowOnLongClick(false), a tap opens the preview instead. Each gesture is resolved once:
 * ACTION_DOWN resets handled, the first click, long press or drag sets it, and any release or drag
 * hides the preview.
 */
package com.dorrelor.explorer.dialogs.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.utility.helper.GestureHelper;

public abstract class ShowcaseTouchHelper extends GestureHelper {

    private final boolean animate;
    private final ShowcaseHelper showcaseHelper;

    private View view;
    private boolean handled;
    private boolean showOnLongClick;

    public ShowcaseTouchHelper(boolean animate){
        this.animate = animate;
        showcaseHelper = new ShowcaseHelper();

        initialize();
    }

    private void initialize(){
        // Long press is the default trigger for the preview.
        showOnLongClick = true;
    }

    public View getTouchedView(){
        return view;
    }

    public boolean isHandled(){
        return handled;
    }

    public ShowcaseTouchHelper setShowOnLongClick(boolean value){
        showOnLongClick = value;

        return this;
    }

    protected abstract DrawableAdapter getDrawableAdapter();

    protected Drawable getDefDrawable(){
        return null;
    }

    protected void runLongClick(){}

    protected void runClick(){}

    @Override
    public boolean onTouch(View view, MotionEvent event){
        if(event == null) return false;

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            this.view = view;
            handled = false;
        }

        super.onTouch(view, event);

        // Marks the gesture finished once its own view receives an up or cancel event.
        if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && this.view == view){
            this.view = null;
            handled = true;
        }

        return true;
    }

    @Override
    public boolean onRelease(View v, boolean canceled, float x, float y, float directionX, float directionY){
        // Every release hides, so the preview lasts only while the finger is held. Returning
        // without calling super skips GestureHelper's own release handling.
        hide();

        return true;
    }

    @Override
    public void onClick(View v, boolean canceled, float x, float y){
        super.onClick(v, canceled, x, y);

        if(handled) return;
        handled = true;

        if(!canceled){
            boolean run;

            // In tap mode the click runs only if no preview could be shown. In long-press mode a
            // tap hides any preview, and because hide() reports true when nothing is showing, the
            // click normally runs.
            if(!showOnLongClick) run = !show();
            else run = hide();

            if(run){
                try{
                    runClick();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else hide();
    }

    @Override
    public void onLongPress(MotionEvent event){
        super.onLongPress(event);

        if(handled) return;
        handled = true;

        boolean run;

        if(showOnLongClick) run = !show();
        else run = hide();

        if(run){
            try{
                runLongClick();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDragBy(View v, float downX, float downY, float deltaX, float deltaY){
        super.onDragBy(v, downX, downY, deltaX, deltaY);

        // Setting handled means no click or long press runs after a drag.
        handled = true;

        hide();
    }

    private boolean show(){
        // Already showing counts as success, so the caller does not also run its click action.
        if(showcaseHelper.isShowing()) return true;

        try{
            Context context = null;
            if(view != null) context = view.getContext();

            // Without a touched view there is no context, and the preview is skipped.
            if(context == null) return false;

            DrawableAdapter drawableAdapter = getDrawableAdapter();

            if(drawableAdapter == null) return false;

            Drawable def;
            try{
                def = getDefDrawable();
            }catch (Exception e){
                e.printStackTrace();

                def = null;
            }
            showcaseHelper.show(context, view, drawableAdapter, def, animate);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    private boolean hide(){
        // Nothing to hide counts as success, which lets the tap path run its click.
        if(!showcaseHelper.isShowing()) return true;

        try{
            showcaseHelper.hide(view, animate);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

}
