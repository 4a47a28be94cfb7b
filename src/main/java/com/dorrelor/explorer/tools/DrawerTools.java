/*
 * Finds and removes DrawerLayout children by the horizontal side they sit on. The requested
 * gravity and each child's layout gravity are both resolved to absolute left or right using layout
 * direction, so START and END compare correctly in right-to-left layouts.
 */
package com.dorrelor.explorer.tools;

import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerTools {
	
	public static int getDrawerViewAbsoluteGravity(@NonNull View drawerView, int gravity) {
		return (GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerView)) & Gravity.HORIZONTAL_GRAVITY_MASK);
	}
	
	public static int getDrawerViewAbsoluteGravity(@NonNull View drawerView) {
		// Casts the layout params, so it works only for children whose params are
		// DrawerLayout.LayoutParams.
		return getDrawerViewAbsoluteGravity(drawerView, ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity);
	}
	
	public static boolean hasDrawerViewWithGravity(@Nullable DrawerLayout drawerLayout, int gravity) {
		return (findDrawerViewWithGravity(drawerLayout, gravity) != null);
	}
	
	@Nullable
	public static View findDrawerViewWithGravity(@Nullable DrawerLayout drawerLayout, int gravity) {
		if(drawerLayout == null) return null;
		
		// The requested gravity is resolved with the DrawerLayout's direction, and each child's
		// gravity with the child's own direction.
		final int absGravity = getDrawerViewAbsoluteGravity(drawerLayout, gravity);
		for(int i = 0, l = drawerLayout.getChildCount(); i < l; i++) {
			final View child = drawerLayout.getChildAt(i);
			if(getDrawerViewAbsoluteGravity(child) == absGravity) {
				return child;
			}
		}
		return null;
	}
	
	@Nullable
	public static View removeDrawerViewWithGravity(@Nullable DrawerLayout drawerLayout, int gravity) {
		if(drawerLayout == null) return null;
		
		final int absGravity = getDrawerViewAbsoluteGravity(drawerLayout, gravity);
		View removed = null;
		for(int i = 0; i < drawerLayout.getChildCount(); i++) {
			if(getDrawerViewAbsoluteGravity(drawerLayout.getChildAt(i)) == absGravity) {
				removed = drawerLayout.getChildAt(i);
				drawerLayout.removeViewAt(i--);
			}
		}
		return removed;
	}
}
