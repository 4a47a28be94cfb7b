/*
 * Delivers start, update, finish and cancel callbacks on the Android main thread. Each public
 * trigger runs its hook directly when the caller is already on the main looper, and otherwise
 * posts it to a Handler bound to the main looper. By default each hook forwards to an optional
 * sub-execution, forming a chain in which subclasses override a hook and call super to pass the
 * event on. Exceptions thrown by the hooks are printed and not propagated.
 */
package com.dorrelor.utility.interfaces;

import android.os.Handler;
import android.os.Looper;

public class Execution {

    /**
     * Bound to the main looper in init, so posted hooks run on the main thread.
     */
    private Handler handler;
    private Execution subExecution;

    public Execution(){
        init();
    }
    public Execution(Execution subExecution){
        this.subExecution = subExecution;

        init();
    }

    private void init(){
        this.handler = new Handler(Looper.getMainLooper()); //create main-looper-handler
    }

    /**
     * Replaces any earlier sub-execution and returns this so calls can be chained.
     */
    public Execution setSubExecution(Execution subExecution){
        this.subExecution = subExecution;

        return this;
    }

    public final void start(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    onStart();
                }catch (Exception e){ e.printStackTrace(); }
            }
        };

        // On the main thread the hook runs before start returns; from other threads it runs later,
        // after start has returned.
        if(Looper.myLooper() == Looper.getMainLooper()){ //isMainThread ?
            runnable.run(); //invoke directly
        }else{
            if(handler != null) {
                handler.post(runnable); //invoke on queue
            }
        }
    }

    /**
     * The args array is captured by reference, so a posted hook sees any later changes the caller
     * makes to it.
     */
    public final void update(Object... args){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    onUpdate(args);
                }catch (Exception e){ e.printStackTrace(); }
            }
        };

        if(Looper.myLooper() == Looper.getMainLooper()){ //isMainThread ?
            runnable.run(); //invoke directly
        }else{
            if(handler != null) {
                handler.post(runnable); //invoke on queue
            }
        }
    }

    public final void finish(boolean suc, Object... args){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    onFinish(suc, args);
                }catch (Exception e){ e.printStackTrace(); }
            }
        };

        if(Looper.myLooper() == Looper.getMainLooper()){ //isMainThread ?
            runnable.run(); //invoke directly
        }else{
            if(handler != null) {
                handler.post(runnable); //invoke on queue
            }
        }
    }

    public final void cancel(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    onCancel();
                }catch (Exception e){ e.printStackTrace(); }
            }
        };

        if(Looper.myLooper() == Looper.getMainLooper()){ //isMainThread ?
            runnable.run(); //invoke directly
        }else{
            if(handler != null) {
                handler.post(runnable); //invoke on queue
            }
        }
    }

    public void onStart(){
        // Calls the sub-execution's hook directly rather than its start, because this already runs
        // on the main thread.
        if(subExecution != null){ subExecution.onStart(); }
    }

    public void onUpdate(Object[] args){
        if(subExecution != null){ subExecution.onUpdate(args); }
    }

    public void onFinish(boolean suc, Object[] args){
        if(subExecution != null){ subExecution.onFinish(suc, args); }
    }

    public void onCancel(){
        if(subExecution != null){ subExecution.onCancel(); }
    }

}
