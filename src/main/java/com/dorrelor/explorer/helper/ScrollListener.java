/*
 * Shows or hides controls from the scroll movements of a RecyclerView. Scroll distance builds up
 * only in the direction that would change the current state, and it resets when the direction
 * reverses. Controls hide past 20 forward and show past 20 back, or at once when the matching flag
 * is set. onHide and onShow are the hooks called when the state flips.
 */
package com.dorrelor.explorer.helper;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.general.interfaces.Scrollable;

public class ScrollListener extends RecyclerView.OnScrollListener {

    /**
     * When true, any forward distance hides controls. By default hiding needs the threshold and
     * showing does not.
     */
    private boolean hideWithoutThreshold;
    private boolean showWithoutThreshold;

    private static final int THRESHOLD = 20;

    /**
     * Positive values build toward hiding and negative values toward showing.
     */
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    public ScrollListener(){
        init();
    }
    public ScrollListener(RecyclerView view){
        init();
        if(view != null)
            view.addOnScrollListener(this);
    }
    private void init(){
        this.hideWithoutThreshold = false;
        this.showWithoutThreshold = true;
        this.scrolledDistance = 0;
        this.controlsVisible = true;
    }

    public ScrollListener setHideWithoutThreshold(boolean hideWithoutThreshold){
        this.hideWithoutThreshold = hideWithoutThreshold;
        return this;
    }

    public ScrollListener setShowWithoutThreshold(boolean showWithoutThreshold){
        this.showWithoutThreshold = showWithoutThreshold;
        return this;
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        boolean scrollable = true;
        try {
            if (recyclerView != null && recyclerView instanceof Scrollable)
                scrollable = ((Scrollable) recyclerView).isScrollable();
        } catch (Exception ignored) {
        }
        // A Scrollable view that reports it cannot scroll freezes both the state and the distance.
        if(!scrollable) return;

        // The check uses the distance from earlier calls, before this call's movement is added.
        // For example, dy 15 then 10 gives 25, and controls hide on the next call.
        if((hideWithoutThreshold && scrolledDistance > 0 || scrolledDistance > THRESHOLD) && controlsVisible){
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        }else if((showWithoutThreshold && scrolledDistance < 0 || scrolledDistance < -THRESHOLD) && !controlsVisible){
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // A reversal of direction drops distance built up the other way.
        if((dx > 0 || dy > 0) && scrolledDistance < 0 || (dx < 0 || dy < 0) && scrolledDistance > 0)
            scrolledDistance = 0;
        // dx and dy are added together, so both axes of a diagonal scroll count.
        if(controlsVisible && (dx > 0 || dy > 0) || !controlsVisible && (dx < 0 || dy < 0))
            scrolledDistance += (dx + dy);
    }


    /**
     * Sets the state itself, so a direct call from outside keeps the listener consistent;
     * onScrolled then sets the same values again.
     */
    public void onHide(){
        controlsVisible = false;
        if(scrolledDistance < 0)
            scrolledDistance = 0;
    }

    public void onShow(){
        controlsVisible = true;
        if(scrolledDistance > 0)
            scrolledDistance = 0;
    }
}
