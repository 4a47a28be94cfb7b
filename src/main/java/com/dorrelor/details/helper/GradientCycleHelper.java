/*
 * Animates a gradient by sliding a window of colors over a palette and re-rendering it on a timer.
 * startCycle sets the cycle flag and starts the background task. Each load shifts the buffer,
 * refilling the vacated slots from nextPosition, and pushes it into the inherited drawable before
 * GradientHelper renders it. onFinish then posts a runnable that restarts the task after interval
 * milliseconds, but only while the flag is still set. stopCycle stops the task, clears the flag
 * and removes that runnable.
 */
package com.dorrelor.details.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;

import java.util.ArrayList;

public abstract class GradientCycleHelper extends GradientHelper {

    /**
     * Edge rule for nextPosition: MODE_CYCLE halts at the end by setting direction to 0,
     * MODE_REPEAT wraps to the opposite end, and MODE_REVERSE bounces back and flips direction.
     */
    public static final int MODE_CYCLE = 0, MODE_REPEAT = 1, MODE_REVERSE = 2;

    private static final long DEFAULT_INTERVAL = 5000;

    private static final int DEFAULT_SHIFT_BY = 1, DEFAULT_RANGE = 10, DEFAULT_POSITION = 0, DEFAULT_DIRECTION = 1;

    private int mode;

    private int[] colors, buffer;

    /**
     * shiftBy is how many buffer slots move per load, and its sign chooses the side where new
     * colors enter; position is the palette index last returned, and direction is added to it on
     * each nextPosition call.
     */
    private int shiftBy, range, position, direction;

    private long interval;

    private Handler handler;

    private Runnable runnable;

    private boolean cycle = false;

    public GradientCycleHelper(Context context, int mode){
        super(context);

        this.mode = mode;

        setInterval(DEFAULT_INTERVAL);
        setShiftBy(DEFAULT_SHIFT_BY);
        setRange(DEFAULT_RANGE);
        setPosition(DEFAULT_POSITION);
        setDirection(DEFAULT_DIRECTION);
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setShiftBy(int shiftBy){
        this.shiftBy = shiftBy;
    }

    public void setRange(int range){
        this.range = range;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public void setDirection(int direction){
        this.direction = direction;
    }

    public void setCycleColors(int[] colors){
        this.colors = colors;
    }

    public void setInterval(long interval){
        this.interval = interval;
    }

    public void startCycle(){
        cycle = true;

        start();
    }

    public void stopCycle(){
        stop();

        cycle = false;

        try {
            if(handler != null){
                handler.removeCallbacks(runnable);
            }
        } catch (Exception ignored) {}
    }

    public void shiftBuffer(){
        if(range < 0){
            throw new NegativeArraySizeException("Can't have negative range");
        }

        if(shiftBy == 0){
            return;
        }

        if(buffer == null){
            buffer = new int[range];
        }

        // Range 10, old length 10, shiftBy 1: copyStartAt is 1, then the end clamp cuts copyLength
        // to 9, so old[0..8] lands in new[1..9] and slot 0 is refilled. With shiftBy -1, copyFrom
        // becomes 1 and copyStartAt 0, so old[1..9] lands in new[0..8] and slot 9 is refilled.
        int copyLength = Math.min(range, buffer.length),
                copyStartAt = (range - copyLength) + shiftBy;

        int copyFrom = 0;

        if(copyStartAt < 0){
            int offset = -copyStartAt;

            copyLength -= offset;
            copyStartAt += offset;
            copyFrom = offset;
        }

        int copyStopAt = copyStartAt + copyLength;

        if(copyStopAt >= range){
            int offset = copyStopAt - range;

            copyLength -= offset;
        }

        if(copyLength < 0){
            int offset = -copyLength;

            copyLength += offset;
            copyStartAt -= offset;
        }

        int[] buffer = new int[range];

        System.arraycopy(this.buffer, copyFrom, buffer, copyStartAt, copyLength);

        this.buffer = buffer;

        try {
            System.gc();
        } catch (Exception ignored) {}

        int start, stop;

        // The refill covers exactly the slots the copy left empty.
        if(shiftBy > 0){
            start = 0;
            stop = copyStartAt - 1;
        }
        else if(shiftBy < 0){
            start = copyStartAt + copyLength;
            stop = range - 1;
        }
        else{
            // This is never true for now
            start = -1;
            stop = -1;
        }

        for(int i = start; i <= stop; i ++){
            int index = nextPosition();

            // An empty palette makes nextPosition return 0, which fails this test, so the slot
            // keeps 0.
            if(index >= 0 && index < colors.length){
                this.buffer[i] = colors[index];
            }
        }
    }

    /**
     * Returns the index after stepping, so with the defaults and at least two colors the first
     * color taken is index 1, not 0. position is clamped into the palette first and the result is
     * clamped again, which also covers unknown modes and steps larger than the palette.
     */
    public int nextPosition(){
        if(colors == null || colors.length <= 0){
            return 0;
        }

        if(this.position >= colors.length){
            this.position = colors.length - 1;
        }

        if(this.position <= 0){
            this.position = 0;
        }

        int position = this.position + direction;

        if(position < 0){
            switch (mode) {
                case MODE_CYCLE:

                    position = 0;
                    this.direction = 0;

                    break;
                case MODE_REPEAT:

                    position = colors.length - 1;

                    if(direction > 0){
                        this.direction = -direction;
                    }

                    break;
                case MODE_REVERSE:

                    position = -position;

                    this.direction = -this.direction;

                    break;
            }
        }
        else if(position >= colors.length){
            switch (mode) {
                case MODE_CYCLE:

                    position = colors.length - 1;
                    this.direction = 0;

                    break;
                case MODE_REPEAT:

                    position = 0;

                    if(direction < 0){
                        this.direction = -direction;
                    }

                    break;
                case MODE_REVERSE:

                    // With 5 colors, position 4 and direction 1 give 5, overflow 1, new position 3
                    // and direction -1.
                    int overflow = position - (colors.length - 1);

                    position = (colors.length - 1) - overflow;

                    this.direction = -this.direction;

                    break;
            }
        }

        if(position >= colors.length){
            position = colors.length - 1;
        }

        if(position < 0){
            position = 0;
        }

        this.position = position;

        return position;
    }

    @Override
    protected void onLoad(ArrayList<Bitmap> args) {
        // The shifted buffer goes into the drawable before super.onLoad renders, and
        // getGradientDrawable builds the drawable on first use, so even the first round shows the
        // buffer rather than the default colors.
        shiftBuffer();

        GradientDrawable gradientDrawable = getGradientDrawable();

        if(gradientDrawable != null){
            setColors(buffer);
        }

        super.onLoad(args);
    }

    @Override
    protected void onFinish(int status, ArrayList<Bitmap> result) {
        super.onFinish(status, result);

        try {
            // new Handler() binds to the looper of the thread running onFinish; if that thread has
            // none the constructor throws, the exception is swallowed and no next round is posted.
            if(handler == null){
                handler = new Handler();
            }

            if(runnable == null){
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(cycle)
                            restart();
                    }
                };
            }

            handler.postDelayed(runnable, interval);
        } catch (Exception ignored) {}
    }

}
