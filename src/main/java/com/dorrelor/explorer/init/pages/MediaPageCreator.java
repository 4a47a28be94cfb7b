package com.dorrelor.explorer.init.pages;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dorrelor.explorer.states.LibraryState;
import com.dorrelor.utility.interfaces.Creator;

import java.io.Reader;

/**
 * Creates the library page of the given state (images, music, videos or apps).
 */
public class MediaPageCreator implements Creator<Fragment, Context> {

	private final LibraryState state;

	public MediaPageCreator(LibraryState state) {
		this.state = state;
	}

	@Override
	public Fragment create(Context context, Reader src) {
		return state.create(context);
	}
}
