/*
 * Runs one Runnable on the main thread after a fixed delay; start first removes any pending post
 * of the current runnable, so repeated calls restart the countdown.
 */
package com.dorrelor.utility.helper;

import android.os.Handler;
import android.os.Looper;

public class TimeHelper {

    private long duration;
    private Handler handler;
    private Runnable runnable;

    public TimeHelper(long duration){
        this.duration = duration;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start(){
        stop();
        try {
            // Nothing is posted until setRunnable has supplied a runnable.
            if (handler != null && runnable != null)
                handler.postDelayed(runnable, duration);
        } catch (Exception e) {
        }
    }

    public void stop(){
        try {
            if (handler != null && runnable != null)
                handler.removeCallbacks(runnable);
        } catch (Exception e) {
        }

    }

    public void setRunnable(Runnable runnable){
        this.runnable = runnable;
    }

}
