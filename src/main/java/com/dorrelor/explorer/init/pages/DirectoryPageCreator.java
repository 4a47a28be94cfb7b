/*
 * Reads a JSON page description and opens an explorer page at the folder string stored under
 * DirectoryInputField.FIELD_ID, or returns null when there is none; getFactory pairs it with a
 * DirectoryViewFactory.
 */
package com.dorrelor.explorer.init.pages;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.stream.JsonToken;
import com.dorrelor.explorer.factories.DirectoryViewFactory;
import com.dorrelor.explorer.factories.fields.DirectoryInputField;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.utility.interfaces.Creator;
import com.dorrelor.utility.interfaces.FieldFactory;

import java.io.Reader;

/**
 * Creates an explorer page at the folder stored by its DirectoryViewFactory, e.g.
 * {"field_directory": "/sdcard/Download"}. Without a folder no page is created.
 */
public class DirectoryPageCreator implements Creator<Fragment, Context> {

	@Override
	public Fragment create(Context context, Reader src) throws Exception {
		// A one-slot array, since the lambda may only capture effectively final locals but must
		// hand the path back.
		final String[] path = new String[1];
		FieldFactory.Helper.read(src, true, (name, reader) -> {
			// Other entries, and a non-string value under the folder key, are skipped; if the key
			// appears twice, the last string wins.
			if (DirectoryInputField.FIELD_ID.equals(name) && reader.peek() == JsonToken.STRING)
				path[0] = reader.nextString();
			else
				reader.skipValue();
		});

		if (path[0] == null)
			return null;

		ExplorerFragment fragment = new ExplorerFragment();
		fragment.setPath(path[0], true);
		return fragment;
	}

	@Override
	public boolean hasFactory() {
		return true;
	}

	@Override
	public Factory getFactory() {
		return new DirectoryViewFactory();
	}
}
