package com.dorrelor.utility.tools;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class to handle synchronized state checks.
 */
public final class LockUtils{

    public static final long NO_TIMEOUT = -1;
    private static final long MAX_DELAY = 50;

    /**
     * Notifies any thread waiting on this monitor.
     * @param monitor Monitor to be notified
     */
    public static void notify(Object monitor){
        if(monitor == null)
            throw new NullPointerException("No monitor attached");
        synchronized(monitor){
            monitor.notifyAll();
        }
    }

    /**
     * Checks if the lock is active by comparing the internal states.
     * Attention: monitor is set to lock here!
     * @param lock State to check.
     * @param targetState State which must match the internal boolean value of the lock.
     *                    True defines that the lock is active.
     *                    False defines that the lock is inactive.
     * @return True if matching, false otherwise.
     */
    public static boolean isLocked(AtomicBoolean lock, boolean targetState){
        return isLocked(lock, lock, targetState);
    }

    /**
     * Checks if the lock is active by comparing the internal states.
     * @param monitor Monitor to use.
     * @param lock State to check.
     * @param targetState State which must match the internal boolean value of the lock.
     *                    True defines that the lock is active.
     *                    False defines that the lock is inactive.
     * @return True if matching, false otherwise.
     */
    public static boolean isLocked(Object monitor, AtomicBoolean lock, boolean targetState){
        if(monitor == null)
            throw new NullPointerException("No monitor attached");
        if(lock == null)
            throw new NullPointerException("No lock attached");
        synchronized(monitor){
            return lock.get() == targetState;
        }
    }

    /**
     * Sets the lock to <code>lockState</code> and notifies any thread
     * waiting on it.
     * Attention: monitor is set to lock here!
     * @param lock State to be set.
     * @param lockState New lock state. True defines that the lock is active.
     *                  False defines that the lock is inactive.
     */
    public static void lock(AtomicBoolean lock, boolean lockState){
        lock(lock, lock, lockState);
    }

    /**
     * Sets the lock to <code>lockState</code> and notifies any thread
     * waiting on it.
     * @param monitor Monitor to use.
     * @param lock State to be set.
     * @param lockState New lock state. True defines that the lock is active.
     *                  False defines that the lock is inactive.
     */
    public static void lock(Object monitor, AtomicBoolean lock, boolean lockState){
        if(monitor == null)
            throw new NullPointerException("No monitor attached");
        if(lock == null)
            throw new NullPointerException("No lock attached");
        synchronized(monitor){
            lock.set(lockState);
            monitor.notifyAll();
        }
    }

    /**
     * Unblocks the lock by setting it to the opposite value of <code>lockState</code>
     * and notifies any thread waiting on it.
     * Attention: monitor is set to lock here!
     * @param lock State to be set.
     * @param lockState Counter lock state. True defines that the lock is active.
     *                  False defines that the lock is inactive.
     */
    public static void unlock(AtomicBoolean lock, boolean lockState){
        unlock(lock, lock, lockState);
    }

    /**
     * Unblocks the lock by setting it to the opposite value of <code>lockState</code>
     * and notifies any thread waiting on it.
     * @param monitor Monitor to use.
     * @param lock State to be set.
     * @param lockState Counter lock state. True defines that the lock is active.
     *                  False defines that the lock is inactive.
     */
    public static void unlock(Object monitor, AtomicBoolean lock, boolean lockState){
        if(monitor == null)
            throw new NullPointerException("No monitor attached");
        if(lock == null)
            throw new NullPointerException("No lock attached");
        synchronized(monitor){
            lock.set(!lockState);
            monitor.notifyAll();
        }
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * The state is checked again at least every <code>50</code> ms.
     * The method catches any {@link InterruptedException}!
     * Attention: monitor is set to lock here!
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     */
    public static void waitForSafely(AtomicBoolean lock, boolean state){
        waitForSafely(lock, lock, state);
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * The state is checked again at least every <code>50</code> ms.
     * The method catches any {@link InterruptedException}!
     * @param monitor Monitor to use.
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     */
    public static void waitForSafely(Object monitor, AtomicBoolean lock, boolean state){
        try{
            waitFor(monitor, lock, state, NO_TIMEOUT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * The state is checked again at least every <code>50</code> ms.
     * The method catches any {@link InterruptedException}!
     * Attention: monitor is set to lock here!
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @param timeout Defines how long the thread should be blocked. In milliseconds.
     * @return True if the timeout exhausted, false otherwise.
     *          If interrupted, the method returns <code>false</code>.
     */
    public static boolean waitForSafely(AtomicBoolean lock, boolean state, long timeout){
        return waitForSafely(lock, lock, state, timeout);
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * The state is checked again at least every <code>50</code> ms.
     * The method catches any {@link InterruptedException}!
     * @param monitor Monitor to use.
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @param timeout Defines how long the thread should be blocked. In milliseconds.
     * @return True if the timeout exhausted, false otherwise.
     *          If interrupted, the method returns <code>false</code>.
     */
    public static boolean waitForSafely(Object monitor, AtomicBoolean lock, boolean state, long timeout){
        try{
            return waitFor(monitor, lock, state, timeout);
        }catch (InterruptedException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @throws InterruptedException
     */
    public static void waitFor(AtomicBoolean lock, boolean state) throws InterruptedException{
        waitFor(lock, lock, state);
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * @param monitor Monitor to use.
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @throws InterruptedException
     */
    public static void waitFor(Object monitor, AtomicBoolean lock, boolean state) throws InterruptedException{
        waitFor(monitor, lock, state, NO_TIMEOUT);
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @param timeout Defines how long the thread should be blocked. In milliseconds.
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public static void waitForOrThrow(AtomicBoolean lock, boolean state, long timeout) throws InterruptedException, TimeoutException{
        waitForOrThrow(lock, lock, state, timeout);
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * @param monitor Monitor to use.
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @param timeout Defines how long the thread should be blocked. In milliseconds.
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public static void waitForOrThrow(Object monitor, AtomicBoolean lock, boolean state, long timeout) throws InterruptedException, TimeoutException{
        if(waitFor(monitor, lock, state, timeout))
            throw new TimeoutException("Lock expired");
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * The state is checked again at least every <code>50</code> ms.
     * Attention: monitor is set to lock here!
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @param timeout Defines how long the thread should be blocked. In milliseconds.
     * @return True if the timeout exhausted, false otherwise.
     * @throws InterruptedException
     */
    public static boolean waitFor(AtomicBoolean lock, boolean state, long timeout) throws InterruptedException{
        return waitFor(lock, lock, state, timeout);
    }

    /**
     * Blocks the thread in an infinite loop (still alive),
     * if the lock is set to <code>state</code>.
     * The state is checked again at least every <code>50</code> ms.
     * @param monitor Monitor to use.
     * @param lock State to wait until it does not match <code>state</code>.
     * @param state Unwanted thread state.
     * @param timeout Defines how long the thread should be blocked. In milliseconds.
     * @return True if the timeout exhausted, false otherwise.
     * @throws InterruptedException
     */
    public static boolean waitFor(Object monitor, AtomicBoolean lock, boolean state, long timeout) throws InterruptedException{
        if(monitor == null)
            throw new NullPointerException("No monitor attached");
        if(lock == null)
            throw new NullPointerException("No lock attached");
        synchronized(monitor){
            long start = getTime(), time = -1;
            boolean expired = false;

            // test against state and, if given timeout, against time limit
            while(lock.get() == state){
                if(start != NO_TIMEOUT && timeout != NO_TIMEOUT){
                    time = getTime();
                    if(time != NO_TIMEOUT){
                        time = start + timeout - time;
                        expired = time < 0;
                        if(expired)
                            break;
                    }
                }
                if(time < 0)
                    monitor.wait(MAX_DELAY);
                else if(time > 0)
                    monitor.wait(Math.min(time,MAX_DELAY));
            }
            return expired;
        }
    }

    /*
        Gets the current unix time stamp.
     */
    private static long getTime(){
        try{
            return System.currentTimeMillis();
        }catch(Throwable t){
            t.printStackTrace();
            return NO_TIMEOUT;
        }
    }

    private LockUtils(){
        throw new UnsupportedOperationException();
    }

}//LockUtils
