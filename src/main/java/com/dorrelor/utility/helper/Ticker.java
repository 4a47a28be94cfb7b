/*
 * Repeats a callback on the main thread at a fixed interval by reposting itself on a Handler bound
 * to the main looper. start schedules the first tick one interval later, not at once. run calls
 * onTick and then reposts only while running is still set, and stop clears the flag and removes
 * any pending post.
 */
package com.dorrelor.utility.helper;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

public class Ticker implements Runnable {

    private long interval;
    private Handler handler;
    private boolean running;

    public Ticker(long interval) {
        this.interval = interval;
        handler = new Handler(Looper.getMainLooper());
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        try {
            if (!running) {
                running = true;
                handler.postDelayed(this, interval);
            }
        }catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (running) {
                running = false;
                handler.removeCallbacks(this);
            }
        }catch (Exception e) {
        }
    }

    @Override
    public void run() {
        try {
            onTick();
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // This flag is checked after onTick, so calling stop from inside the tick listener
            // prevents the next post.
            if (running) {
                handler.postDelayed(this, interval);
            }
        }catch (Exception e) {
        }
    }

    public void onTick() {
        try {
            if(onTickListener != null)
                onTickListener.run();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable onTickListener;

    public void setOnTickListener(@Nullable Runnable tickListener) {
        onTickListener = tickListener;
    }
}
