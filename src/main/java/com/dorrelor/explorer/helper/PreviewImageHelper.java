/*
 * Reads the stored preview-image state and maps it to a shape: states 1 and 2 are round, and only
 * state 1 gets a 20 dp corner radius.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;

import com.dorrelor.general.storages.GlobalStorage;
import com.zenvitec.tools.Tools;

public final class PreviewImageHelper {

	/**
	 * Gives 2 when both the context and GlobalStorage.get() are null, or on any exception, and
	 * passes 2 as the default to getInteger for "preview_image".
	 */
	public static final int getState(Context context) {
		try {
			if(context == null && GlobalStorage.get() == null)
				return 2;
			GlobalStorage global = GlobalStorage.init(context);
			return global.getInteger("preview_image", 2);
		} catch (Exception ex) {
			return 2;
		}
	}

	public static final boolean isRound(int state) {
		switch (state) {
			case 1:
			case 2:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Example: state 1 returns Tools.dpToPx(20), or 0 if that throws; state 2 counts as round but
	 * returns -1 here.
	 */
	public static final int getCornerRadius(int state) {
		switch (state) {
			case 1:
				try {
					return Tools.dpToPx(20);
				} catch (Exception ex) {
					return 0;
				}
			default:
				return -1;
		}
	}

	private PreviewImageHelper() {

	}
}
