/*
 * Runs an overridable work step followed by a list of registered Runnables, either immediately, on
 * the main thread or after a delay, and can be canceled. run() calls execute() first and then each
 * listener in insertion order, and does nothing while the canceled flag is set. runDelayed and
 * runOnUiThread create a main-looper Handler on first use and post this object to it. cancel()
 * removes those pending posts and notifies an optional cancel listener on the main thread.
 * reload() clears the flag so the same instance can be scheduled again.
 */
package com.dorrelor.utility.interfaces;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Listener implements Runnable {

    /**
     * Every method that touches the list holds its monitor; duplicates are rejected by equals.
     */
    private ArrayList<Runnable> listeners = new ArrayList<>();
    /**
     * Created lazily by the first delayed or off-main-thread post; cancel() reaches pending posts
     * only through it.
     */
    private Handler handler;
    private boolean canceled;
    private Runnable cancelListener;

    public Listener() {

    }

    /**
     * Needed after cancel(), since run and both scheduling methods return early while canceled is
     * true.
     */
    public void reload(){
        canceled = false;
    }

    public void cancel() {
        this.canceled = true;
        if(handler != null) {
            // removeCallbacks drops every queued post of this object, so delayed runs already
            // scheduled never fire.
            try{handler.removeCallbacks(this);}catch(Exception e){}
        }
        try{
            if(cancelListener != null) {
                // On the main thread the cancel listener runs synchronously; from another thread
                // it is posted, which only happens if a handler exists from an earlier post.
                if(Looper.myLooper() == Looper.getMainLooper()){
                    if(cancelListener != null)
                        cancelListener.run();
                }else{
                    if(handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(cancelListener != null)
                                        cancelListener.run();
                                }catch(Exception e){}
                            }
                        });
                }
            }
        }catch (Exception e){}
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void runDelayed(long delayMillis){
        if(this.canceled) return;

        if(this.handler == null) this.handler = new Handler(Looper.getMainLooper());

        this.handler.postDelayed(this,delayMillis);
    }

    public void runOnUiThread(){
        if(this.canceled) return;

        try {
            // Already on the main thread, so it runs synchronously instead of waiting for a later
            // loop pass.
            if(Looper.myLooper() == Looper.getMainLooper()) {
                run();
                return;
            }
        } catch (Exception e) {}

        if(this.handler == null) this.handler = new Handler(Looper.getMainLooper());

        this.handler.post(this);
    }

    @Override
    public void run() {
        if(this.canceled) return;

        execute();

        // Runs under the list lock, which is reentrant, over a copy of the list, so a listener adding
        // or removing listeners here does not affect the current iteration.
        synchronized (listeners) {
            for (Runnable runnable : new ArrayList<>(listeners))
                runnable.run();
        }
    }

    /**
     * The runnable stays registered after this call, so every later run() executes it again.
     */
    public void runDelayed(Runnable runnable, long delayMillis){
        addListener(runnable);
        runDelayed(delayMillis);
    }

    public void runOnUiThread(Runnable runnable){
        addListener(runnable);
        runOnUiThread();
    }

    public void run(Runnable runnable){
        addListener(runnable);
        run();
    }

    public void clearListeners(){
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void addListener(Runnable runnable){
        synchronized (listeners) {
            if (runnable != null && !listeners.contains(runnable))
                listeners.add(runnable);
        }
    }

    public void removeListener(Runnable runnable){
        synchronized (listeners) {
            if (runnable != null && listeners.contains(runnable))
                listeners.remove(runnable);
        }
    }

    public void setCancelListener(Runnable cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Hook for subclasses; runs before the listeners on each non-canceled run.
     */
    public void execute(){

    }

}
