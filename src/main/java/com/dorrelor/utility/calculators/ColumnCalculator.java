/*
 * Works out how many fixed-size items fit across (VERTICAL) or down (HORIZONTAL) a parent, plus
 * the leftover pixels and an even per-side gap. Parent and item sizes come from live Views when
 * they report one, and otherwise from the default sizes given to the constructors. Each
 * constructor calls update(), and each setter does too by default; update() caches columns, space
 * and spacing and records the sizes it used. shouldUpdate() repeats the same size lookup and
 * compares the result with those recorded sizes. The getters return the cache unless they are
 * asked to update first.
 */
package com.dorrelor.utility.calculators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

public class ColumnCalculator {

    /**
     * VERTICAL divides the parent width by the item width, and HORIZONTAL divides the heights.
     */
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    private final static boolean DEFAULT_CALCULATE_PARENT_SIZE = false;
    private final static boolean DEFAULT_CALCULATE_VIEW_SIZE = false;

    private View parentView;
    private int defParentWidth;
    private int defParentHeight;
    /**
     * These hold the sizes used by the last update that got past both size checks. shouldUpdate
     * compares against them, and they stay 0 until such an update has run.
     */
    private int lastParentWidth;
    private int lastParentHeight;
    /**
     * When true, the parent's laid-out size is skipped and its measured size is used instead.
     */
    private boolean calculateParentSize;

    private View view;
    private int defViewWidth;
    private int defViewHeight;
    private int lastViewWidth;
    private int lastViewHeight;
    /**
     * When true, the item's laid-out size is skipped and the item is always measured against the
     * parent size.
     */
    private boolean calculateViewSize;

    private int orientation;

    /**
     * Cached results of update: columns is at least 1, space is the pixels left over after the
     * columns, and spacing splits that space into two gaps per column.
     */
    private int columns;
    private int space;
    private int spacing;

    public ColumnCalculator(View parentView, View view) {
        this(parentView, view, VERTICAL);
    }

    public ColumnCalculator(View parentView, View view, int orientation) {
        this.parentView = parentView;
        this.view = view;
        this.orientation = orientation;
        init();
        update();
    }

    public ColumnCalculator(Context context, View view, @LayoutRes int layoutID) {
        this(context, view, layoutID, VERTICAL);
    }

    /**
     * Inflating with a null root leaves the item without layout params, so its margins count as 0.
     * The item is never laid out either, so update measures it again.
     */
    public ColumnCalculator(Context context, View parentView, @LayoutRes int layoutID, int orientation) {
        this.parentView = parentView;
        try {
            // If the inflate fails, view stays null and the calculation falls back to defViewWidth
            // and defViewHeight, which are 0 here, giving one column.
            view = View.inflate(context, layoutID, null);
            view.measure(0, 0);
        } catch (Exception ignored) {
        }
        this.orientation = orientation;
        init();
        update();
    }

    /**
     * Constructors that take default sizes use them only when the matching View is null or reports
     * no size.
     */
    public ColumnCalculator(View parentView, int defViewWidth, int defViewHeight) {
        this(parentView, defViewWidth, defViewHeight, VERTICAL);
    }

    public ColumnCalculator(View parentView, int defViewWidth, int defViewHeight, int orientation) {
        this.parentView = parentView;
        this.defViewWidth = defViewWidth;
        this.defViewHeight = defViewHeight;
        this.orientation = orientation;
        init();
        update();
    }

    public ColumnCalculator(int defParentWidth, int defParentHeight, View view) {
        this(defParentWidth, defParentHeight, view, VERTICAL);
    }

    public ColumnCalculator(int defParentWidth, int defParentHeight, View view, int orientation) {
        this.defParentWidth = defParentWidth;
        this.defParentHeight = defParentHeight;
        this.view = view;
        this.orientation = orientation;
        init();
        update();
    }

    public ColumnCalculator(int defParentWidth, int defParentHeight, int defViewWidth, int defViewHeight) {
        this(defParentWidth, defParentHeight, defViewWidth, defViewHeight, VERTICAL);
    }

    public ColumnCalculator(int defParentWidth, int defParentHeight, int defViewWidth, int defViewHeight, int orientation) {
        this.defParentWidth = defParentWidth;
        this.defParentHeight = defParentHeight;
        this.defViewWidth = defViewWidth;
        this.defViewHeight = defViewHeight;
        this.orientation = orientation;
        init();
        update();
    }

    /**
     * Called before update in every constructor, so the size flags are set before the first
     * calculation runs.
     */
    private void init() {
        this.calculateParentSize = DEFAULT_CALCULATE_PARENT_SIZE;
        this.calculateViewSize = DEFAULT_CALCULATE_VIEW_SIZE;
    }

    public View getParentView() {
        return parentView;
    }

    public void setParentView(View parentView) {
        setParentView(parentView, true);
    }

    /**
     * Passing false for callUpdate lets several setters be applied before a single update() call.
     */
    public void setParentView(View parentView, boolean callUpdate) {
        this.parentView = parentView;
        if(callUpdate)
            update();
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        setView(view, true);
    }

    public void setView(View view, boolean callUpdate) {
        this.view = view;
        if(callUpdate)
            update();
    }

    public void setCalculateParentSize(boolean calculate) {
        setCalculateParentSize(calculate, true);
    }

    public void setCalculateParentSize(boolean calculate, boolean callUpdate) {
        calculateParentSize = calculate;
        if(callUpdate)
            update();
    }

    public void setCalculateViewSize(boolean calculate) {
        setCalculateViewSize(calculate, true);
    }

    public void setCalculateViewSize(boolean calculate, boolean callUpdate) {
        calculateViewSize = calculate;
        if(callUpdate)
            update();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        setOrientation(orientation, true);
    }

    public void setOrientation(int orientation, boolean callUpdate) {
        this.orientation = orientation;
        if(callUpdate)
            update();
    }

    /**
     * The parent size is resolved in order: laid-out size minus padding, then measured size, then
     * the defaults. A fallback only happens when both dimensions are non-positive, so one positive
     * and one non-positive dimension ends in the one-column result below.
     */
    public void update() {
        int paddingStartEnd = 0;
        int paddingTopBottom = 0;
        try {
            // Padding is subtracted from the parent size, and negative sums are clamped to 0 so
            // they can never enlarge it.
            paddingStartEnd += parentView!=null?parentView.getPaddingStart() + parentView.getPaddingEnd():0;
            paddingTopBottom += parentView!=null?parentView.getPaddingTop() + parentView.getPaddingBottom():0;
            if(paddingStartEnd < 0)
                paddingStartEnd = 0;
            if(paddingTopBottom < 0)
                paddingTopBottom = 0;
            // With calculateParentSize set, both sides start at 0, which forces the measured-size
            // branch below.
            int parentWidth = !calculateParentSize&&parentView!=null?parentView.getWidth() - paddingStartEnd:0;
            int parentHeight = !calculateParentSize&&parentView!=null?parentView.getHeight() - paddingTopBottom:0;
            if(parentView!=null&&parentWidth<=0&&parentHeight<=0) {
                parentWidth = parentView.getMeasuredWidth() - paddingStartEnd;
                parentHeight = parentView.getMeasuredHeight() - paddingTopBottom;
            }
            if(parentWidth<=0&&parentHeight<=0) {
                parentWidth = defParentWidth;
                parentHeight = defParentHeight;
            }
            // Columns are set to the minimum of 1 here. The last* sizes are not touched.
            if(parentWidth <= 0 || parentHeight <= 0) {
                this.columns = 1;
                this.space = 0;
                this.spacing = 0;
                return;
            }
            // Margins count only when the item's layout params are MarginLayoutParams. They are
            // added to the item size, so each column reserves room for them.
            ViewGroup.MarginLayoutParams marginLayoutParams = view!=null&&view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams?(ViewGroup.MarginLayoutParams) view.getLayoutParams():null;
            int marginStartEnd = 0;
            int marginTopBottom = 0;
            marginStartEnd += marginLayoutParams!=null&&view!=null?marginLayoutParams.getMarginStart() + marginLayoutParams.getMarginEnd():0;
            marginTopBottom += marginLayoutParams!=null&&view!=null?marginLayoutParams.topMargin + marginLayoutParams.bottomMargin:0;
            if(marginStartEnd < 0)
                marginStartEnd = 0;
            if(marginTopBottom < 0)
                marginTopBottom = 0;
            int viewWidth = !calculateViewSize&&view!=null?view.getWidth() + marginStartEnd:0;
            int viewHeight = !calculateViewSize&&view!=null?view.getHeight() + marginTopBottom:0;
            // An item with no laid-out size is measured with UNSPECIFIED specs, which let it take
            // its wanted size; the parent sizes passed with them are only hints.
            if(view!=null&&viewWidth<=0&&viewHeight<=0) {
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.UNSPECIFIED);
                view.measure(widthMeasureSpec, heightMeasureSpec);
                viewWidth = view.getMeasuredWidth() + marginStartEnd;
                viewHeight = view.getMeasuredHeight() + marginTopBottom;
            }
            if(viewWidth<=0&&viewHeight<=0) {
                viewWidth = defViewWidth;
                viewHeight = defViewHeight;
            }
            // The same rule applies as for the parent: one non-positive side left after the
            // fallbacks gives one column with no space.
            if(viewWidth <= 0 || viewHeight <= 0) {
                this.columns = 1;
                this.space = 0;
                this.spacing = 0;
                return;
            }
            // These are recorded only on this path, so an update that falls back to one column
            // leaves shouldUpdate comparing against older sizes.
            lastParentWidth = parentWidth;
            lastParentHeight = parentHeight;
            lastViewWidth = viewWidth;
            lastViewHeight = viewHeight;
            // Any other orientation keeps the previous columns and space
            switch (orientation) {
                case VERTICAL:
                    // Example: a parent width of 1080 and an item width of 300 give floor(3.6) = 3
                    // columns and a space of 1080 - 900 = 180.
                    this.columns = (int) (viewWidth!=0?Math.floor(parentWidth / (double) viewWidth):0);
                    this.space = parentWidth-(columns*viewWidth);
                    break;
                case HORIZONTAL:
                    this.columns = (int) (viewHeight!=0?Math.floor(parentHeight / (double) viewHeight):0);
                    this.space = parentHeight-(columns*viewHeight);
                    break;
            }
            // Spacing splits the leftover so each item gets a share on both sides: with the
            // numbers above, 180 / (3 * 2) = 30.
            this.spacing = (int) (columns!=0&&space!=0?Math.floor(space / (columns*2d)):0);
        } catch (Exception ignored) {
        }
        // These clamps also run after an exception, so the getters see at least one column and
        // never see negative space or spacing.
        if(this.columns <= 0)
            this.columns = 1;
        if(this.space < 0)
            this.space = 0;
        if(this.spacing < 0)
            this.spacing = 0;
    }

    /**
     * Repeats update's size lookup without touching the cache, and returns true only when the
     * parent or item size on the active axis differs from the last recorded one. It returns false
     * on an exception, when a size can't be found, or when the item is larger than the parent on
     * that axis.
     */
    public boolean shouldUpdate() {
        int paddingStartEnd = 0;
        int paddingTopBottom = 0;
        try {
            paddingStartEnd += parentView!=null?parentView.getPaddingStart() + parentView.getPaddingEnd():0;
            paddingTopBottom += parentView!=null?parentView.getPaddingTop() + parentView.getPaddingBottom():0;
            if(paddingStartEnd < 0)
                paddingStartEnd = 0;
            if(paddingTopBottom < 0)
                paddingTopBottom = 0;
            int parentWidth = !calculateParentSize&&parentView!=null?parentView.getWidth() - paddingStartEnd:0;
            int parentHeight = !calculateParentSize&&parentView!=null?parentView.getHeight() - paddingTopBottom:0;
            if(parentView!=null&&parentWidth<=0&&parentHeight<=0) {
                parentWidth = parentView.getMeasuredWidth() - paddingStartEnd;
                parentHeight = parentView.getMeasuredHeight() - paddingTopBottom;
            }
            if(parentWidth<=0&&parentHeight<=0) {
                parentWidth = defParentWidth;
                parentHeight = defParentHeight;
            }
            if(parentWidth <= 0 || parentHeight <= 0)
                return false;
            ViewGroup.MarginLayoutParams marginLayoutParams = view!=null&&view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams?(ViewGroup.MarginLayoutParams) view.getLayoutParams():null;
            int marginStartEnd = 0;
            int marginTopBottom = 0;
            marginStartEnd += marginLayoutParams!=null&&view!=null?marginLayoutParams.getMarginStart() + marginLayoutParams.getMarginEnd():0;
            marginTopBottom += marginLayoutParams!=null&&view!=null?marginLayoutParams.topMargin + marginLayoutParams.bottomMargin:0;
            if(marginStartEnd < 0)
                marginStartEnd = 0;
            if(marginTopBottom < 0)
                marginTopBottom = 0;
            int viewWidth = !calculateViewSize&&view!=null?view.getWidth() + marginStartEnd:0;
            int viewHeight = !calculateViewSize&&view!=null?view.getHeight() + marginTopBottom:0;
            if(view!=null&&viewWidth<=0&&viewHeight<=0) {
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.UNSPECIFIED);
                // As in update, this measure call changes the item's measured size as a side
                // effect.
                view.measure(widthMeasureSpec, heightMeasureSpec);
                viewWidth = view.getMeasuredWidth() + marginStartEnd;
                viewHeight = view.getMeasuredHeight() + marginTopBottom;
            }
            if(viewWidth<=0&&viewHeight<=0) {
                viewWidth = defViewWidth;
                viewHeight = defViewHeight;
            }
            // Unlike update, a single non-positive item side is clamped here, and afterwards only
            // the side for the current orientation is checked.
            if(viewWidth < 0)
                viewWidth = 0;
            if(viewHeight < 0)
                viewHeight = 0;
            if(this.orientation == VERTICAL && parentWidth <= 0)
                return false;
            if(this.orientation == HORIZONTAL && parentHeight <= 0)
                return false;
            if(this.orientation == VERTICAL && viewWidth <= 0)
                return false;
            if(this.orientation == HORIZONTAL && viewHeight <= 0)
                return false;
            if(this.orientation == VERTICAL && viewWidth > parentWidth)
                return false;
            if(this.orientation == HORIZONTAL && viewHeight > parentHeight)
                return false;
            boolean changed = false;
            if(this.orientation == VERTICAL && lastParentWidth != parentWidth)
                changed = true;
            if(this.orientation == HORIZONTAL && lastParentHeight != parentHeight)
                changed = true;
            if(this.orientation == VERTICAL && lastViewWidth != viewWidth)
                changed = true;
            if(this.orientation == HORIZONTAL && lastViewHeight != viewHeight)
                changed = true;
            return changed;
        } catch (Exception ignored) {
        }
        return false;
    }

    public int getColumnCount() {
        return getColumnCount(false);
    }

    public int getSpace() {
        return getSpace(false);
    }

    public int getSpacingSize() {
        return getSpacingSize(false);
    }

    /**
     * With update set to true the cache is recalculated first; the no-argument getters return the
     * cached value unchanged.
     */
    public int getColumnCount(boolean update) {
        if(update)
            update();
        return columns;
    }

    public int getSpace(boolean update) {
        if(update)
            update();
        return space;
    }

    public int getSpacingSize(boolean update) {
        if(update)
            update();
        return spacing;
    }

}
