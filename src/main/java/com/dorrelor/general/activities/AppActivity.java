/*
 * Base activity that runs a fixed setup sequence once per instance: theme, global loaders and
 * storage, the subclass creation hooks, then color wiring. After setup it either starts the app at
 * once or first works through a queue of permission steps. Each queued step is a Runnable in
 * requestList. nextRequest runs one step at a time, and the result callbacks fold each outcome
 * into granted and call nextRequest again until the queue is empty. Once empty, content is
 * reloaded and onStartApp runs once, guarded by started, and a snackbar appears if anything was
 * refused. ColorManager pushes colors through a listener that tints the bars and task, and each
 * resume runs an access check that can close the activity.
 */
package com.dorrelor.general.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.annotation.StyleRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dorrelor.TestRunner;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.MessageDialog;
import com.dorrelor.explorer.helper.AdvancedAccessHelper;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.loader.ContentLoader;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.tools.PopupTools;
import com.dorrelor.general.registry.PermissionRegistry;
import com.dorrelor.general.security.AreaHelper;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.general.tools.UiTools;
import com.zenvitec.tools.ColorTools;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class AppActivity extends GlobalActivity
{
	
	/**
	 * Set only after the first setup pass; both onCreate overloads test it so setup runs at most
	 * once, and isReady depends on it.
	 */
	private boolean created;
	/**
	 * True during the confirmation window armed by exitActivity(); a second back press inside it
	 * lets the activity close.
	 */
	private boolean exitActivity;
	/**
	 * Guards onStartApp so it runs once; requestPermission(true) resets it before queuing, and
	 * every path that calls onStartApp sets it first.
	 */
	private boolean started;
	/**
	 * Running AND of all outcomes in the current permission round: requestPermission sets it true
	 * and results or failing steps can only clear it.
	 */
	private boolean granted;
	
	/**
	 * Built lazily by initColors and unregistered in onDestroy.
	 */
	private ColorManager.OnUpdateColors updateColorsListener;
	
	/**
	 * Read after onSetup, so a subclass may still change it in onPreSetupApp or its create hooks.
	 */
	protected boolean requestPermissions = true;
	/**
	 * When true, a round that ends with granted false finishes the activity, and the explanation
	 * dialog shows no deny button.
	 */
	protected boolean needsAllPermissions = false;
	/**
	 * Enables the two-press exit confirmation in exitActivity().
	 */
	protected boolean useBackCheck = false;
	
	/**
	 * Gates the status bar, navigation bar and task tints in the color listener; onColorUpdated is
	 * called either way.
	 */
	protected boolean applyColors = true;
	protected boolean applyStatusColors = true;
	protected boolean applyNavigationColors = true;
	protected boolean applyTaskColor = false;
	
	/**
	 * Pending permission steps in run order; null or empty means no request is in flight.
	 */
	private List<Runnable> requestList;
	/**
	 * Time the first step of a round was run, used to tell a near-instant refusal from a user
	 * denial.
	 */
	private Long requestStartTime;
	
	public boolean isCreated()
	{
		return created;
	}
	/**
	 * Ready means setup has finished and no permission steps remain; if the check itself throws,
	 * it falls back to created.
	 */
	public boolean isReady()
	{
		try
		{
			if (!created)
				return false;
			return requestList == null || requestList.size() <= 0;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return created;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!created)
		{
			// The theme is applied before any hook that can inflate views, since setTheme must
			// precede view creation.
			onSetupTheme(savedInstanceState);
			try
			{
				onPreSetupApp(savedInstanceState);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			onSetup(savedInstanceState);
			// With requestPermissions false, onStartApp runs here, before created becomes true.
			if (requestPermissions)
				requestPermission(true);
			else
			{
				started = true;
				try
				{
					onStartApp();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Set after onSetup, so the resetToolbar branch in onSetup is skipped on this first
			// pass.
			created = true;
			try { TestRunner.main(this); } catch (Throwable e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Same sequence as the single-argument overload; the created guard keeps it from running twice
	 * if both are invoked.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
	{
		super.onCreate(savedInstanceState, persistentState);
		if (!created)
		{
			onSetupTheme(savedInstanceState);
			try
			{
				onPreSetupApp(savedInstanceState);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			onSetup(savedInstanceState);
			if (requestPermissions)
				requestPermission(true);
			else
			{
				started = true;
				try
				{
					onStartApp();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			created = true;
			try { TestRunner.main(this); } catch (Throwable e) { e.printStackTrace(); }
		}
	}
	/**
	 * Reads the dark-theme flag (default false) and asks the subclass for a style; a result of 0
	 * keeps the manifest theme.
	 */
	private void onSetupTheme(Bundle savedInstanceState)
	{
		int themeResId = 0;
		boolean darkTheme = false;
		try { darkTheme = GlobalStorage.init(this).getBoolean("use_dark_theme", false); } catch (Exception ignore) { }
		try
		{
			themeResId = onApplyTheme(darkTheme);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (themeResId != 0)
		{
			try
			{
				setTheme(themeResId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * All hooks share one try, so an exception in any step skips every later step, including the
	 * color setup.
	 */
	private void onSetup(Bundle savedInstanceState)
	{
		try
		{
			if (created)
				resetToolbar();
		}
		catch (Exception ignore) { }
		try
		{
			onSetupApp(savedInstanceState);
			onPreCreateApp(savedInstanceState);
			onCreateApp(savedInstanceState);
			onPostCreateApp(savedInstanceState);
			onSetupAppColors(savedInstanceState);
			onPostSetupApp(savedInstanceState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * A ContentLoader failure is tolerated, but StorageHolder.init or ColorManager.init throwing
	 * propagates to onSetup and skips the subclass hooks.
	 */
	private void onSetupApp(Bundle savedInstanceState)
	{
		try
		{
			ContentLoader.load(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		StorageHolder.init(this);
		ColorManager.init(this);
		try { Config.setupExplorerDefaults(this); } catch (Exception ignore) { }
		try { AdvancedAccessHelper.init(this, true); } catch (Exception ignore) { }
	}
	
	@SuppressWarnings("unused")
	private void onSetupAppColors(Bundle savedInstanceState)
	{
		initColors();
	}
	
	@SuppressWarnings("unused")
	private void onPostSetupApp(Bundle savedInstanceState)
	{
		setupColors();
	}
	/**
	 * Runs on each resume; when the AreaHelper check reports an abort, onAbortCheck closes the
	 * activity.
	 */
	private void onProtectApp()
	{
		try
		{
			AreaHelper.get().check(this, this, new AreaHelper.AccessListener()
			{
				@Override
				public void onAbort()
				{
					onAbortCheck();
				}
				@Override
				public void onPass(boolean fromBackground)
				{
					//unused
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Default abort handling sends the task to the back and finishes; subclasses may override it
	 * to react differently.
	 */
	protected void onAbortCheck()
	{
		try
		{
			moveTaskToBack(false);
		}
		catch (Exception ignore) { }
		try
		{
			finish();
		}
		catch (Exception ignore) { }
	}
	private void onReload()
	{
		try
		{
			onReloadApp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reload order is content loader, storage refresh, then the subclass hook; a loader failure
	 * does not stop the other two.
	 */
	private void onReloadApp()
	{
		try
		{
			ContentLoader.reload(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		StorageHolder.refresh(this);
		try
		{
			onContentReload();
		}
		catch (Exception ignore) { }
	}
	
	/**
	 * The listener object is created once, but registration with ColorManager is attempted on
	 * every call.
	 */
	private void initColors()
	{
		if (updateColorsListener == null)
			updateColorsListener = new ColorManager.OnUpdateColors()
			{
				@Override
				public void onUpdateColor(int color)
				{
					if (applyColors)
					{
						boolean seamlessAppColors = true;
						try
						{
							// Defaults to seamless; when false, the status bar receives
							// ColorTools.manipulateColor(color, 0.8F) instead of the raw color.
							seamlessAppColors = GlobalStorage.get().getBoolean("use_seamless_color_transitions", true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						try
						{
							if (applyStatusColors)
							{
								applyStatusBarColor(color, seamlessAppColors);
							}
							if (applyNavigationColors)
							{
								applyNavigationBarColor(color);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						try
						{
							if (applyTaskColor)
								applyTaskColor(color);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						onColorUpdated(color);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
		try
		{
			if (updateColorsListener != null)
				ColorManager.get().addOnUpdateListener(updateColorsListener);
		}
		catch (Exception ignore) { }
	}
	/**
	 * The translucent-status flag is cleared and the system-bar-backgrounds flag added because
	 * setStatusBarColor only takes effect with that window state.
	 */
	protected void applyStatusBarColor(int color, boolean seamless)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(seamless ? color : ColorTools.manipulateColor(color, 0.8F));
		}
	}
	protected void applyNavigationBarColor(int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.setNavigationBarColor(color);
		}
	}
	protected void applyTaskColor(int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Null label and icon leave only the color set on the recents entry.
			setTaskDescription(new ActivityManager.TaskDescription(null, null, color));
		}
	}
	/**
	 * Does nothing before created is true; when reached from setupColors' layout callback,
	 * onCreate has already completed, so it registers the listener.
	 */
	public void updateAppColors()
	{
		try
		{
			if (created)
			{
				if (updateColorsListener != null)
					ColorManager.get().addOnUpdateListener(updateColorsListener);
				else
					initColors();
			}
		}
		catch (Exception ignore) { }
	}
	/**
	 * Waits for the decor view's first global layout and removes itself so it fires once, then
	 * registers the listener and asks ColorManager to push the current color.
	 */
	private void setupColors()
	{
		try
		{
			View contentView = getWindow().getDecorView();
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					try
					{
						updateAppColors();
					}
					catch (Exception ignore) { }
					try
					{
						ColorManager.get().callUpdate();
					}
					catch (Exception ignore) { }
				}
			});
		}
		catch (Exception ignore) { }
	}
	private void nextRequest()
	{
		nextRequest(false);
	}
	/**
	 * With denied false it pops and runs the next step and returns, leaving the step's result
	 * callback to call back in. When the queue is empty or a step fails, or with denied true, it
	 * ends the round: it clears the queue, finishes or reloads and starts, and then may show the
	 * refusal snackbar.
	 */
	private void nextRequest(boolean denied)
	{
		try
		{
			Runnable run;
			if (!denied)
			{
				run = null;
				while (requestList != null && requestList.size() > 0)
				{
					// Null entries are dropped and the loop continues to the next one.
					run = requestList.remove(0);
					if (run != null)
						break;
				}
				if (run != null)
				{
					try
					{
						// Only the first step of a round stamps the time, so later steps measure
						// from the round's start.
						if (requestStartTime == null)
							requestStartTime = System.currentTimeMillis();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						run.run();
						// Returning here leaves the rest of the queue in place for the result
						// callback to continue.
						return;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// A deny with steps still pending clears timing and granted; if the queue was
				// already empty, granted keeps its value.
				if (requestList != null && requestList.size() > 0)
				{
					requestStartTime = null; //cleanup
					granted = false;
				}
				//else: was already clean abort
			}
			// Dropping the queue makes isReady true and marks the round finished.
			requestList = null;
			try
			{
				// When every permission is required and any failed, the activity closes instead of
				// starting.
				if (needsAllPermissions && !granted)
				{
					finish();
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Content is reloaded after each round, so storage state reflects any access just
			// granted.
			onReload();
			if (!started)
			{
				started = true;
				onStartApp();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if (!granted && (requestList == null || requestList.size() <= 0))
			{
				boolean wasDenySystemAction = false;
				try
				{
					if (requestStartTime != null)
					{
						// Example: a refusal arriving 300 ms after the first step ran counts as
						// wasDenySystemAction, so the failed title is shown with no action; at
						// 2000 ms it shows the denied title with a grant action. The range is 0 to
						// 550 inclusive.
						long runtime = System.currentTimeMillis() - requestStartTime;
						wasDenySystemAction = (runtime >= 0 && runtime <= 550);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				String message;
				if (!wasDenySystemAction)
					message = getString(R.string.prompt_permission_request_denied_title);
				else
					message = getString(R.string.prompt_permission_request_failed_title);
				if (message != null && message.length() > 0)
				{
					Snackbar sb = PopupTools.makePopup(this, message, Snackbar.LENGTH_INDEFINITE);
					try
					{
						Resources.Theme currentTheme = getTheme();
						if (currentTheme != null)
							PopupTools.applyTheme(currentTheme, sb);
					}
					catch (Exception ignore) { }
					if (!wasDenySystemAction)
						sb.setAction(R.string.prompt_permission_grant_option, view ->
						{
							try
							{
								sb.dismiss();
							}
							catch (Exception ignore) { }
							try
							{
								// Passing false keeps started as is, so a second round does not
								// call onStartApp again.
								requestPermission(false);
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
							}
						});
					sb.show();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Builds one round. It queues a normal-permission step if any of those permissions is missing.
	 * It then queues either the all-files settings step on R and later, or the storage runtime
	 * permissions below R. Descriptions of the queued kinds are collected in sb, separated by
	 * blank lines.
	 */
	private void requestPermission(boolean beforeStartCall)
	{
		Runnable startRun = () ->
		{
			if (!started)
			{
				started = true;
				try
				{
					onStartApp();
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
		};
		if (!requestPermissions)
		{
			startRun.run();
			return;
		}
		requestStartTime = null; //cleanup
		requestList = new ArrayList<>(0);
		// Starts true; each step's result or failure can only clear it.
		granted = true; //assume successful - will invalidated later after validation
		// From onCreate this resets started, so onStartApp runs once either right away or when the
		// round ends.
		if (beforeStartCall)
			started = false;
		boolean grantedRequests = true;
		StringBuilder sb = new StringBuilder(0);
		//normal permissions
		try
		{
			boolean check = true;
			String[] permissions = PermissionRegistry.permissions;
			for (String s : permissions)
			{
				try
				{
					// Any single missing permission clears check, and then the whole array is
					// requested together under code 5500.
					if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED)
						check = false;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (!check)
			{
				//normal permissions are not granted
				Runnable run = () ->
				{
					try
					{
						ActivityCompat.requestPermissions(this, permissions, 5500);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						granted = false;
						nextRequest();
					}
				};
				requestList.add(run);
				try
				{
					String typeRaw = getString(R.string.prompt_permission_general_type).trim();
					if (typeRaw != null && typeRaw.length() > 0)
					{
						if (sb.length() > 0)
							sb.append("\n\n");
						sb.append(typeRaw);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				grantedRequests = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		//storage permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || BuildCompat.isAtLeastR())
		{
			try
			{
				if (!hasAllFilesAccess())
				{
					//user still did not grant files access
					Runnable run = () ->
					{
						try
						{
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
							intent.setData(uri);
							startActivityForResult(intent, 7700);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
							granted = false;
							nextRequest();
						}
					};
					requestList.add(run);
					try
					{
						String typeRaw = getString(R.string.prompt_permission_all_files_type).trim();
						if (typeRaw != null && typeRaw.length() > 0)
						{
							if (sb.length() > 0)
								sb.append("\n\n");
							sb.append(typeRaw);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				boolean check2 = true;
				String[] permissions2 = PermissionRegistry.storagePermissions;
				for (String s : permissions2)
				{
					try
					{
						if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED)
							check2 = false;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				if (!check2)
				{
					//storage permissions are not granted
					Runnable run = () ->
					{
						try
						{
							ActivityCompat.requestPermissions(this, permissions2, 4400);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							granted = false;
							nextRequest();
						}
					};
					requestList.add(run);
					try
					{
						String typeRaw = getString(R.string.prompt_permission_storage_type).trim();
						if (typeRaw != null && typeRaw.length() > 0)
						{
							if (sb.length() > 0)
								sb.append("\n\n");
							sb.append(typeRaw);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					grantedRequests = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		//starting app right away if no runtime permission is missing
		if (grantedRequests)
			startRun.run();
		//actually request and ask
		try
		{
			String body = null;
			if (requestList != null && requestList.size() > 0)
			{
				// The explanation dialog appears only when at least one description was collected;
				// otherwise the queue is started directly below.
				if (sb.length() > 0)
				{
					String title = getString(R.string.prompt_permission_request_title);
					String text = getString(R.string.prompt_permission_request_text);
					if (text != null)
					{
						try
						{
							// The "@p" placeholder in the request text receives the collected
							// descriptions.
							text = text.replace("@p", sb.toString());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							text = text.replace("@p", "");
						}
						body = text;
					}
					else
						body = "";
					MessageDialog dialog = new MessageDialog(this, title, body)
					{
						@Override
						public void onAccept()
						{
							try
							{
								nextRequest();
							}
							catch (Exception e)
							{
								e.printStackTrace();
								startRun.run();
							}
						}
						@Override
						public void onDeny()
						{
							// The deny button exists only when started is true, so this check
							// matches when it can be pressed; deny ends the round via
							// nextRequest(true).
							try
							{
								if (started)
									nextRequest(true);
							}
							catch (Exception ignore) { }
						}
					};
					// Not cancelable, so the round can only continue through accept or deny.
					dialog.setCancelable(false);
					dialog.setHasDenyButton(!needsAllPermissions && started);
					dialog.show();
					return;
				}
			}
			if (requestList != null && requestList.size() > 0)
			{
				nextRequest();
				return;
			}
			else if (grantedRequests)
				return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			nextRequest();
			return;
		}
		startRun.run();
	}
	/**
	 * Checks in order: isExternalStorageManager on R and later, then the MANAGE_EXTERNAL_STORAGE
	 * permission, then the app-op mode on Q and later. The fallbacks only matter if the first
	 * check throws or does not apply.
	 */
	@TargetApi(Build.VERSION_CODES.R)
	private boolean hasAllFilesAccess()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				return Environment.isExternalStorageManager();
		}
		catch (Exception ignore) { }
		try
		{
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || BuildCompat.isAtLeastR()) && ContextCompat.checkSelfPermission(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				return true;
		}
		catch (Exception ignore) { }
		//fall back to the app op state
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			try
			{
				// Queries the app op by name for this app's uid; only MODE_ALLOWED counts as
				// granted.
				int mode = appOps.unsafeCheckOpNoThrow("android:manage_external_storage", getPackageManager().getApplicationInfo(getPackageName(), 0).uid, getPackageName());
				return mode == AppOpsManager.MODE_ALLOWED;
			}
			catch (PackageManager.NameNotFoundException ne)
			{
				ne.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Any non-granted entry fails the batch; an empty array counts as passed, and null counts as
	 * refused. The queue continues in every case.
	 */
	private void onPermissionsResult(int[] grantResults)
	{
		//validate
		if (grantResults != null)
		{
			boolean passed = true;
			for (int i : grantResults)
			{
				if (i != PackageManager.PERMISSION_GRANTED)
					passed = false;
			}
			// Example: granted true with results [GRANTED, DENIED] gives passed false, so granted
			// becomes false and stays so for the round.
			granted = granted & passed;
			nextRequest();
		}
		else
		{
			granted = false;
			nextRequest();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 4400 and 5500 are the codes requestPermission uses; all other codes go to the
		// superclass.
		if (requestCode == 4400 || requestCode == 5500)
		{
			try
			{
				onPermissionsResult(grantResults);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				granted = false;
				nextRequest();
			}
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 7700 is the all-files settings screen; resultCode is ignored and access is checked again
		// directly.
		if (requestCode == 7700)
		{
			try
			{
				granted = hasAllFilesAccess() & granted;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				granted = false;
			}
			nextRequest();
		}
	}
	/**
	 * Returns true when closing is allowed. With useBackCheck, the first press arms the flag for
	 * Config.closeAcceptDelay ms, shows a toast and returns false; a press within that window
	 * returns true.
	 */
	public boolean exitActivity()
	{
		if (!useBackCheck)
			return true;
		if (exitActivity)
			return true;
		exitActivity = true;
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				exitActivity = false;
			}
		}, Config.closeAcceptDelay);
		Toast.makeText(this, getString(R.string.question_exit), Toast.LENGTH_SHORT).show();
		return false;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			onProtectApp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				// Returning without calling super keeps this back press from reaching the default
				// key handling.
				if (!exitActivity())
					return false;
			}
			catch (Exception ignore) { }
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy()
	{
		// Unregisters the listener so ColorManager stops calling into this destroyed activity.
		super.onDestroy();
		try
		{
			if (updateColorsListener != null)
				ColorManager.get().removeOnUpdateListener(updateColorsListener);
		}
		catch (Exception ignore) { }
	}
	
	/**
	 * Called at the end of each reload, after the loader and storage refresh.
	 */
	protected void onContentReload()
	{
		//nothing
	}
	/**
	 * Receives the stored dark-theme flag; returning 0 keeps the current theme.
	 */
	@StyleRes
	protected int onApplyTheme(boolean darkTheme)
	{
		return 0;
	}
	
	/**
	 * First hook in onCreate, after the theme and before the global loaders are set up; exceptions
	 * here are printed and setup continues.
	 */
	protected void onPreSetupApp(Bundle savedInstanceState)
	{
		//nothing
	}
	
	protected void onPreCreateApp(Bundle savedInstanceState)
	{
		//nothing
	}
	
	protected void onCreateApp(Bundle savedInstanceState)
	{
		//nothing
	}
	
	protected void onPostCreateApp(Bundle savedInstanceState)
	{
		//nothing
	}
	/**
	 * Runs at most once until requestPermission(true) resets started; with permission requests
	 * enabled, that happens when no runtime permission is missing or when the round finishes.
	 */
	protected void onStartApp()
	{
		//nothing
	}
	/**
	 * Called on every color push, even when applyColors is false.
	 */
	protected void onColorUpdated(int color)
	{
		//nothing
	}
	/**
	 * Unlike onReloadApp, this path does not refresh StorageHolder, and a ContentLoader failure
	 * propagates.
	 */
	@Override
	protected final void reloadContent()
	{
		super.reloadContent();
		ContentLoader.reload(this);
		onContentReload();
	}
	/**
	 * On O and later, the light navigation bar flag is set only when the dark theme is off.
	 */
	protected static void setNavigationBarStyle(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			boolean darkTheme = false;
			try
			{
				darkTheme = GlobalStorage.init(activity).getBoolean("use_dark_theme", false);
			}
			catch (Exception ignore) { }
			UiTools.setSystemUiVisibilityFlag(activity, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, !darkTheme);
		}
	}
}
