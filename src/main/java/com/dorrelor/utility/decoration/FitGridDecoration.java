package com.dorrelor.utility.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.utility.calculators.ColumnCalculator;
import com.dorrelor.utility.interfaces.Listener;

/**
 * Use {@link FitGridDecoration} for your RecyclerView to
 * change offset sizes and layout columns depending on the
 * calculated item width, orientation and spacing.
 */
public class FitGridDecoration extends RecyclerView.ItemDecoration implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * GridLayoutManager uses HORIZONTAL = 0 and VERTICAL = 1, which is the reverse of these
     * values.
     */
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    private ColumnCalculator calculator;
    private Listener updateListener;

    private RecyclerView recyclerView;

    private boolean updateRequired;
    /**
     * -1 means unknown; item offsets are skipped until an orientation is known.
     */
    private int orientation = -1;
    /**
     * -1 means no standard size. A positive width or height lets the calculator be built without
     * measuring a child.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private boolean useOffset = true;
    private long updateDelay = -1L; //negative values for no update delay

    public FitGridDecoration() {}

    /**
     * Constructor to set the standard view sizes required
     * to understand changes during scrolling or resizing.
     *
     * @param standardWidth the standard width of a view
     * @param standardHeight the standard height of a view
     */
    public FitGridDecoration(int standardWidth, int standardHeight) {
        viewWidth = standardWidth;
        viewHeight = standardHeight;
    }

    /**
     * Constructor to set the orientation of the decoration.
     *
     * @param orientation the orientation of the decoration
     */
    public FitGridDecoration(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Constructor to set the orientation and the standard view sizes
     * required to understand changes during scrolling or resizing.
     *
     * @param orientation the orientation of the decoration
     * @param standardWidth the standard width of a view
     * @param standardHeight the standard height of a view
     */
    public FitGridDecoration(int orientation, int standardWidth, int standardHeight) {
        this.orientation = orientation;
        viewWidth = standardWidth;
        viewHeight = standardHeight;
    }

    /**
     * Change the orientation for decoration.
     *
     * @param orientation the orientation to be used
     *
     * @return the current {@link FitGridDecoration} to be chainable
     */
    public FitGridDecoration setOrientation(int orientation) {
        this.orientation = orientation;

        if (calculator != null) {
            calculator = null; //Reset calculator to let it update based on new orientation
        }

        return this;
    }

    /**
     * Use this to change the way of using offset to adjust item sizes
     * and spacing between items.
     *
     * Active as default.
     *
     * @param useOffset enable/disable the use of offsets
     *
     * @return the current {@link FitGridDecoration} to be chainable
     */
    public FitGridDecoration setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;

        return this;
    }

    /**
     * Set a delay to every update request instead of updating instantly.
     *
     * @param updateDelay the delay of a update
     *
     * @return the current {@link FitGridDecoration} to be chainable
     */
    public FitGridDecoration setUpdateDelay(long updateDelay) {
        // Zero and negative delays are stored as -1, which makes updates run immediately.
        this.updateDelay = updateDelay <= 0 ? -1L : updateDelay;

        return this;
    }

    @Override
    public void onGlobalLayout() {
        try {
            // With no recycler view, or nothing pending, any queued update and its runnable are
            // dropped.
            if (recyclerView == null || (!updateRequired && (calculator == null || !calculator.shouldUpdate()))) {
                if (updateListener != null) {
                    updateListener.cancel();
                    updateListener.clearListeners();
                }
                return;
            }

            if (updateListener != null) {
                updateListener.cancel();
            }

            if (updateListener == null) {
                updateListener = new Listener();
            }

            // The runnable is replaced on every pass, so only the update from the latest layout
            // pass is kept.
            updateListener.reload();
            updateListener.clearListeners();

            updateListener.addListener(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView == null) {
                        return;
                    }
                    updateRequired = false;

                    if (calculator != null) {
                        calculator.update();
                    }
                    // Removing and re-adding the decoration makes the RecyclerView lay out again
                    // and query the item offsets anew.
                    recyclerView.removeItemDecoration(FitGridDecoration.this);
                    recyclerView.addItemDecoration(FitGridDecoration.this);
                }
            });

            // The delay is read once, so a change during this call cannot mix the two paths.
            final long tmpDelay = updateDelay;

            if (tmpDelay <= 0L) {
                updateListener.run();
            } else {
                updateListener.runDelayed(tmpDelay);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (parent == null) {
            return;
        }

        // Kept so later global layout callbacks can reach the view.
        recyclerView = parent;

        try {
            // Standard sizes allow building the calculator from the parent alone. Otherwise it
            // waits for getItemOffsets to supply a child.
            if (viewWidth > 0 || viewHeight > 0) {
                setupCalculator(parent);
            }
        } catch (Exception ignored) {}

        try {
            if (calculator != null) {
                //Perform additional event check to change span count depending on measured size
                final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

                if (layoutManager != null && layoutManager instanceof GridLayoutManager) {
                    final GridLayoutManager manager = (GridLayoutManager) layoutManager;
                    final int spanCount = calculator.getColumnCount(true);

                    // GridLayoutManager rejects span counts below 1. Setting the count only when
                    // it changes avoids a relayout on every draw.
                    if (spanCount >= 1 && manager.getSpanCount() != spanCount) {
                        manager.setSpanCount(spanCount);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent == null || view == null) {
            return;
        }
        recyclerView = parent;

        try {
            //If the layout was re calculated after drawing have another look for configuration updates
            parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            parent.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } catch (Exception ignored) {}

        try {
            //Take the orientation from the grid layout manager
            final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

            if (layoutManager != null && layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager manager = (GridLayoutManager) layoutManager;

                final int orientation;

                // Swapping the GridLayoutManager constants maps a vertical manager (1) to this
                // class's VERTICAL (0), and a horizontal one (0) to HORIZONTAL (1).
                if (manager.getOrientation() == GridLayoutManager.VERTICAL) {
                    orientation = GridLayoutManager.HORIZONTAL;
                } else if (manager.getOrientation() == GridLayoutManager.HORIZONTAL) {
                    orientation = GridLayoutManager.VERTICAL;
                } else {
                    orientation = -1;
                }

                if (orientation != -1 && orientation != this.orientation) {
                    this.orientation = orientation;
                    // Dropping the calculator forces a rebuild for the new orientation on the next
                    // setup call.
                    calculator = null; //Reset calculator to let it update based on new orientation
                }
            }
        } catch (Exception ignored) {}

        if (orientation == -1) {
            //Nothing to calculate without an orientation
            return;
        }

        try {
            // Without standard sizes, the current item view provides the measured base.
            if (viewWidth <= 0 && viewHeight <= 0) {
                //If no standard view sizes available use first item to get measured base
                setupCalculator(parent, view);
            } else {
                //If not create the calculator with the standard view sizes
                setupCalculator(parent);
            }
        } catch (Exception ignored) {}
        try {
            if (calculator != null && useOffset) {
                // Spacing is added on both sides of every item. With spacing 8, neighbours are 16
                // apart and the outer edges get 8.
                final int spacing = calculator.getSpacingSize(calculator.shouldUpdate());

                if (spacing > 0) {
                    switch (orientation) {
                        case HORIZONTAL:
                            // For HORIZONTAL the top and bottom are padded; for VERTICAL, the left
                            // and right.
                            outRect.set(0, spacing, 0, spacing);
                            break;
                        case VERTICAL:
                            outRect.set(spacing, 0, spacing, 0);
                            break;
                    }
                }
            } else {
                //Reset offset if not using it
                outRect.set(0, 0, 0, 0);
            }
        } catch (Exception ignored) {}
    }

    private void setupCalculator(View parent) {
        setupCalculator(parent, null);
    }

    /**
     * A calculator is built at most once and is kept until it is set back to null.
     */
    private void setupCalculator(View parent, View view) {
        //Setup calculator to get needed calculated size values
        try {
            if (calculator == null && parent != null) {
                if (view != null) {
                    calculator = new ColumnCalculator(parent, view, orientation);
                } else {
                    int viewWidth = -1, viewHeight = -1;

                    final int paddingHorizontal = parent.getPaddingStart() + parent.getPaddingEnd();
                    final int paddingVertical = parent.getPaddingTop() + parent.getPaddingBottom();

                    final int w = parent.getWidth() - paddingHorizontal;
                    final int h = parent.getHeight() - paddingVertical;

                    if (view != null) {
                        viewWidth = view.getWidth();
                        viewHeight = view.getHeight();
                    }

                    if (view != null && (viewWidth <= 0 && viewHeight <= 0)) {
                        try {
                            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.UNSPECIFIED));

                            viewWidth = view.getMeasuredWidth();
                            viewHeight = view.getMeasuredHeight();
                        } catch (Exception ignored) {}
                    }

                    // Without positive sizes, falls back to the standard sizes given at
                    // construction.
                    if (viewWidth <= 0 && viewHeight <= 0) {
                        viewWidth = this.viewWidth;
                        viewHeight = this.viewHeight;
                    }

                    // Negative sizes, such as the -1 default, are clamped to 0 before being passed
                    // on.
                    if (viewWidth < 0) viewWidth = 0;
                    if (viewHeight < 0) viewHeight = 0;

                    calculator = new ColumnCalculator(parent, viewWidth, viewHeight, orientation);
                }
            }
        } catch (Exception ignored) {}
    }
}
