/*
 * Limits calls to a callback by rate and by count. update() forwards to onUpdate, which by default
 * passes the progress to the optional Listener, only while the call count is below times and more
 * than duration milliseconds have passed since the previous call. Either limit is off while its
 * field is null. update and the count-changing methods are synchronized, and the setters return
 * this for chaining. Subclasses can override onUpdate and use the reset and getter methods to
 * restart the time window or quota.
 */
package com.dorrelor.utility.interfaces;

@SuppressWarnings("unused")
public class Update {

    public interface Listener {

        void onUpdate(Float progress);

    }

    /*#########################################
    ### Variables
    #########################################*/

    protected long last = -1;
    /**
     * Number of calls that got past the limits, including those whose callback threw; last holds
     * -1 until the first such call.
     */
    protected long count = 0;

    public Long duration;
    public Long times;

    protected Listener updateListener;

    /*#########################################
    ### Constructor / Destructor
    #########################################*/

    public Update() { }

    public Update(Listener updateListener) {
        this();
        this.updateListener = updateListener;
    }

    /*#########################################
    ### Invoke
    #########################################*/

    public final synchronized boolean update() {
        return update(null);
    }

    public final synchronized boolean update(Float progress) {
        long time = getTime();

        boolean result;

        // With last -1 the elapsed time is time + 1, so the first call passes; afterwards, with
        // duration 100 and last 1000, a call at 1100 gives 100 - 100 = 0 and is refused, while one
        // at 1101 runs. Refused calls change neither last nor count.
        if((this.times != null && this.count >= this.times) || (this.duration != null && duration - (time - last) >= 0)){
            return false;
        }

        try {
            try{
                result = onUpdate(progress);
            }catch (Throwable th) {
                th.printStackTrace();
                result = false;
            }
        } finally {
            // Recorded even when onUpdate throws, so a failing callback still uses up quota and
            // time window.
            last = time;
            count++;
        }

        return result;
    }

    protected boolean onUpdate(Float progress) {
        if(updateListener != null) {
            updateListener.onUpdate(progress);
        }

        return true;
    }

    /*#########################################
    ### Resets
    #########################################*/

    protected final synchronized void resetLast(){
        last = -1;
    }

    protected final synchronized void resetCount(){
        count = 0;
    }

    /*#########################################
    ### Get/Set
    #########################################*/

    protected final long getLastInvokeTime() {
        return last;
    }

    protected final long getInvokeCount() {
        return count;
    }

    public final Update setNoDeltaTime(){
        this.duration = null;
        return this;
    }

    public final Update setInvokeDeltaTime(long durationMillis){
        this.duration = durationMillis;
        return this;
    }

    public final Update setInvokePerMinute(double count){
        // E.g. 4 per minute gives a 15000 ms gap; the cast drops fractions of a millisecond.
        this.duration = (long) (60000D / count );
        return this;
    }

    public final Update setInvokePerSecond(double count){
        this.duration = (long) (1000D / count);
        return this;
    }

    public final synchronized Update setNoInvokeAmount(){
        this.times = null;
        count = 0;
        return this;
    }

    /**
     * Resets count, so the quota restarts with that many further calls allowed.
     */
    public final synchronized Update setInvokeAmount(long times){
        this.times = times;
        count = 0;
        return this;
    }

    public final synchronized Update setSingleInvoke(){
        this.times = 1L;
        count = 0;
        return this;
    }

    public final Update setUpdateListener(Listener updateListener) {
        this.updateListener = updateListener;
        return this;
    }

    /*#########################################
    ### Static
    #########################################*/

    private static long getTime() {
        // Stays -1 if reading the clock throws.
        long time = -1;

        try {
            time = System.currentTimeMillis();
        } catch(Throwable th) { }
        return time;
    }

}
