package com.dorrelor.explorer.init.pages;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.utility.interfaces.Creator;

import java.io.Reader;

/**
 * Creates an explorer page at the first volume of the given StorageHolder.Volume type. Without
 * such a volume no page is created.
 */
public class StoragePageCreator implements Creator<Fragment, Context> {

	private final int type;

	public StoragePageCreator(int type) {
		this.type = type;
	}

	@Override
	public Fragment create(Context context, Reader src) {
		StorageHolder holder = StorageHolder.init(context);
		StorageHolder.Volume volume = holder != null ? holder.getVolumeByType(type) : null;
		String path = volume != null ? volume.getAbsolutePath() : null;
		if (path == null)
			return null;

		ExplorerFragment fragment = new ExplorerFragment();
		// As the drawer does: the private storage resets the home, the others start at the volume.
		if (type == StorageHolder.Volume.PRIVATE_STORAGE)
			fragment.setPath(path, true);
		else {
			fragment.setPath(path);
			fragment.setStartupPath(path);
		}
		return fragment;
	}
}
