/*
 * Wraps a PopupWindow around an anchor view. The constructor sizes the window to its content, gets
 * the content from createLayout and passes that same view to bindLayout. Both are called from the
 * superclass constructor, so a subclass's own fields are not yet initialized inside them. The
 * anchor supplies the context for inflation and the position for showAsDropDown().
 */
package com.zenvitec.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup window anchored to a view. Its content is created and bound in the constructor.
 */
public abstract class SimplePopup extends PopupWindow {
    private final View anchor;

    public SimplePopup(View anchor) {
        super(anchor.getContext());
        this.anchor = anchor;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content view is set only after createLayout returns, so findViewById here works from
        // bindLayout onward.
        View content = createLayout(anchor);
        setContentView(content);
        bindLayout(content);
    }

    public abstract View createLayout(View parent);

    public abstract void bindLayout(View view);

    public Context getContext() {
        return anchor.getContext();
    }

    protected View inflateLayout(int layout) {
        // Inflated without a parent, so the size of the window comes from the WRAP_CONTENT values
        // set in the constructor.
        return LayoutInflater.from(getContext()).inflate(layout, null, false);
    }

    public View findViewById(int id) {
        return getContentView().findViewById(id);
    }

    /**
     * Shows the popup below the anchor.
     */
    public void showAsDropDown() {
        showAsDropDown(anchor);
    }
}
