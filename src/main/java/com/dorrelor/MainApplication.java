/*
 * Registers one lifecycle tracker when the application starts. The tracker passes each created,
 * started or resumed activity to AreaHelper.get().setLastObj. It also forwards resumes, and only
 * the pause of the activity it last recorded, to the same AreaHelper instance.
 */
package com.dorrelor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.dorrelor.general.security.AreaHelper;

public class MainApplication extends MultiDexApplication 
{
	@Override
	protected void attachBaseContext(Context base) 
	{
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		registerActivityLifecycleCallbacks(new AppLifecycleTracker());
	}

	/**
	 * Keeps lastObj in step with what it last sent to AreaHelper, so that pauses can be filtered.
	 */
	private static class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks
	{
		private Object lastObj;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			lastObj = activity;
			AreaHelper.get().setLastObj(activity);
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			lastObj = activity;
			AreaHelper.get().setLastObj(activity);
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			lastObj = activity;
			AreaHelper.get().setLastObj(activity);
			// The resumed activity is passed as both arguments.
			AreaHelper.get().onResume(activity, activity);
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			// A pause from any activity other than the one last created, started or resumed is
			// ignored, so AreaHelper gets no onPause for it.
			if (activity != lastObj) return;
			AreaHelper.get().onPause();
		}

		@Override
		public void onActivityStopped(Activity activity)
		{

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{

		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{

		}
	}
}
