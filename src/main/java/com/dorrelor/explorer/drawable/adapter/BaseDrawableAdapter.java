/*
 * Loads a drawable on a background task and caches it for later reads. A caller passes a callback
 * to prepare, the task runs the subclass's load, and when the task finishes the result is stored
 * under this object's lock and the callback hears of success or abort. isPrepared and get read the
 * stored drawable, while recycle stops any running task and frees the drawable through the
 * subclass hook.
 */
package com.dorrelor.explorer.drawable.adapter;

import android.graphics.drawable.Drawable;

import com.dorrelor.explorer.interfaces.Callback;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.utility.tools.BackgroundTask;

import java.util.ArrayList;

public abstract class BaseDrawableAdapter implements DrawableAdapter {

    /**
     * Written only while holding this object's lock; it is null until a load succeeds, and null
     * again after a failed load or recycle.
     */
    private Drawable drawable;
    private Callback callback;
    private BackgroundTask<Void> task;

    public BaseDrawableAdapter() {

    }

    @Override
    public void prepare(Callback callback) {
        // The new callback is merged into any pending one before the running check. A caller who
        // arrives while a load is in progress is therefore kept, because onFinish reads this field
        // only when it runs.
        this.callback = Callback.DualCallback.merge(this.callback, callback);
        if(task == null || !task.isRunning()) {
            task = new BackgroundTask<Void>() {

                private Drawable drawable;

                @Override
                protected void onLoad(ArrayList<Void> list) {
                    drawable = null;
                    try{
                        drawable = load();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Ordinary exceptions from load are rethrown wrapped, so the task ends
                        // while its own drawable is still null.
                        throw new RuntimeException("Loading resulted in an exception", e);
                    }catch (Throwable e) {
                        // Errors such as running out of memory drop the reference, request a
                        // collection and pause 700 ms before rethrowing.
                        e.printStackTrace();
                        drawable = null;
                        try{System.gc();}catch (Throwable ignored){}
                        try{Thread.sleep(700);}catch (Throwable ignored){}
                        throw new RuntimeException("Loading resulted in an exception", e);
                    }
                }

                @Override
                protected void onFinish(int returnCode, ArrayList<Void> list) {
                    synchronized (BaseDrawableAdapter.this) {
                        BaseDrawableAdapter.this.drawable = drawable;
                    }
                    try {
                        // Only return code 2 keeps the drawable and calls onNotify; any other code
                        // clears it again and calls onAbort.
                        if(returnCode == 2) {
                            if (BaseDrawableAdapter.this.callback != null)
                                BaseDrawableAdapter.this.callback.onNotify();
                        } else {
                            synchronized (BaseDrawableAdapter.this) {
                                BaseDrawableAdapter.this.drawable = null;
                            }
                            if (BaseDrawableAdapter.this.callback != null)
                                BaseDrawableAdapter.this.callback.onAbort();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clearing both fields lets the next prepare start a fresh load that carries
                    // only its own callback.
                    task = null;
                    BaseDrawableAdapter.this.callback = null;
                }
            };
            task.start();
        }
    }
    protected abstract Drawable load();
    public boolean isPrepared() {
        synchronized (this) {
            try{
                // Subclasses decide through isLoaded what counts as loaded, and an exception there
                // reads as not prepared.
                return isLoaded(drawable);
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
    }
    protected boolean isLoaded(Drawable drawable) {
        synchronized (this) {
            return drawable != null;
        }
    }
    public Drawable get() {
        synchronized (this) {
            return drawable;
        }
    }

    protected abstract void recycle(Drawable drawable);
    public void recycle() {
        try{
            if(task != null && task.isRunning())
                task.stop();
            task = null;
        }catch (Exception ignored){}
        try{
            synchronized (this) {
                // The field is nulled below even if the subclass hook throws, so get never returns
                // a drawable that was handed to recycle.
                recycle(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
            synchronized (this) {
                drawable = null;
            }
            try{System.gc();}catch (Throwable ignored){}
        }
        synchronized (this) {
            drawable = null;
        }
    }
}
