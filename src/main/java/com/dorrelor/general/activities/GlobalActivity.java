/*
 * Base activity that wraps the context with the app locale, passes each incoming intent once to an
 * event handler and then to a request-progress sheet, and keeps a short list of dialogs to dismiss
 * on destroy. handledIntent is shared by both onCreate overloads and onNewIntent so the same
 * Intent object is not handled twice. In onActivityResult, a granted document URI is stored
 * against the requested path and its permission persisted. Then reloadContent, which subclasses
 * override, runs after a delay.
 */
package com.dorrelor.general.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.dialogs.sheets.ProgressSheetDialog;
import com.dorrelor.explorer.storages.PathStorage;
import com.dorrelor.explorer.tools.PermissionFetcher;
import com.dorrelor.general.helper.LocaleHelper;
import com.dorrelor.handler.dialogs.RequestProgressDialog;
import com.dorrelor.handler.event.Event;
import com.dorrelor.utility.helper.ContextHelper;
import com.zenvitec.SimpleActivity;
import com.zenvitec.ids.ID;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class GlobalActivity extends SimpleActivity{
	/**
	 * Dialogs to dismiss on destroy, oldest first; every access is synchronized on this deque.
	 */
	private final Deque<Dialog> dialogRemovalList = new ArrayDeque<>(17);
	/**
	 * Compared by reference, so an Intent that reaches both onCreate and onNewIntent is handled
	 * only once.
	 */
	private Intent handledIntent = null;
	/**
	 * At most one request progress sheet is tracked; showing a new one dismisses this one first.
	 */
	private ProgressSheetDialog lastProgressDialog = null;

	//Removable dialog list manager
	public void registerRemovableDialog(Dialog d) {
		if (d == null)
			return;
		synchronized (dialogRemovalList) {
			try {
				// When 15 dialogs are held, the oldest is dropped without being dismissed, so the
				// 16th registration evicts the first.
				if (dialogRemovalList.size() >= 15)
					dialogRemovalList.pollFirst();
				dialogRemovalList.addLast(d);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Removes d and also prunes every entry that is null or no longer showing; showing dialogs
	 * other than d stay. A null d only prunes.
	 */
	public void unregisterRemovableDialog(Dialog d) {
		synchronized (dialogRemovalList) {
			try {
				Iterator<Dialog> iterator = dialogRemovalList.iterator();
				Dialog cur;
				while (iterator.hasNext()) {
					cur = iterator.next();
					if (cur != null && cur.isShowing()) {
						if (d != null && d.equals(cur)) {
							iterator.remove();
						}
					} else
						iterator.remove();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}



	public void dismissRemovableDialogs() {
		synchronized (dialogRemovalList) {
			try {
				Dialog cur;
				// Drains from the oldest; each dismiss has its own try so one failure does not
				// stop the rest, and the deque always ends empty.
				while ((cur = dialogRemovalList.pollFirst()) != null) {
					try {cur.dismiss();} catch (Throwable ignored) {}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}



	//Locale
	@SuppressWarnings("deprecation")
	@Override
	protected void attachBaseContext(Context newBase) {
		try {
			// A null result or an exception leaves the unwrapped base context in use.
			Context c = LocaleHelper.attach(newBase);
			if (c != null)
				newBase = c;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.attachBaseContext(newBase);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Below API 24 the locale is applied to the activity again after creation, in addition
			// to the base-context wrapping.
			if (Build.VERSION.SDK_INT < 24)
				LocaleHelper.attach(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		Intent handled = getIntent();
		if (handledIntent != handled) {
			handledIntent = handled;
			try {
				handleIntent(handled);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);

		Intent handled = getIntent();
		if (handledIntent != handled) {
			handledIntent = handled;
			try {
				handleIntent(handled);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (handledIntent != intent) {
			handledIntent = intent;
			try {
				handleIntent(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * The event handler gets the first chance; if it returns true the progress-sheet step is
	 * skipped, while an exception from it falls through to that step.
	 */
	private void handleIntent(Intent intent) {
		try {
			if (intent != null) {
				if (Event.handleActionIntent(this, intent))
					return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			if (intent != null && "action_content".equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				// An action_content intent with the int extra show-request-id replaces the current
				// sheet; id 42 gives the tag request_progress_42.
				if (bundle != null && bundle.containsKey("show-request-id")) {
					int requestId = bundle.getInt("show-request-id");

					hideLastProgressDialog();

					ProgressSheetDialog psd = new RequestProgressDialog(Integer.valueOf(requestId));
					psd.show(getSupportFragmentManager(), "request_progress_" + Integer.toString(requestId));

					lastProgressDialog = psd;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}



	private void hideLastProgressDialog() {
		try {
			if (lastProgressDialog != null)
				lastProgressDialog.dismiss();
		} catch (Throwable ignored) {}
		// Cleared even when dismiss throws, so a stale sheet is never dismissed twice.
		lastProgressDialog = null;
	}



	@Override
	protected void onPause() {
		try {
			ContextHelper.clean();
		} catch (Throwable ignored) {}
		super.onPause();
	}



	@Override
	protected void onDestroy() {
		try {
			// Each teardown step has its own try so a failure cannot skip the others or
			// super.onDestroy.
			hideLastProgressDialog();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			dismissRemovableDialogs();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			ContextHelper.clean();
		} catch (Throwable ignored) {}
		super.onDestroy();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results with request code 1111 or a code accepted by ID.has are handled.
		if ((requestCode == 1111 || ID.has("id_pool__request_codes", requestCode)) && resultCode == RESULT_OK) {
			if(data != null) {
				try {
					Uri uri = data.getData();
					if(uri != null) {

						String path;
						// Any failure, including a result that is not a String, yields null, which
						// falls back to PermissionFetcher.LAST_REQUESTED_PATH.
						try {path = (String) ID.removeAndInvoke("id_pool__request_codes", requestCode);} catch (Throwable e) {path = null;}
						if(path != null || (path = PermissionFetcher.LAST_REQUESTED_PATH) != null) {
							PathStorage uriStorage = PathStorage.get(this);
							if(uriStorage != null)
								try {uriStorage.putPath(uri.toString(), path);} catch (Throwable ignored) {}

							if (Build.VERSION.SDK_INT >= 19) {
								// Only the read and write grant bits from the result intent are
								// requested as persistable.
								int persistableFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								getContentResolver().takePersistableUriPermission(uri, persistableFlags);
							}

							//Reload only content and not whole activity
							new Handler().postDelayed(() -> {
								try {reloadContent();}catch (Throwable e) {e.printStackTrace();}
							}, Config.permissionTakeDelay);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// Cleared for every handled result, even with null data or URI, so a later result
			// cannot reuse an old path.
			PermissionFetcher.LAST_REQUESTED_PATH = null;
		}
	}



	/**
	 * No-op hook; subclasses override it to refresh after a URI permission has been stored.
	 */
	protected void reloadContent() {}
}
