/*
 * Update subclass that, on each tick, posts the update listener call to a Handler when one is
 * available and calls the listener directly otherwise. Construction sets 10 invocations per second
 * through setInvokePerSecond and calls setNoInvokeAmount.
 */
package com.dorrelor.utility.interfaces;

import android.os.Handler;
import android.os.Looper;

public class HandledUpdate extends Update{

    public Handler handler;

    public HandledUpdate(){
        this((Handler) null);
    }
    public HandledUpdate(Handler handler){
        if(handler == null) {
            try {
                // new Handler() uses the current thread's looper and throws on a thread that has
                // none; that failure leaves handler null, and updates then run inline.
                handler = new Handler();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.handler = handler;

        init();
    }
    public HandledUpdate(Looper looper){
        Handler h = null;

        try {
            if(looper != null) {
                h = new Handler(looper);
            }else{
                h = new Handler();
            }
        }catch (Exception e){ e.printStackTrace(); }

        handler = h;

        init();
    }

    private void init(){
        super.setInvokePerSecond(10.0);
        super.setNoInvokeAmount();
    }

    public final Handler getHandler() {
        return handler;
    }

    @Override
    protected final boolean onUpdate(Float framePeekTime) {
        if(handler != null) {
            try {
                handler.post(() -> {
                    onHandledUpdate(framePeekTime, true);
                });

            } catch (Throwable t) {
                t.printStackTrace();
                // After a post fails, the handler is dropped, so this tick and every later one
                // call the listener on the updating thread.
                handler = null;

                onHandledUpdate(framePeekTime, false);
            }
        }else{
            onHandledUpdate(framePeekTime, false);
        }

        // Returns true on every path.
        return true;
    }

    protected final void onHandledUpdate(Float framePeekTime, boolean inThreadingMode){
        if(super.updateListener != null){ super.updateListener.onUpdate(framePeekTime); }
    }

}
