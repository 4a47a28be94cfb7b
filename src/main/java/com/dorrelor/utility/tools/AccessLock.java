/*
 * Guards an action with a lock owned by one thread, identified by thread id, with an optional
 * expiry time in milliseconds. lock takes it when it is free, expired or already held by the
 * caller, and unlock releases it under the same conditions, while forceUnlock skips the check.
 * When a new owner takes the lock, a watchdog thread joins that owner and releases the lock once
 * it terminates. Other threads block in waitFor until the lock is released or expires, or their
 * own timeout runs out. State changes call notifyAll to wake them, and all state is guarded by
 * this object's monitor.
 */
package com.dorrelor.utility.tools;

import java.util.concurrent.TimeoutException;

/**
 * This class is used to together with e.g. a worker thread lock the access to some action or block the thread until lock is free and action can be taken.
 * */
public final class AccessLock {
	public static final long NO_TIMEOUT = -1L;
	public static final long NO_THREAD_ID = -1L;

	/**
	 * Upper bound in ms on each wait in waitFor, so expiry and timeouts are rechecked at least
	 * this often even without a notifyAll.
	 */
	private static final long MAX_DELAY = 30L;

	private boolean locked = false;
	private long lockId = NO_THREAD_ID;
	/**
	 * Absolute time in ms from getTime after which the lock counts as expired, or NO_TIMEOUT for
	 * no expiry.
	 */
	private long lockUntil = NO_TIMEOUT;
	private Thread watchdog;

	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized long getLockingThreadId() {
		return lockId;
	}

	public synchronized long getLockUntil() {
		return lockUntil;
	}

	public synchronized boolean isLockingThread() {
		if(!locked || lockId == NO_THREAD_ID) return false;

		final long threadId = getThreadId();
		if(threadId == NO_THREAD_ID || threadId != lockId) return false;
		else return true;
	}

	public synchronized boolean isLockExpired() {
		if(!locked) return true;
		// Expiry is strict: at exactly lockUntil the lock still holds.
		if(lockUntil == NO_TIMEOUT) return false;

		final long currentTime = getTime();
		if(currentTime == NO_TIMEOUT || currentTime <= lockUntil) return false;
		else return true;
	}

	public synchronized void lock() {
		lock(NO_TIMEOUT);
	}

	public synchronized void lock(long timeout) {
		// A re-lock by the owner restarts the timeout from now.
		if(!locked || isLockExpired() || isLockingThread())
			lockInternal(timeout);
		else throw new IllegalStateException("Lock is busy");
	}

	private synchronized void lockInternal(long timeout) {
		final long previousId = lockId;
		locked = true;
		lockId = getThreadId();
		final long currentTime = getTime();
		// Example: lock(500) at time 1000 sets lockUntil to 1500; NO_TIMEOUT or a failed clock
		// read means no expiry.
		lockUntil = (currentTime != NO_TIMEOUT && timeout != NO_TIMEOUT) ? currentTime + timeout : NO_TIMEOUT;
		// The same owner keeps its watchdog; a new owner gets a fresh one, since the old watchdog
		// joins the previous thread.
		if(watchdog == null || previousId != lockId) startWatchdog();
		notifyAll();
	}

	public synchronized void forceUnlock() {
		// Releases even another thread's unexpired lock.
		unlockInternal();
	}

	public synchronized void unlock() {
		// A non-owner may release a lock only once it has expired.
		if(locked && !isLockExpired() && !isLockingThread())
			throw new IllegalStateException("Lock is busy");
		unlockInternal();
	}

	private synchronized void unlockInternal() {
		locked = false;
		lockId = NO_THREAD_ID;
		lockUntil = NO_TIMEOUT;
		if(watchdog != null) stopWatchdog();
		notifyAll();
	}

	private void stopWatchdog() {
		try {
			if(watchdog != null && watchdog.isAlive() && !watchdog.isInterrupted()) watchdog.interrupt();
		} catch(Exception e) {
			e.printStackTrace();
		}
		watchdog = null;
	}

	private void startWatchdog() {
		try {
			Thread thread = Thread.currentThread();
			if(thread != null) startWatchdog(thread);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void startWatchdog(final Thread thread) {
		// The previous watchdog is dropped first; if it later wakes, it finds watchdog changed and
		// leaves the lock alone.
		stopWatchdog();
		if(thread == null) return;
		try {
			// releases the lock once the locking thread has terminated
			Runnable r = new Runnable() {
				public void run() {
					try {
						thread.join();
					} catch(Exception e) {}
					Thread thiz = Thread.currentThread();
					synchronized(AccessLock.this) {
						// Only the current watchdog may release the lock, so a stopped or replaced
						// one returns without unlocking.
						if(watchdog != thiz) return;
						if(thiz != null && (!thiz.isAlive() || thiz.isInterrupted())) return;
						unlockInternal();
					}
				}
			};
			watchdog = new Thread(r);
			watchdog.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void waitFor() throws InterruptedException {
		try {
			waitFor(NO_TIMEOUT);
		} catch(TimeoutException never) {}
	}

	public synchronized void waitFor(long timeout) throws InterruptedException, TimeoutException {
		// Waiting on a lock the caller itself holds could never end, so it is rejected.
		if(locked && !isLockExpired() && isLockingThread())
			throw new IllegalStateException("Cannot block locking thread");
		final long from = getTime();
		boolean expired = false;
		long delay = NO_TIMEOUT;
		// Example: timeout 100 from 1000; at 1040 delay is 60, so it waits min(60, 30) = 30 ms; at
		// 1101 delay is -1 and it times out.
		while(locked) {
			if(lockUntil != NO_TIMEOUT) {
				final long now = getTime();
				if(now != NO_TIMEOUT && now > lockUntil) break;
			}
			if(from != NO_TIMEOUT && timeout != NO_TIMEOUT) {
				final long now = getTime();
				if(now != NO_TIMEOUT) {
					delay = (from + timeout) - now;
					expired = delay < 0L;
					if(expired) break;
				}
			}
			// With no timeout, delay stays NO_TIMEOUT (-1), so the loop waits in MAX_DELAY steps
			// until the lock is released or expires.
			if(delay < 0L) wait(MAX_DELAY);
			else if(delay > 0L) wait(Math.min(delay, MAX_DELAY));
		}
		// Release or expiry of the lock returns normally; only the caller's own timeout throws.
		if(expired) throw new TimeoutException("Lock expired");
	}
	
	public static long getThreadId() {
		try {
			return Thread.currentThread().getId();
		} catch(Throwable e) {
			e.printStackTrace();
			return NO_THREAD_ID;
		}
	}
	
	public static long getTime() {
		try {
			return System.currentTimeMillis();
		} catch(Throwable e) {
			e.printStackTrace();
			return NO_TIMEOUT;
		}
	}
}
