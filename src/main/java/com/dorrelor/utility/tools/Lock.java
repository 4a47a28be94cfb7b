package com.dorrelor.utility.tools;

/**
 * Class to implement a timely limited semaphore.
 * @param <V> Input attachment type
 */
public class Lock<V>{
    public static final long INSTANT_LOCK_TIMEOUT = 0;
    public static final long INSTANT_LOCK_INTERVAL = 0;
    public static final long NO_LOCK_TIMEOUT = -1;
    public static final long NO_LOCK_INTERVAL = -1;

    private long lockTimeout;
    private long lockInterval;
    private boolean isLocked;
    private V input;
    private V output;
    private Thread lockedBy;
    private Thread watchdog;

    //-------------------------------------------------------------------------------------
    // CONSTRUCTORS

    /**
     * Creates a default Lock instance.
     */
    public Lock(){
        setToDefaults();
    }

    /**
     * Creates a Lock with given input attachment.
     * @param input Attached input.
     */
    public Lock(V input){
        setToDefaults();
        this.input = input;
    }

    /**
     * Creates a Lock with given lock details.
     * @param input Attached input.
     * @param output Attached output
     */
    public Lock(V input, V output){
        setToDefaults();
        this.input = input;
        this.output = output;
    }
    // CONSTRUCTORS
    //-------------------------------------------------------------------------------------

    /**
     * Unlocks the current Lock and sets all internally used variables to default,
     * including the lock timeout and interval.
     */
    public void setToDefaults(){
        unlock();
        isLocked = false;
        lockInterval = NO_LOCK_INTERVAL;
        lockTimeout = NO_LOCK_TIMEOUT;
        lockedBy = null;
        stopWatchdog();
        watchdog = null;
        input = null;
        output = null;
    }

    /**
     * Checks if currently locked.
     * @return True if locked, false otherwise.
     */
    public boolean isLocked(){
        return isLocked;
    }

    /**
     * Defines the interval in ms at which the state of the lock
     * will be periodically checked until the timeout has expired.
     * @param interval In milliseconds. Use {@link #INSTANT_LOCK_INTERVAL} or {@link #NO_LOCK_INTERVAL}
     */
    public void setLockInterval(long interval){
        lockInterval = interval;
    }

    /**
     * Defines the time in ms until the lock expires.
     * @param timeout In milliseconds. Use {@link #INSTANT_LOCK_TIMEOUT} or {@link #NO_LOCK_TIMEOUT}.
     */
    public void setLockTimeout(long timeout){
        lockTimeout = timeout;
    }

    /*
        Gets the current unix time stamp, negated if below 0.
     */
    private long getTime(){
        long t = System.currentTimeMillis();
        t = t < 0 ? -t : t;
        return t;
    }

    /**
     * <p>
     *     Locks the current Lock instance and blocks any further operation,
     *     until either timeout reached or {@link #unlock()} called.
     * </p>
     * @return Attached output
     * @throws InterruptedException
     */
    public V lock() throws InterruptedException{
        synchronized(this){
            isLocked = true;
            long lstart = getTime();
            long timeout = lockTimeout,
                    remaining = timeout;
            Thread currentThread = Thread.currentThread();
            while(true){

                // STEP 0: break call if instant lock set
                if(timeout == INSTANT_LOCK_TIMEOUT)
                    break;

                // STEP 1: check if lock expired only when timeout defined
                if(timeout >= 0){
                    remaining = lstart + timeout - getTime();
                    if(remaining <= 0)
                        break;
                }

                // STEP 2: check if lock freed
                if(!isLocked)
                    break;

                // STEP 3: check if blocking thread/watchdog unavailable
                if(currentThread != null && lockedBy != null && currentThread == lockedBy)
                    break;
                if(currentThread != null && (!currentThread.isAlive() || currentThread.isInterrupted()))
                    break;
                if(lockedBy != null && (!lockedBy.isAlive() || lockedBy.isInterrupted()))
                    break;

                // STEP 4: set actual update interval
                long i;
                if(timeout >= 0 && remaining >= 0)
                    i = lockInterval >= 0 ? Math.min(lockInterval, remaining) : remaining;
                else
                    i = lockInterval; // if negative interval: wait until notified
                if(i > 0)
                    wait(i);
                else if(i == 0)
                    wait(1); // poll at the shortest possible interval
                else if(i < 0)
                    wait();
            }
            isLocked = false;
            lockedBy = null;
            stopWatchdog();
            watchdog = null;
        }
        return output;
    }

    /**
     * Releases the currently active lock and notifies a thread waiting on this object's monitor.
     */
    public void unlock(){
        synchronized(this){
            isLocked = false;
            notify();
        }
    }

    /**
     * Sets the output attachment and unlocks the current lock.
     * @param out Attached output
     */
    public void unlock(V out){
        output = out;
        unlock();
    }

    /*
        Interrupts the watchdog if alive.
     */
    private void stopWatchdog(){
        if(watchdog != null && watchdog.isAlive() && !watchdog.isInterrupted())
            watchdog.interrupt(); // stops blocking waiting thread

        // let GC do the rest
        watchdog = null;
    } // stopWatchdog()

    /*
        Starts a watchdog for the given thread.
        If the thread dies or gets interrupted, the lock will be released.
     */
    private void startWatchdog(final Thread thread){
        stopWatchdog();
        if(thread == null)
            return;

        // a job which waits on a blocking thread
        Runnable r = new Runnable(){
            @Override
            public void run() {
                // wait for blocking thread
                try{
                    thread.join();
                }catch(Exception e){
                    // interrupted: this watchdog was stopped, so leave the lock alone
                    return;
                }

                // prepare unlock
                Thread temp = Thread.currentThread();

                // if watchdog unavailable
                if(temp != null && (!temp.isAlive() || temp.isInterrupted()))
                    return;

                // free waiting blocking thread
                unlock();
            } // run()
        };
        watchdog = new Thread(r);
        watchdog.start();
    } // startWatchdog()

    /**
     * Sets the current thread as the blocking one which will be watched.
     * @see #setBlocking(Thread)
     */
    public void setAsBlocking(){
        setBlocking(Thread.currentThread());
    }

    /**
     * Sets the tread as the blocking one which will be watched.
     * A watchdog will automatically release this lock if this thread terminates or gets interrupted.
     * If called the previous blocking thread watchdog will be discarded.
     * @param thread Blocking thread.
     */
    public void setBlocking(Thread thread){
        if(lockedBy == thread)
            return;
        lockedBy = thread;
        if(thread != null)
            // watchdog watches lockedBy and unlocks the locked object
            startWatchdog(thread);
    } // setBlocking()

    /**
     * Returns the input object attachment.
     * @return Input attachment.
     */
    public V getInput(){
        return input;
    }

    /**
     * Sets a new input object for this lock.
     * @param o New input attachment.
     */
    public void setInput(V o){
        input = o;
    }

    /**
     * Returns the output object attachment.
     * @return Output attachment.
     */
    public V getOutput(){
        return output;
    }

    /**
     * Sets a new output object for this lock.
     * @param o New output attachment.
     */
    public void setOutput(V o){
        output = o;
    }
}//Lock
