/*
 * Adds a view's system window insets to its margins and/or padding, choosing sides by flag bits,
 * and can consume the insets afterwards. On the first dispatch it records the view's current
 * margins and padding as bases, and every later dispatch computes base plus inset, so repeated
 * inset passes replace earlier additions instead of stacking them. The static apply methods create
 * a listener and install it on the view. The returned instance can be reset so the bases are read
 * again. With needsFlag set, views that do not fit system windows get no changes.
 */
package com.dorrelor.utility.interfaces;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;

public class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

    /**
     * No code tests this bit; passing it alone selects no side.
     */
    public static final int NONE = 0x1;

    /**
     * Margin bits act only when the layout params are MarginLayoutParams; bits combine with OR,
     * e.g. MARGIN_TOP | PADDING_BOTTOM is 0x104.
     */
    public static final int MARGIN_LEFT = 0x2; // LAYOUT PARAMS
    public static final int MARGIN_TOP = 0x4; // LAYOUT PARAMS
    public static final int MARGIN_RIGHT = 0x8; // LAYOUT PARAMS
    public static final int MARGIN_BOTTOM = 0x10; // LAYOUT PARAMS

    public static final int PADDING_LEFT = 0x20; // VIEW
    public static final int PADDING_TOP = 0x40; // VIEW
    public static final int PADDING_RIGHT = 0x80; // VIEW
    public static final int PADDING_BOTTOM = 0x100; // VIEW

    /**
     * When true, views without fitsSystemWindows get the insets back unchanged.
     */
    private boolean needsFlag;
    private boolean consumeInsets;
    private int flags;

    /**
     * Base margins captured on the first dispatch; -1 means not captured yet.
     */
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;

    /**
     * Base padding, captured and reset the same way as the margins.
     */
    private int leftPadding;
    private int topPadding;
    private int rightPadding;
    private int bottomPadding;

    public WindowInsetsListener(boolean needsFlag, boolean consumeInsets, int flags) {
        this.needsFlag = needsFlag;
        this.consumeInsets = consumeInsets;
        this.flags = flags;

        reset();
    }

    /**
     * After a reset, the next dispatch captures whatever the view has then, which includes insets
     * added by earlier dispatches.
     */
    public void reset() {
        resetMargin();
        resetPadding();
    }

    public void resetMargin() {
        leftMargin = -1;
        topMargin = -1;
        rightMargin = -1;
        bottomMargin = -1;
    }

    public void resetPadding() {
        leftPadding = -1;
        topPadding = -1;
        rightPadding = -1;
        bottomPadding = -1;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (v == null || insets == null)
            return insets;

        // Insets already consumed by an earlier listener are returned untouched.
        if (Build.VERSION.SDK_INT >= 21 && insets.isConsumed())
            return insets;

        // Read before any change; consumption below also requires that the insets hold a non-zero
        // system window inset.
        boolean hasInsets = insets.hasSystemWindowInsets();

        if (needsFlag && !ViewCompat.getFitsSystemWindows(v))
            return insets;

        // Margin
        boolean changed = false;
        // Each records whether a non-zero inset on that side was added to margin or padding; they
        // drive the requestLayout and the decision to consume.
        boolean mLeft1 = false, mTop1 = false, mRight1 = false, mBottom1 = false;

        ViewGroup.LayoutParams tmp = v.getLayoutParams();
        // Without margin params all margin flags are skipped, so a non-zero side covered only by a
        // margin flag counts as unapplied.
        if (tmp != null && (tmp instanceof ViewGroup.MarginLayoutParams)) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tmp;

            // Stored bases win over the current params, e.g. base top 16 with an inset of 24
            // yields 40 even if an earlier pass had set 64.
            int left = leftMargin < 0 ? layoutParams.leftMargin : leftMargin,
                    top = topMargin < 0 ? layoutParams.topMargin : topMargin,
                    right = rightMargin < 0 ? layoutParams.rightMargin : rightMargin,
                    bottom = bottomMargin < 0 ? layoutParams.bottomMargin : bottomMargin;

            if (leftMargin < 0) {
                leftMargin = left;
            }

            if (topMargin < 0) {
                topMargin = top;
            }

            if (rightMargin < 0) {
                rightMargin = right;
            }

            if (bottomMargin < 0) {
                bottomMargin = bottom;
            }

            if (hasFlag(MARGIN_LEFT)) {
                left += insets.getSystemWindowInsetLeft();
                mLeft1 = insets.getSystemWindowInsetLeft() != 0;
                changed = insets.getSystemWindowInsetLeft() != 0;
            }

            if (hasFlag(MARGIN_TOP)) {
                top += insets.getSystemWindowInsetTop();
                mTop1 = insets.getSystemWindowInsetTop() != 0;
                changed = insets.getSystemWindowInsetTop() != 0 || changed;
            }

            if (hasFlag(MARGIN_RIGHT)) {
                right += insets.getSystemWindowInsetRight();
                mRight1 = insets.getSystemWindowInsetRight() != 0;
                changed = insets.getSystemWindowInsetRight() != 0 || changed;
            }

            if (hasFlag(MARGIN_BOTTOM)) {
                bottom += insets.getSystemWindowInsetBottom();
                mBottom1 = insets.getSystemWindowInsetBottom() != 0;
                changed = insets.getSystemWindowInsetBottom() != 0 || changed;
            }

            // Setting margins on the params does not trigger layout by itself, hence the
            // requestLayout.
            if (changed || left != layoutParams.leftMargin || top != layoutParams.topMargin
                    || right != layoutParams.rightMargin || bottom != layoutParams.bottomMargin) {
                layoutParams.setMargins(left, top, right, bottom);
                v.requestLayout();
            }
        }

        // Padding
        changed = false;

        // Same base-plus-inset scheme as the margins, read from the view's own padding.
        int pLeftNew = leftPadding < 0 ? v.getPaddingLeft() : leftPadding;
        int pTopNew = topPadding < 0 ? v.getPaddingTop() : topPadding;
        int pRightNew = rightPadding < 0 ? v.getPaddingRight() : rightPadding;
        int pBottomNew = bottomPadding < 0 ? v.getPaddingBottom() : bottomPadding;

        if (leftPadding < 0) {
            leftPadding = pLeftNew;
        }

        if (topPadding < 0) {
            topPadding = pTopNew;
        }

        if (rightPadding < 0) {
            rightPadding = pRightNew;
        }

        if (bottomPadding < 0) {
            bottomPadding = pBottomNew;
        }

        if (hasFlag(PADDING_LEFT)) {
            pLeftNew += insets.getSystemWindowInsetLeft();
            mLeft1 = insets.getSystemWindowInsetLeft() != 0 || mLeft1;
            changed = insets.getSystemWindowInsetLeft() != 0 || changed;
        }

        if (hasFlag(PADDING_TOP)) {
            pTopNew += insets.getSystemWindowInsetTop();
            mTop1 = insets.getSystemWindowInsetTop() != 0 || mTop1;
            changed = insets.getSystemWindowInsetTop() != 0 || changed;
        }

        if (hasFlag(PADDING_RIGHT)) {
            pRightNew += insets.getSystemWindowInsetRight();
            mRight1 = insets.getSystemWindowInsetRight() != 0 || mRight1;
            changed = insets.getSystemWindowInsetRight() != 0 || changed;
        }

        if (hasFlag(PADDING_BOTTOM)) {
            pBottomNew += insets.getSystemWindowInsetBottom();
            mBottom1 = insets.getSystemWindowInsetBottom() != 0 || mBottom1;
            changed = insets.getSystemWindowInsetBottom() != 0 || changed;
        }

        // Padding is rewritten when an inset was added or the result differs from the current
        // padding, which restores the base once insets drop to zero.
        if (changed || pLeftNew != v.getPaddingLeft() || pTopNew != v.getPaddingTop()
                || pRightNew != v.getPaddingRight() || pBottomNew != v.getPaddingBottom())
            v.setPadding(pLeftNew, pTopNew, pRightNew, pBottomNew);

        // Check
        if (mLeft1 || mTop1 || mRight1 || mBottom1)
            v.requestLayout();

        // Insets are only consumed when no non-zero side was left unapplied
        boolean apply = !((!mLeft1 && insets.getSystemWindowInsetLeft() != 0) || (!mTop1 && insets.getSystemWindowInsetTop() != 0) || (!mRight1 && insets.getSystemWindowInsetRight() != 0) || (!mBottom1 && insets.getSystemWindowInsetBottom() != 0));

        // E.g. insets top 48 and bottom 30 with only PADDING_TOP set leave bottom unapplied, so
        // the insets are returned unconsumed.
        if (consumeInsets && apply && hasInsets)
            insets = insets.consumeSystemWindowInsets();

        return insets;
    }

    /**
     * True only when every bit of flag is set, so a combined mask tests for all its sides at once.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Defaults to consuming insets and ignoring fitsSystemWindows.
     */
    public static WindowInsetsListener apply(View v, int flags) {
        return apply(v, true, flags);
    }

    public static WindowInsetsListener apply(View v, boolean consumeInsets, int flags) {
        return apply(v, false, consumeInsets, flags);
    }

    /**
     * Returns null for a null view; keeping the returned listener allows calling reset later.
     */
    public static WindowInsetsListener apply(View v, boolean needsFlag, boolean consumeInsets, int flags) {
        if (v == null) {
            return null;
        }

        WindowInsetsListener listener = new WindowInsetsListener(needsFlag, consumeInsets, flags);

        try {
            // Replaces any inset listener already set on the view.
            v.setOnApplyWindowInsetsListener(listener);
        } catch (Exception e) {
        }

        return listener;
    }

}
