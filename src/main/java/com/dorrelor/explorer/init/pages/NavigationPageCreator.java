package com.dorrelor.explorer.init.pages;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dorrelor.explorer.fragments.NavigationFragment;
import com.dorrelor.utility.interfaces.Creator;

import java.io.Reader;

/**
 * Creates the navigation (home) page; it takes no data.
 */
public class NavigationPageCreator implements Creator<Fragment, Context> {

	@Override
	public Fragment create(Context context, Reader src) {
		return new NavigationFragment();
	}
}
