/*
 * Counts items by draining a work list on a background thread, calling handle on each and counting
 * the ones it accepts; handle may queue more work through addNext while running. run starts at
 * most one pass, holding the SimpleLock that waitFor delegates to until the worker ends. Totals
 * add up across passes until resetCounter, and getResult gives null while a pass is in progress or
 * after one failed or was canceled.
 */
package com.dorrelor.utility.helper.counter;

import com.dorrelor.utility.tools.SimpleLock;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

public abstract class Counter<V> implements Runnable {

    public static final long NO_TIMEOUT = -1;

    /**
     * Used as a stack: count takes the last element each time.
     */
    private final Vector<V> list;
    private final SimpleLock lock;

    /**
     * started means a pass was requested and not canceled; running means the worker is counting.
     */
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean failed;

    private volatile Long counter;

    public Counter(){

        this(20);

    }

    public Counter(int capacity){

        this.list = new Vector<>(Math.max(capacity, 0));
        this.lock = new SimpleLock(this);

        this.started = false;
        this.running = false;
        this.failed = false;

        this.counter = null;

    }


    protected abstract boolean handle(V object);


    public final synchronized void add(V object){

        list.addElement(object);

    }

    public final synchronized void add(Collection<? extends V> collection){

        if (collection == null)
            return;

        // Inserting at the front keeps the new items behind those already queued, since count
        // takes from the end.
        if (list.size() > 0) {
            int i = 0;
            for (V f : collection) {
                list.insertElementAt(f, i);
                i++;
            }
        }
        else
            list.addAll(collection);

    }

    public final synchronized <T extends V> void add(T[] objects){

        if (objects == null)
            return;

        int i = 0;
        for (V v : objects) {
            list.insertElementAt(v, i);
            i++;
        }

    }

    public final void cancel(){

        started = false;

    }

    public final synchronized boolean isCanceled(){

        // True only while the worker is still draining after cancel.
        return !started && running;

    }

    public final synchronized boolean isRunning(){

        return started || running;

    }

    public final synchronized boolean isFailed(){

        return failed;

    }

    public final void resetCounter(){

        counter = null;

    }

    public final Long getCounter(){

        return counter;

    }

    public final void setCounter(Long counter){

        this.counter = counter;

    }


    public final void waitFor() throws InterruptedException {

        lock.waitFor();

    }

    public final void waitFor(long timeout) throws InterruptedException, TimeoutException {

        lock.waitFor(timeout);

    }


    public final synchronized Long getResult(){

        return started || running || failed ? null : counter;

    }

    @Override
    public final void run() {

        synchronized (this) {
            if (started || running)
                return;

            started = true;
            running = false;
            failed = false;
        }

        try {

            // The lock is taken on the calling thread, so it is already held when run returns.
            lock.lock();

            new Thread(this::count).start();

        } catch (Throwable e) {

            e.printStackTrace();

            synchronized (this) {

                started = false;
                running = false;
                failed = true;

            }

            lock.unlock();

        }

    }

    private void count() {

        synchronized (this) {

            // If running is already set, another worker owns the pass and the lock, so this one
            // leaves without touching either.
            if (!started || running) {
                // A counting canceled before it began counts as failed
                if (!running) {
                    failed = true;
                    lock.unlock();
                }
                return;
            }

            running = true;

        }

        try {

            lock.lock();

            long i = 0;

            while (started && list.size() > 0) {

                V obj = list.remove(list.size() - 1);

                // Only accepted items are counted; a count passing Long.MAX_VALUE wraps negative
                // and aborts the pass.
                if (handle(obj) && ((++i) < 0))
                    throw new IndexOutOfBoundsException();

            }

            synchronized (this) {

                // Adding to the earlier value lets repeated runs accumulate.
                if (counter != null)
                    counter += i;
                else
                    counter = i;

            }

        } catch (Throwable e) {

            e.printStackTrace();

            failed = true;

        } finally {

            synchronized (this) {

                // A counting that was canceled counts as failed
                failed |= !started;

                started = false;
                running = false;

            }

            lock.unlock();

        }

    }


    protected final synchronized void throwIfNotRunning(){

        if (!running)
            throw new IllegalStateException("Not running");

    }

    protected final synchronized void addNext(V object){

        throwIfNotRunning();

        list.addElement(object);

    }

    protected final synchronized void addNext(Collection<? extends V> collection){

        throwIfNotRunning();

        if (collection == null)
            return;

        // Each item goes to the same index, pushing earlier ones right: for A, B the list ends B,
        // A, so A is taken next.
        int i = list.size();
        for (V f : collection)
            list.insertElementAt(f, i);

    }

    protected final synchronized <T extends V> void addNext(T[] objects){

        throwIfNotRunning();

        if (objects == null)
            return;

        // Appending in reverse leaves objects[0] last, so it is taken first, as with the
        // collection version.
        for (int i = objects.length - 1; i >= 0; i--)
            list.addElement(objects[i]);

    }

}
