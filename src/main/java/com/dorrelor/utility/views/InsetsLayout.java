/*
 * RelativeLayout that, if fitsSystemWindows is set when constructed on API 21 or later, handles
 * window insets itself: its listener hands them to each child in turn, each getting what the
 * previous one left, then reports them consumed so default handling does nothing further. Without
 * the flag any listener is cleared and standard inset handling applies.
 */
package com.dorrelor.utility.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

@SuppressWarnings("unused")
public class InsetsLayout extends RelativeLayout {
    private androidx.core.view.OnApplyWindowInsetsListener mApplyWindowInsetsListener;

    public InsetsLayout(Context context) {
        super(context);
        setupForInsets();
    }

    public InsetsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupForInsets();
    }

    public InsetsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupForInsets();
    }

    public InsetsLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setupForInsets();
    }

    private void setupForInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Checked just after super(), so a value from XML attributes counts; only the constructors
        // run this setup, so changing the flag later does not redo it.
        if (ViewCompat.getFitsSystemWindows(this)) {
            if (mApplyWindowInsetsListener == null) {
                mApplyWindowInsetsListener = new androidx.core.view.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        setWindowInsets(InsetsLayout.this, insets);
                        // consume the inset as the child views have been modified
                        return insets.consumeSystemWindowInsets();
                    }
                };
            }
            ViewCompat.setOnApplyWindowInsetsListener(this, mApplyWindowInsetsListener);
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(this, null);
        }
    }

    // dispatches the insets to the children until they are consumed
    private void setWindowInsets(ViewGroup vg, WindowInsetsCompat insets){
        if(vg == null || insets.isConsumed()) return;
        // Walks this layout's own children; vg is only checked for null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child != null){
                // Each child receives the insets returned by the previous dispatch, so a child
                // consuming part passes on only the rest, and the loop stops once everything is
                // consumed or null comes back.
                insets = ViewCompat.dispatchApplyWindowInsets(child, insets);
                if(insets == null || insets.isConsumed()) return;
            }
        }
    }
}
