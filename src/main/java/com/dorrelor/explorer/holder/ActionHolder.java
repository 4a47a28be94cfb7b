/*
 * Keeps one pending Executable action in a lazily created shared instance. Registered Updatable
 * listeners are notified whenever the action is set or removed. execute runs the action on a file
 * with a Bundle; an action that succeeds and reports switchOnClick is removed, which also notifies
 * listeners. The query methods turn failures into false or null.
 */
package com.dorrelor.explorer.holder;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.dorrelor.explorer.interfaces.Executable;
import com.dorrelor.explorer.interfaces.Updatable;

import java.io.File;
import java.util.ArrayList;

public class ActionHolder
{
	private static ActionHolder holder;

	private Executable executable;
	private ArrayList<Updatable> updatables;

	public ActionHolder()
	{
		updatables = new ArrayList<>();
	}

	public static ActionHolder get()
	{
		if(holder == null)
			holder = new ActionHolder();

		return holder;
	}
	public boolean hasAction()
	{
		return executable != null;
	}
	public void setAction(Executable executable)
	{
		this.executable = executable;

		update();
	}
	public void removeAction()
	{
		executable = null;

		update();
	}
	public Executable getAction()
	{
		return executable;
	}
	public boolean hasImageDrawable()
	{
		try
		{
			return hasAction() && executable.getImageDrawable() != null;
		}
		catch(Exception ignored) { }
		catch(Throwable e)
		{
			e.printStackTrace();

			try
			{
				System.gc();
			}
			catch(Throwable ignored) { }
		}

		return false;
	}
	public Drawable getImageDrawable()
	{
		try
		{
			if(hasAction())
				return executable.getImageDrawable();
		}
		catch(Exception ignored) { }
		catch(Throwable e)
		{
			e.printStackTrace();

			try
			{
				System.gc();
			}
			catch(Throwable ignored) { }
		}

		return null;
	}
	public boolean willModify()
	{
		try
		{
			return executable != null && executable.willModify();
		}
		catch(Exception ignored) { }

		return false;
	}
	public void execute(File file)
	{
		execute(file, new Bundle());
	}
	public void execute(File file, Bundle bundle)
	{
		if(hasAction())
		{
			// Ensures the action always receives a non-null Bundle.
			if(bundle == null)
				bundle = new Bundle();

			boolean successful = false;

			try
			{
				successful = executable.execute(file, bundle);
			}
			catch(Exception ignored) { }

			// A failed or throwing action stays set for later calls.
			if(successful && executable.switchOnClick())
				removeAction();
		}
	}

	public void update()
	{
		// Listeners run in registration order. They must not add or remove listeners from
		// onCallUpdate, because the for-each iterator would throw.
		for(Updatable updatable : updatables)
			updatable.onCallUpdate();
	}

	public void addUpdateListener(Updatable updatable)
	{
		// Nulls and duplicates are ignored, so each listener is called once per update.
		if(updatable == null || updatables.contains(updatable))
			return;

		updatables.add(updatable);
	}
	public void removeUpdateListener(Updatable updatable)
	{
		if(updatable == null || !updatables.contains(updatable))
			return;

		updatables.remove(updatable);
	}
}
