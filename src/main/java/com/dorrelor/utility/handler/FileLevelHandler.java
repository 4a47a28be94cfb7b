package com.dorrelor.utility.handler;

import android.util.Log;

import com.dorrelor.utility.interfaces.Callable;

import java.io.File;
import java.util.Deque;

/**
 * Handlers on a Deque run newest first. A level of -1 means getLevel failed; attachTo refuses such
 * a handler, and call reports success so handle drops it.
 */
public abstract class FileLevelHandler implements Callable<File>
{
	// Private constants ---
	private static final String TAG = "FileLevelHandler";
	// ---


	/*
	VARIABLES
	*/

	private volatile boolean running;

	protected final int level;
	protected final File target;



	/*
	STATIC METHODS
	*/

	public static void handle(Deque<Callable<File>> deque)
	{
		handle(deque, null);
	}

	/**
	 * Calls the handlers from the last to the first, removing each one that succeeds.
	 * Stops at the first failing handler unless {@code arg} is {@code null}.
	 *
	 * @param deque A {@link Deque} instance (gets cleared after execution if {@code arg} is {@code null})
	 * @param arg The file to pass to each handler, or {@code null} to run and remove all handlers
	 */
	public static void handle(Deque<Callable<File>> deque, File arg)
	{
		if(deque==null) return;

		try
		{
			synchronized(deque)
			{
				try
				{
					Callable<File> h;
					// With a null arg, every handler is called and removed whatever it returns;
					// otherwise the first false leaves that handler and all older ones in place.
					while((h=deque.peekLast())!=null && (h.call(arg)||arg==null))
						deque.removeLast();
				}
				finally
				{
					// Runs even when a call throws, so a null arg always empties the deque.
					if(arg==null)
						deque.clear();
				}
			}
		}
		catch(Throwable e)
		{
			Log.wtf(TAG, "An error occurred", e);
		}
	}



	/*
	PUBLIC CONSTRUCTORS
	*/

	public FileLevelHandler(File target)
	{
		if(target==null) throw new NullPointerException();

		int t_level = -1;
		try
		{
			// Runs before the subclass constructor body, so getLevel may rely only on its
			// argument; a throw leaves level at -1.
			t_level = getLevel(target);
		}
		catch(Throwable e)
		{
			Log.wtf(TAG, "An error occurred while determining the level of the target", e);
		}

		level = t_level;
		this.target = target;
	}

	public FileLevelHandler(int level, File target)
	{
		if(target==null) throw new NullPointerException();

		this.level = level;
		this.target = target;
	}



	/*
	PUBLIC METHODS
	*/

	/**
	 * Attaches this {@link FileLevelHandler} to the given {@link Deque}.
	 *
	 * @param deque A {@link Deque} instance
	 *
	 * @return {@code true} if this {@link Callable} was added to the deque, {@code false} otherwise.
	 */
	public boolean attachTo(Deque<Callable<File>> deque)
	{
		if(deque==null || level<0) return false;

		try
		{
			synchronized(deque)
			{
				return deque.offerLast(this);
			}
		}
		catch(Throwable e)
		{
			Log.wtf(TAG, "An error occurred", e);

			return false;
		}
	}

	public boolean isValid()
	{
		return level>=0;
	}

	@Override
	public final boolean call(File arg)
	{
		if(level<0) return true;

		// While a call is running, another call on the same handler returns false instead of
		// running it again.
		synchronized(this)
		{
			if(running) return false;
			running = true;
		}

		try
		{
			// Check if current level is applicable
			if(arg!=null)
			{
				try
				{
					// Only files whose level does not exceed this handler's level are handled; a
					// null arg skips the check.
					if(getLevel(arg)>level)
						return false;
				}
				catch(Throwable e)
				{
					Log.wtf(TAG, "An error occurred while determining the level of the given file", e);
					return false;
				}
			}
			// ---

			try
			{
				return handle(arg);
			}
			catch(Throwable e)
			{
				Log.e(TAG, "An error occurred", e);
				return false;
			}
		}
		finally
		{
			running = false;
		}
	}

	protected abstract int getLevel(File pathLevel);

	protected abstract boolean handle(File arg);
}
