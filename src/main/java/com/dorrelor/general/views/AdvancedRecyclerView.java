/*
 * A RecyclerView that hands every touch event to an attached ScrollHelper before normal dispatch,
 * and toggles items of a Selectable adapter as a finger drags across them. handleScroll turns a
 * touch point into an adapter position and toggles the positions between the previous one and the
 * new one. lastAdapterPos and lastAdapterMovement hold that state, and the helper's touch callback
 * resets them on each down and up. While the helper scrolls, a FastSelectable adapter is put into
 * fast selection when movement starts and taken out when movement or scrolling stops.
 * scrollingEnabled decides whether the list itself intercepts and handles touches.
 */
package com.dorrelor.general.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.general.interfaces.FastSelectable;
import com.dorrelor.general.interfaces.Scrollable;
import com.dorrelor.general.interfaces.Selectable;
import com.zenvitec.helper.ScrollHelper;
import com.zenvitec.tools.Tools;

public class AdvancedRecyclerView extends RecyclerView implements Scrollable, ScrollHelper.ScrollAdapter {

    private static final float SCROLL_FACTOR = 0.15f;

    /**
     * updateScroller hands these limits to the helper; a negative offset would be raised to 0 and
     * a negative maximum turned into -1.
     */
    private static final float SCROLL_OFFSET = Tools.dpToPx(45);
    private static final float MAX_SCROLL_DISTANCE = Tools.dpToPx(30);

    private ScrollHelper scrollHelper;
    private boolean scrollingEnabled;

    /** Konstruktor<br>
     * für Java*/
    public AdvancedRecyclerView(Context context) {
        super(context);
        init();
    }

    /** Konstruktor<br>
     * für XML*/
    public AdvancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** Konstruktor<br>
     * für XML*/
    public AdvancedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Scrolling starts enabled, so the list handles touches until setScrollingEnabled(false)
        // is called.
        scrollingEnabled = true;
        (scrollHelper = new ScrollHelper(this) {

            // Captured in startScroll and cleared in stopScroll, so fast selection is switched off
            // on the adapter that was set when the scroll began.
            private Adapter<?> adapter;
            // True while a startScroll or stopScroll call is running; stopScroll reads it to tell
            // a nested call from an outer one.
            private boolean changing;
            // Last finger position, kept so that auto-scrolling can re-check which item lies under
            // a finger that has not moved.
            private float relPosX;
            private float relPosY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            // Clearing the last position before handleScroll means a down or up
                            // only records the item under the finger and toggles nothing; a
                            // following drag toggles from that item on.
                            lastAdapterPos = -1;
                            lastAdapterMovement = 0;
                            handleScroll(event.getX(), event.getY());
                            relPosX = event.getX();
                            relPosY = event.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            relPosX = event.getX();
                            relPosY = event.getY();
                            break;
                    }
                }
                return super.onTouch(v, event);
            }

            @Override
            public void onScrollBy(ScrollAdapter view, float x, float y) {
                // Moving the content can bring a new item under the unmoved finger, so the
                // selection is updated at the stored position.
                super.onScrollBy(view, x, y);
                try {
                    handleScroll(
                            relPosX,
                            relPosY
                    );
                }catch (Exception ignore) {}
            }

            @Override
            protected void onStartMoving(View attachedView, float scrollX, float scrollY) {
                super.onStartMoving(attachedView, scrollX, scrollY);
                // Fast selection is switched only while isScrolling() is true; other movement
                // leaves the adapter as it is.
                if (!isScrolling())
                    return;

                try {
                    if (adapter != null) {
                        if (adapter instanceof FastSelectable)
                            ((FastSelectable) adapter).setFastSelection(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onStopMoving(View attachedView, boolean scroll_x, float scrollX, float scrollY, float amountX, float amountY) {
                super.onStopMoving(attachedView, scroll_x, scrollX, scrollY, amountX, amountY);
                if (!isScrolling())
                    return;

                try {
                    if (adapter != null) {
                        if (adapter instanceof FastSelectable)
                            ((FastSelectable) adapter).setFastSelection(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public synchronized void startScroll() {
                // The previous flag is restored in finally, so a nested call cannot clear it for
                // the outer call, even when the helper throws.
                boolean tmp = changing;
                changing = true;
                try {
                    super.startScroll();
                }finally {
                    changing = tmp;
                }
                try {
                    adapter = AdvancedRecyclerView.this.getAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public synchronized void stopScroll() {
                boolean tmp = changing;
                changing = true;
                try {
                    super.stopScroll();
                }finally {
                    changing = tmp;
                }
                // Fast selection is turned off only by the outermost stopScroll; a stop reached
                // while another start or stop call is running leaves that to the outer call.
                if (!tmp) {
                    try {
                        if (adapter != null) {
                            if (adapter instanceof FastSelectable)
                                ((FastSelectable) adapter).setFastSelection(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    adapter = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })
                .setScrollEnabled(true);

        // The helper runs at 40 frames per second with scroll-on-long-click enabled; factor,
        // offset and limits follow in updateScroller.
        scrollHelper.setFps(40);
        scrollHelper.setScrollOnLongClick(true);

        try {
            updateScroller();
        }catch (Exception ignore) {}
    }

    private void updateScroller() {
        float scrollOffset = SCROLL_OFFSET;
        float maxScroll = MAX_SCROLL_DISTANCE;
        if (scrollOffset < 0)
            scrollOffset = 0;
        if (maxScroll < 0)
            maxScroll = -1;
        scrollHelper.setScrollFactor(SCROLL_FACTOR);
        scrollHelper.setScrollOffset(scrollOffset);
        scrollHelper.setMaxScrollX(maxScroll);
        scrollHelper.setMaxScrollY(maxScroll);
    }

    private int lastAdapterPos;
    private int lastAdapterMovement;
    @SuppressWarnings({"unchecked", "RedundantCast"})
    private synchronized void handleScroll(float x, float y) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null)
            return;
        if (!(adapter instanceof Selectable))
            return;
        // findChildViewUnder returns null for a point outside every child, such as over padding,
        // and then nothing changes.
        View view = findChildViewUnder(x, y);
        if (view == null)
            return;

        int adapterPos = getChildAdapterPosition(view);
        if (adapterPos < 0 || adapterPos >= adapter.getItemCount())
            return;

        Selectable selectable = null;
        try {
            //noinspection RedundantCast
            selectable = (Selectable) adapter;
        } catch (ClassCastException ignore) {
            return;
        }
        // Example: last position 3 and the finger now over 6 gives diff 3 and no reversal, so 4, 5
        // and 6 are toggled and 6 is stored. Dragging back to 4 gives diff -2 against a stored
        // movement of +3, a reversal, so the loop starts at 6 itself and toggles 6, 5 and 4.
        boolean has_last_pos = (lastAdapterPos >= 0);
        boolean cases_over = false;
        if (has_last_pos)
            cases_over = (has_last_pos && lastAdapterPos != adapterPos);
        if (has_last_pos) {
            if (cases_over) {
                int diff = (int) (adapterPos - lastAdapterPos);
                boolean lastDirectionDetected = (lastAdapterMovement != 0);
                boolean reverse = lastDirectionDetected &&
                        diff != 0 &&
                        ((lastAdapterMovement > 0 && diff < 0) || (lastAdapterMovement < 0 && diff > 0));
                lastAdapterMovement = diff;
                boolean is_positive = adapterPos >= lastAdapterPos;
                int last_pos = lastAdapterPos;
                // Without a reversal the loop skips the stored position, which the previous call
                // already reached; on a reversal it includes it.
                if (!reverse)
                    last_pos += (is_positive ? +1 : -1);
                lastAdapterPos = adapterPos;
                while ((is_positive ? last_pos <= adapterPos : last_pos >= adapterPos)) {
                    try {
                        selectable.onToggle(last_pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (is_positive)
                        ++last_pos;
                    else
                        --last_pos;
                }
            }else
                lastAdapterPos = adapterPos;
        }else
            lastAdapterPos = adapterPos;
    }

    /* pipelines below */

    @Override
    public boolean isScrollable() {
        return scrollingEnabled;
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public void onScrollBy(float x, float y) {
        try {
            super.scrollBy((int) x, (int) y);
        }catch (Exception ignore) {}
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // The helper sees each event first, including those a child later consumes, and its
            // exceptions never stop normal dispatch.
            if (scrollHelper != null)
                scrollHelper.onTouch(this, ev);
        } catch (Exception ignore0) {}
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ignore) {}
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // With scrolling disabled the list never intercepts, so children receive the whole
        // gesture.
        if (!scrollingEnabled)
            return false;
        try {
            return super.onInterceptTouchEvent(e);
        } catch (Exception ignore) {}
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With scrolling disabled touches are reported as handled without reaching RecyclerView,
        // so the content stays still.
        if (!scrollingEnabled)
            return true;
        try {
            return super.onTouchEvent(e);
        } catch (Exception ignore) {}
        return false;
    }

}
