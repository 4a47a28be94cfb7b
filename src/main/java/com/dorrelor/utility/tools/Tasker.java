/*
 * Drains a shared java.util.Stack of work items in parallel on a thread pool, where each item
 * handled by a Worker may push new items back onto the same stack. setToDefault or
 * setByExecutionCount must run first to install EXECUTOR and MAX_EXECUTIONS. execute then runs
 * batches that each schedule further batches on EXECUTOR, sized to what remains on the stack. The
 * calling thread waits on their futures until no futures or items are left, while an AtomicInteger
 * counts outstanding batches so none are over-requested.
 */
package com.dorrelor.utility.tools;

import java.util.Collection;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tasker{

	/**
	 * Marks a wait on each future with no time limit; a null TimeUnit passed to execute has the
	 * same effect.
	 */
	public static final long NO_TIMEOUT = -1L;

	public static int DEFAULT_CORE_POOL_SIZE = 13;
	public static long DEFAULT_KEEP_ALIVE_TIME = 13000L;

	/**
	 * Caps how many batches calculateAmount asks for and, in setByExecutionCount, the executor's
	 * queue capacity; execute rejects values below 1.
	 */
	public int MAX_EXECUTIONS;
	public ExecutorService EXECUTOR;

	public final void setToDefault(boolean shutdownExecutor){
		if(shutdownExecutor){
			this.shutdown();
		}

		this.MAX_EXECUTIONS = 100;

		// 12 core threads, a queue of 50 and an effectively unbounded maximum: the pool only adds
		// threads beyond the core once the queue is full, so large bursts grow the pool.
		ThreadPoolExecutor tpe = new ThreadPoolExecutor(12, Integer.MAX_VALUE, DEFAULT_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(50));
		this.EXECUTOR = tpe;

		try{
			// Lets idle core threads also exit after DEFAULT_KEEP_ALIVE_TIME, so an unused Tasker
			// keeps no threads alive.
			tpe.allowCoreThreadTimeOut(true);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	public final void setByExecutionCount(int maxExecutions){
		this.setByExecutionCount(true, maxExecutions);
	}

	public final void setByExecutionCount(boolean shutdownExecutor, int maxExecutions){
		if(shutdownExecutor){
			this.shutdown();
		}

		// Clamped to at least 1 because it is also the LinkedBlockingQueue capacity, which must be
		// positive.
		this.MAX_EXECUTIONS = (maxExecutions < 1) ? 1 : maxExecutions;

		ThreadPoolExecutor tpe = new ThreadPoolExecutor(DEFAULT_CORE_POOL_SIZE, Integer.MAX_VALUE, DEFAULT_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(this.MAX_EXECUTIONS));
		this.EXECUTOR = tpe;

		try{
			tpe.allowCoreThreadTimeOut(true);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	public final boolean hasExecutor(){
		try{
			// True only while an executor is installed and still accepts work; if the query
			// throws, it falls back to a plain null check.
			return (this.EXECUTOR != null && !this.EXECUTOR.isShutdown() && !this.EXECUTOR.isTerminated());
		}catch(Throwable t){
			return (this.EXECUTOR != null);
		}
	}

	/**
	 * Already submitted batches may finish, but the reference is dropped, so execute throws until
	 * a configuration method installs a new executor.
	 */
	public final void shutdown(){
		if(this.EXECUTOR != null){
			try{
				this.EXECUTOR.shutdown();
			}catch(Throwable ignored){}
		}

		this.EXECUTOR = null;
	}

	/**
	 * Like shutdown, but running batches are interrupted and queued ones discarded.
	 */
	public final void shutdownNow(){
		if(this.EXECUTOR != null){
			try{
				this.EXECUTOR.shutdownNow();
			}catch(Throwable ignored){}
		}

		this.EXECUTOR = null;
	}

	public final <E> boolean execute(final Stack<E> stack, int maxOperations, Worker<E> worker) throws InterruptedException{
		return this.execute(stack, maxOperations, worker, NO_TIMEOUT, TimeUnit.NANOSECONDS);
	}

	public final <E> boolean execute(final Stack<E> stack, int maxOperations, Worker<E> worker, long timeout, TimeUnit timeUnit) throws InterruptedException{
		return this.execute(stack, maxOperations, worker, timeout, timeUnit, null);
	}

	public final <E> boolean execute(final Stack<E> stack, int maxOperations, Worker<E> worker, CancellationSignal cancellationSignal) throws InterruptedException{
		return this.execute(stack, maxOperations, worker, NO_TIMEOUT, TimeUnit.NANOSECONDS, cancellationSignal);
	}

	/**
	 * Returns true only if every batch returned true, every wait succeeded and no cancellation is
	 * seen at the end. A failed or timed-out future makes the result false while draining
	 * continues; any other exception stops the loop. The timeout bounds each future wait
	 * separately, not the whole run.
	 */
	public final <E> boolean execute(final Stack<E> stack, final int maxOperations, final Worker<E> worker, long timeout, TimeUnit timeUnit, final CancellationSignal cancellationSignal) throws InterruptedException{
		if(this.MAX_EXECUTIONS <= 0)
			throw new IndexOutOfBoundsException("Max executions cannot be smaller than 1");

		if(this.EXECUTOR == null)
			throw new NullPointerException("Missing executor");

		if(stack == null)
			throw new NullPointerException("No stack attached");

		if(maxOperations <= 0)
			throw new IndexOutOfBoundsException("Max operations cannot be smaller than 1");

		if(worker == null)
			throw new NullPointerException("No worker attached");

		// -1 means no timeout; converting to nanoseconds lets one timed get call serve every unit.
		long timeoutNanos = -1L;

		if(timeout != NO_TIMEOUT && timeUnit != null){
			timeoutNanos = timeUnit.toNanos(timeout);
		}

		// Batches scheduled but not yet finished: raised before a batch is run or submitted and
		// lowered in its outer finally.
		final AtomicInteger executionCounter = new AtomicInteger();
		final Stack<Future<Boolean>> futureStack = new Stack<Future<Boolean>>();

		final Callable<Boolean> mAction = new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception{
				try{
					if(cancellationSignal != null && cancellationSignal.isCanceled()){
						return false;
					}

					try{
						// The worker is called maxOperations times even if the stack empties;
						// handleStack then just returns false.
						for(int i = 1; i <= maxOperations; i++){
							worker.handleStack(stack);
						}

						return true;
					}finally{
						// queue further executions for whatever is left on the stack
						int stackSize;
						int amount;

						synchronized(stack){
							stackSize = stack.size();
						}

						synchronized(executionCounter){
							int actualExecutions = executionCounter.get();

							// Reserving under the lock stops concurrent batches from claiming the
							// same shortfall. Example: 250 items, 3 outstanding, maxOperations 10,
							// MAX_EXECUTIONS 100 gives 25 - 3 = 22 new batches.
							amount = calculateAmount(stackSize, actualExecutions, maxOperations);
							executionCounter.addAndGet(amount);
						}

						int i = 1;
						Future<Boolean> mFuture;
						int layersCreated = 0;

						try{
							synchronized(futureStack){
								for(; i <= amount; i++){
									// Resubmits this same Callable, so every batch shares the
									// captured stack, counter and future stack.
									mFuture = EXECUTOR.submit(this);
									layersCreated += 1;
									futureStack.push(mFuture);
								}
							}
						}catch(RejectedExecutionException e){
							// executor is saturated, the counter is corrected below
						}finally{
							// Gives back reservations for rejected submissions so the counter
							// matches the batches really pending.
							if(layersCreated != amount){
								synchronized(executionCounter){
									executionCounter.addAndGet(layersCreated - amount);
								}
							}
						}
					}
				}finally{
					// balances the increment made when this execution was scheduled
					synchronized(executionCounter){
						executionCounter.addAndGet(-1);
					}
				}
			}

		};

		boolean result = true;

		while(cancellationSignal == null || !cancellationSignal.isCanceled()){
			Future<Boolean> mFuture;

			try{

				// Batches push futures under this same lock, so none can appear while the loop
				// decides whether work remains.
				synchronized(futureStack){
					if(futureStack.isEmpty()){
						synchronized(stack){
							if(!stack.isEmpty()){
								synchronized(executionCounter){
									executionCounter.addAndGet(1);
								}

								// With no futures pending but items left, one batch runs on the
								// calling thread, which still holds both locks. This starts the
								// first fan-out and restarts it when pool batches stop early.
								result = result & mAction.call();

								continue;
							}
						}

						break;
					}else{
						mFuture = futureStack.pop();
					}
				}

				// Futures are taken newest first; a timeout ends only this wait, not the task.
				result = result & (timeoutNanos != -1L ? mFuture.get(timeoutNanos, TimeUnit.NANOSECONDS) : mFuture.get());
			}catch(InterruptedException e){
				throw e;
			}catch(ExecutionException | TimeoutException e){
				e.printStackTrace();
				result = false;
			}catch(Exception e){
				e.printStackTrace();
				result = false;
				break;
			}catch(OutOfMemoryError e){
				// Pending items are dropped so running batches stop finding work before the error
				// is rethrown.
				synchronized(stack){
					stack.clear();
				}

				try{
					System.gc();
				}catch(Throwable ignored){}

				throw e;
			}catch(Error e){
				throw e;
			}
		}


		// Checked again so that a run stopped by the signal reports false.
		result = result && (cancellationSignal == null || !cancellationSignal.isCanceled());

		return result;
	}

	/**
	 * Stack size divided by maxOperations (rounded down), capped at MAX_EXECUTIONS, minus
	 * outstanding batches, never below zero. Fewer than maxOperations items yields 0, leaving them
	 * to running batches or the main loop.
	 */
	private int calculateAmount(int stackSize, int executions, int maxOperations){
		if(executions < 0){
			executions = 0;
		}

		if(maxOperations <= 0){
			maxOperations = 1;
		}

		int computedExecutions = stackSize / maxOperations;
		int maxExecutions = this.MAX_EXECUTIONS;

		if(maxExecutions > 0 && maxExecutions < computedExecutions){
			computedExecutions = maxExecutions;
		}

		computedExecutions -= executions;

		if(computedExecutions < 0){
			computedExecutions = 0;
		}

		return computedExecutions;
	}

	/**
	 * Polled at the start of each batch and each main loop pass; true stops new work and makes
	 * execute return false.
	 */
	public interface CancellationSignal{

		public boolean isCanceled();

	}

	public static abstract class Worker<E>{

		protected abstract Collection<E> handle(E param);

		/**
		 * Pops one item under the stack lock and handles it outside the lock, so other threads can
		 * pop meanwhile. Returned items are pushed back; the result is false only for a null or
		 * empty stack.
		 */
		public boolean handleStack(Stack<E> stack){
			if(stack == null)
				return false;

			E removedParam;

			synchronized(stack){
				if(stack.isEmpty())
					return false;

				removedParam = stack.pop();
			}

			Collection<E> newCollection = this.handle(removedParam);

			if(newCollection != null && newCollection.size() > 0){
				synchronized(stack){
					stack.addAll(newCollection);
				}
			}

			return true;
		}

	}

}
