package com.dorrelor.explorer.drawable.adapter;

import android.graphics.drawable.Drawable;

import com.dorrelor.explorer.interfaces.Callback;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;

/**
 * Adapter over an already existing drawable; it is always prepared, prepare() notifies at once on
 * the calling thread, and recycle() leaves the drawable untouched.
 */
public class WrapperDrawableAdapter implements DrawableAdapter {
    private final Drawable drawable;

    /**Wraps around the given drawable and provides
     * some functions of the {@link DrawableAdapter}
     * interface by doing nothing on them.
     * @param drawable the drawable to wrap around.*/
    public WrapperDrawableAdapter(Drawable drawable) {
        if(drawable == null) throw new NullPointerException("No drawable attached");
        this.drawable = drawable;
    }

    @Override
    public void prepare(Callback callback) {
        if(callback != null)
            callback.onNotify();
    }

    @Override
    public Drawable get() {
        return drawable;
    }

    @Override
    public boolean isPrepared() {
        return true;
    }

    @Override
    public void recycle() { }

}
