package com.dorrelor.utility.tools;

import java.util.concurrent.TimeoutException;

/**
 * A gate without owner: lock closes it (optionally for a limited time), unlock opens it from any
 * thread, and waitFor blocks until it is open. Locking does not block and does not nest.
 */
public class SimpleLock {

    private final Object monitor;

    private boolean locked;
    /** End of the lock in ms, or -1 when it does not expire */
    private long lockUntil = -1;

    public SimpleLock() {
        this.monitor = this;
    }

    /**
     * @param monitor The object whose monitor guards the lock and wakes waiting threads
     */
    public SimpleLock(Object monitor) {
        this.monitor = monitor != null ? monitor : this;
    }

    public void lock() {
        lock(-1);
    }

    /**
     * @param timeout Ms after which the lock counts as released, negative for never
     */
    public void lock(long timeout) {
        synchronized (monitor) {
            locked = true;
            lockUntil = timeout < 0 ? -1 : System.currentTimeMillis() + timeout;
            monitor.notifyAll();
        }
    }

    public void unlock() {
        synchronized (monitor) {
            locked = false;
            lockUntil = -1;
            monitor.notifyAll();
        }
    }

    public boolean isLockExpired() {
        synchronized (monitor) {
            return !locked || (lockUntil >= 0 && System.currentTimeMillis() >= lockUntil);
        }
    }

    public void waitFor() throws InterruptedException {
        try {
            waitFor(-1);
        } catch (TimeoutException never) {}
    }

    /**
     * @param timeout Longest wait in ms, negative for no limit
     * @throws TimeoutException If the lock is still held when the timeout has passed
     */
    public void waitFor(long timeout) throws InterruptedException, TimeoutException {
        synchronized (monitor) {
            long end = timeout < 0 ? -1 : System.currentTimeMillis() + timeout;
            while (!isLockExpired()) {
                long wake = lockUntil;
                if (end >= 0 && (wake < 0 || end < wake)) wake = end;
                if (wake < 0) {
                    monitor.wait();
                    continue;
                }
                long delay = wake - System.currentTimeMillis();
                if (delay > 0) monitor.wait(delay);
                else if (wake == end && !isLockExpired()) throw new TimeoutException("Lock still held");
            }
        }
    }
}
