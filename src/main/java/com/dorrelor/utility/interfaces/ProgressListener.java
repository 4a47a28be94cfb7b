/*
 * Turns step-based progress into one fraction in [0, 1] and delivers it through
 * setProgress(float). calc treats cur as the zero-based index of the current step out of max
 * steps, and percent as the part done within that step. IntervalProgressListener limits how often
 * that value reaches its abstract callback.
 */
package com.dorrelor.utility.interfaces;

public interface ProgressListener {

    void setProgress(float value);

    default void setProgress(int cur, int max, float percent) {
        setProgress(calc(cur, max, percent));
    }

    static float calc(int cur, int max, float percent) {
        // maxS is the last step index, widened to cur when cur goes past it, so the result never
        // exceeds 1; e.g. cur 2, max 5, percent 0.5 gives maxS 4 and (2 + 0.5) / 5 = 0.5.
        int maxS = Math.max(Math.max(max - 1, cur), 0);
        return (in(cur, 0, maxS) + in(percent, 0F, 1F)) / (maxS + 1F);
    }

    /**
     * Clamps value into [min, max], raising max to min first when the bounds are reversed.
     */
    static int in(int value, int min, int max) {
        max = Math.max(max, min);

        if (value < min)
            return min;
        else
            return Math.min(value, max);
    }

    static float in(float value, float min, float max) {
        max = Math.max(max, min);

        if (value < min)
            return min;
        else
            return Math.min(value, max);
    }

    abstract class IntervalProgressListener implements ProgressListener {

        private long lastTime = -1L;

        public long interval = -1L;
        public boolean closed = false;

        public IntervalProgressListener() {

        }

        public IntervalProgressListener(long interval) {
            this.interval = interval;
        }

        @Override
        public void setProgress(float value) {
            if (closed)
                return;

            try {
                long time = System.currentTimeMillis();

                boolean draw = false;
                // The first call (lastTime -1) and a non-positive interval always pass; with
                // interval 100 and a last draw at 1000, a call at 1050 is dropped and one at 1100
                // is delivered. Dropped values are never delivered later.
                if (interval <= 0 || lastTime < 0) {
                    draw = true;
                } else if (time >= lastTime + interval) {
                    draw = true;
                }

                if (draw) {
                    if (interval <= 0) {
                        lastTime = -1;
                    } else {
                        lastTime = time;
                    }
                } else {
                    return;
                }
            } catch (Throwable th) {

            }

            onProgressChanged(value);
        }

        protected abstract void onProgressChanged(float value);

    }

}
