package com.dorrelor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TestRunner 
{
	/**
	 * Builds a Handler on the calling thread's looper, or on the main looper if that thread has
	 * none. It then calls run and prints anything run throws.
	 */
	public static void main(Context ctx)
	{
		Handler handler = null;

		try
		{
			Looper looper = Looper.myLooper();

			// If creating the Handler fails, handler stays null and run gets null.
			if(looper == null) looper = Looper.getMainLooper();

			handler = new Handler(looper);

		}catch(Throwable ex) {}

		try
		{
			run(ctx, handler);

		}catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected static void run(final Context ctx, final Handler handler)
	{
	}
}
