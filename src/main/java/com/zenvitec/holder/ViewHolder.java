package com.zenvitec.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds a view on demand and adds it to, or removes it from, a parent view group.
 */
public abstract class ViewHolder {
    private final Context context;
    private ViewGroup parent;
    private View contentView;

    public ViewHolder(Context context) {
        this.context = context;
    }

    public ViewHolder(ViewGroup parent) {
        this.context = parent.getContext();
        this.parent = parent;
    }

    protected abstract View createHolder(ViewGroup parent);

    protected abstract void bindHolder(View view);

    /**
     * Creates and binds the view once; later calls do nothing.
     */
    public void create() {
        if (contentView != null)
            return;
        contentView = createHolder(parent);
        bindHolder(contentView);
    }

    public boolean isCreated() {
        return contentView != null;
    }

    /**
     * Adds the created view to the parent unless it already has a parent.
     */
    public void attach() {
        if (contentView != null && parent != null && contentView.getParent() == null)
            parent.addView(contentView);
    }

    public void detach() {
        if (contentView != null && contentView.getParent() instanceof ViewGroup)
            ((ViewGroup) contentView.getParent()).removeView(contentView);
    }

    public void setParentView(ViewGroup parent) {
        this.parent = parent;
    }

    public Context getContext() {
        return context;
    }

    public View getContentView() {
        return contentView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        return contentView != null ? (V) contentView.findViewById(id) : null;
    }

    /**
     * Inflates a layout; withParent takes the layout params from the parent, attach also adds the
     * view to it.
     */
    protected View inflateLayout(int layout, boolean withParent, boolean attach) {
        View view = LayoutInflater.from(context).inflate(layout, withParent ? parent : null, false);
        if (attach && parent != null)
            parent.addView(view);
        return view;
    }
}
