/*
 * Static helpers that apply the shared tutorial defaults: cancellation behaviour, description text
 * size and alpha, and light or dark colour resources. Every method throws NullPointerException for
 * a null context, and the varargs helpers also throw for a null array. They skip null entries,
 * which SimpleSequenceCreator leaves for steps whose view could not be found. Colours are chosen
 * from the use_dark_theme flag read from GlobalStorage.
 */
package com.dorrelor.showcase.helper;

import android.content.Context;

import androidx.annotation.NonNull;

import com.getkeepsafe.taptargetview.TapTarget;
import com.dorrelor.explorer.R;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.showcase.helper.container.TapSequence;

public class TapHelper {
	public static void setDefaultBehavior(Context context,
	                                      @NonNull TapSequence tapSequence) {
		if (context == null)
			throw new NullPointerException("No context attached");
		
		if (tapSequence == null)
			throw new NullPointerException("No sequence attached");
		
		// Both flags are set on the sequence itself, after the caller has already passed it its
		// targets.
		tapSequence.continueOnCancel(true);
		tapSequence.considerOuterCircleCanceled(true);
	}
	
	public static void setDefaultBehavior(Context context,
	                                      TapTarget... tapTargets) {
		if (context == null)
			throw new NullPointerException("No context attached");
		
		if (tapTargets == null)
			throw new NullPointerException("No targets attached");
		
		if (tapTargets == null || tapTargets.length <= 0)
			return;
		
		for (TapTarget target : tapTargets) {
			if (target == null)
				continue;
			
			// Every non-null target is made cancelable, which works with continueOnCancel set on
			// the sequence.
			target.cancelable(true);
		}
	}
	
	public static void setDefaultStyle(Context context,
	                                   TapTarget... tapTargets) {
		if (context == null)
			throw new NullPointerException("No context attached");
		
		if (tapTargets == null)
			throw new NullPointerException("No targets attached");
		
		if (tapTargets == null || tapTargets.length <= 0)
			return;
		
		for (TapTarget target : tapTargets) {
			if (target == null)
				continue;
			
			// Only the description is resized to 16 and faded to 0.7 alpha; title text keeps the
			// library defaults.
			target.descriptionTextSize(16);
			target.descriptionTextAlpha(0.7f);
		}
	}
	
	public static void setDefaultColors(Context context,
	                                    TapTarget... tapTargets) {
		if (context == null)
			throw new NullPointerException("No context attached");
		
		if (tapTargets == null)
			throw new NullPointerException("No targets attached");
		
		if (tapTargets == null || tapTargets.length <= 0)
			return;
		
		// The theme is read once before the loop, so every target in one call gets the same
		// palette.
		boolean isDarkTheme = isDark(context);
		
		for (TapTarget target : tapTargets) {
			if (target == null)
				continue;
			
			if (!isDarkTheme) {
				target.outerCircleColor(R.color.showcase_outer_color_light);
				target.targetCircleColor(R.color.showcase_target_color_light);
				target.textColor(R.color.showcase_text_color_light);
			} else {
				target.outerCircleColor(R.color.showcase_outer_color_dark);
				target.targetCircleColor(R.color.showcase_target_color_dark);
				target.textColor(R.color.showcase_text_color_dark);
			}
			// The dim colour is the same in both themes.
			target.dimColor(R.color.showcase_dim_color);
		}
	}
	
	private static boolean isDark(Context context) {
		if (context == null)
			throw new NullPointerException("Context cannot be null");
		
		// Falls back to the light palette when the flag is missing or reading the storage throws.
		boolean isDark = false;
		try {
			isDark = GlobalStorage.init(context).
					getBoolean("use_dark_theme", false);
		} catch (Exception ignored) {
		}
		return isDark;
	}
}
