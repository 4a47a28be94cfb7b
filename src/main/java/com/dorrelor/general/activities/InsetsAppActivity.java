/*
 * Extends AppActivity to draw under the system bars. After creation it resolves a status and a
 * navigation placeholder view, either set directly or looked up by id. It attaches
 * WindowInsetsListener padding listeners to them and makes the bars transparent. Later bar color
 * requests are painted as the placeholders' backgrounds instead of on the window. Subclasses must
 * set the flags, views or ids before onPostCreateApp, since resolution happens only there.
 */
package com.dorrelor.general.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dorrelor.general.tools.UiTools;
import com.dorrelor.utility.interfaces.WindowInsetsListener;
import com.zenvitec.tools.ColorTools;

public class InsetsAppActivity extends AppActivity{
	/**
	 * onPostCreateApp also requires an SDK above KITKAT (19), so both checks agree from API 20.
	 */
	protected boolean useInsets = Build.VERSION.SDK_INT >= 20;
	private View statusInsetView;
	private View navigationInsetView;
	/**
	 * Unset ids are 0 and still go through findViewById; only -1 skips the lookup.
	 */
	private int statusInsetViewId;
	private int navigationInsetViewId;

	protected boolean useStatusBarInsets = true;
	protected boolean useNavigationBarInsets = true;
	protected boolean consumeInsets = true;

	private WindowInsetsListener statusInsetListener;
	private WindowInsetsListener navigationInsetListener;





	public void setStatusInsetViewId(int id) {
		this.statusInsetViewId = id;
	}

	/**
	 * A view set here takes precedence; the id is used only while the view is null.
	 */
	public void setStatusInsetView(View inset) {
		this.statusInsetView = inset;
	}



	public void setNavigationInsetViewId(int id) {
		this.navigationInsetViewId = id;
	}

	public void setNavigationInsetView(View inset) {
		this.navigationInsetView = inset;
	}





	@Override
	protected void onPostCreateApp(Bundle savedInstanceState) {
		super.onPostCreateApp(savedInstanceState);

		if(!useInsets)
			return;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

			try {
				if (useStatusBarInsets && statusInsetView == null && statusInsetViewId != -1) {
					statusInsetView = findViewById(statusInsetViewId);
				}

				if (useNavigationBarInsets && navigationInsetView == null && navigationInsetViewId != -1) {
					navigationInsetView = findViewById(navigationInsetViewId);
				}
			} catch (Exception ignored) {}

			// The status listener consumes only when consumeInsets is set and no navigation
			// listener will receive the insets.
			boolean consume = consumeInsets && useStatusBarInsets && (!useNavigationBarInsets || navigationInsetView == null);
			// Example: with consumeInsets true and both views found, consume is false and
			// consumeNavigation true, so the status view pads its top and passes the insets on,
			// and the navigation view pads its bottom and consumes them.
			boolean consumeNavigation = consumeInsets && useNavigationBarInsets;

			try {
				if (useStatusBarInsets && statusInsetView != null)
					statusInsetView.setOnApplyWindowInsetsListener(statusInsetListener = new WindowInsetsListener(false, consume, WindowInsetsListener.PADDING_TOP));
			} catch (Exception ignored) {}

			try {
				if (useNavigationBarInsets && navigationInsetView != null)
					navigationInsetView.setOnApplyWindowInsetsListener(navigationInsetListener = new WindowInsetsListener(false, consumeNavigation, WindowInsetsListener.PADDING_BOTTOM));
			} catch (Exception ignored) {}

			// Transparency is applied per enabled bar even if no placeholder view was found.
			try {if(useStatusBarInsets) InsetsAppActivity.setTransparentStatusBar(this);} catch (Exception ignored) {}
			try {if(useNavigationBarInsets) {
				InsetsAppActivity.setTransparentNavigationBar(this);
				setNavigationBarStyle(this);
			}} catch (Exception ignored) {}
		}
	}





	//System Bar Color
	//Statusbar
	@Override
	protected void applyStatusBarColor(int statusBarColor, boolean darkStatusBar) {
		if(useInsets && useStatusBarInsets) {
			if(statusInsetView != null) {
				// Light status colors go through ColorTools.manipulateColor with factor 0.8 before
				// painting; dark ones are used as given.
				if (!darkStatusBar)
					statusBarColor = ColorTools.manipulateColor(statusBarColor, 0.8f);
				statusInsetView.setBackgroundColor(statusBarColor);
			}
			// Returns even with no placeholder view, so while insets are used the window's status
			// bar color is never set.
			return;
		}
		super.applyStatusBarColor(statusBarColor, darkStatusBar);
	}



	//Navigationbar
	@Override
	protected void applyNavigationBarColor(int color) {
		if(useInsets && useNavigationBarInsets) {
			if(navigationInsetView != null)
				navigationInsetView.setBackgroundColor(color);
			// As with the status bar, the window's navigation color is never set while insets are
			// used.
			return;
		}
		super.applyNavigationBarColor(color);
	}






	//Visual style
	private static void setTransparentStatusBar(Activity activity) {
		// API 19 and 20 use the translucent window flag; from 21 that flag is cleared and the bar
		// color is set to 0, while the layout flags from 19 let content extend under the bar.
		if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
			UiTools.setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
		}
		if (Build.VERSION.SDK_INT >= 19) {
			UiTools.setSystemUiVisibilityFlag(activity, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true);
		}
		if (Build.VERSION.SDK_INT >= 21) {

			//Clear flags first
			UiTools.setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);

			//Make bar transparent
			activity.getWindow().setStatusBarColor(0);
		}
	}



	private static void setTransparentNavigationBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
			UiTools.setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
		}
		if (Build.VERSION.SDK_INT >= 19) {
			UiTools.setSystemUiVisibilityFlag(activity, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, true);
		}
		if (Build.VERSION.SDK_INT >= 21) {

			//Clear flags first
			UiTools.setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);

			//Make bar transparent
			activity.getWindow().setNavigationBarColor(0);
		}
	}
}
