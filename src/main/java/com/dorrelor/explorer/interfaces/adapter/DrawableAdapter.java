package com.dorrelor.explorer.interfaces.adapter;

import android.graphics.drawable.Drawable;

import com.dorrelor.explorer.interfaces.Callback;

/**
 * Drawable source with a preparation step. get may return null, so callers check isPrepared or
 * handle null; recycle releases the source.
 */
public interface DrawableAdapter
{
	/**
	 * Check if a loaded/drawn drawable is ready / accessible
	 * @return If a drawn drawable is ready / accessible
	 */
	boolean isPrepared();

	/**
	 * Prepare a drawable to be used
	 * @param callback Used to interact with the caller to call when preparation ended
	 */
	void prepare(Callback callback);

	/**
	 * Get drawable to use
	 * @return Drawable to use (Or null, if unavailable)
	 */
	Drawable get();

	/**
	 * Recycle drawable source
	 */
	void recycle();
}
