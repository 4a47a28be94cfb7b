package com.dorrelor.utility.builder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.tools.DocFileFetcher;
import com.dorrelor.utility.interfaces.ProgressListener;
import com.dorrelor.utility.tools.Lock;
import com.dorrelor.utility.tools.TextTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class IntentBuilder {

	public static final String DEFAULT_MIME_TYPE = "*/*";

	/**
	 * Wait limit handed to the lock in setupLock; it bounds how long runMediaScanner blocks for a
	 * scan callback.
	 */
	private static final long LOCK_TIMEOUT = 10000;

	private Context context;
	private Intent intent;
	private Builder intentBuilder;
	private boolean useContentUri;
	private boolean useMediaUri;
	private boolean addPermissions;
	private boolean newTask;
	private File[] files;
	private Uri[] uris;
	private String[] mimeTypes;
	private String mimeType;
	private Lock<Uri> lock;
	/**
	 * Identity of the most recent scan; volatile so the scanner's callback thread sees the token
	 * set by the building thread.
	 */
	private volatile Object scanToken;
	private ComponentName componentName;

	private boolean interrupted;
	private boolean throwIfInterrupted;

	public IntentBuilder(Context context, @Nullable Builder intentBuilder) {
		this.context = context;
		this.intentBuilder = intentBuilder;

		init();
	}
	public IntentBuilder(Context context, @Nullable Builder intentBuilder, @Nullable ArrayList<File> files) {
		// A null list becomes an empty array, so build goes on, finds no URIs and returns the
		// current intent (null on a new builder).
		this(context, intentBuilder, files != null ? files.toArray(new File[files.size()]) : new File[]{});
	}
	public IntentBuilder(Context context, @Nullable Builder intentBuilder, @Nullable File... files) {
		this.context = context;
		this.intentBuilder = intentBuilder;
		this.files = files;

		init();
	}
	public IntentBuilder(Context context, @Nullable Builder intentBuilder, @Nullable Uri[] uris) {
		this.context = context;
		this.intentBuilder = intentBuilder;
		this.uris = uris;

		init();
	}

	public IntentBuilder(Context context, @Nullable Builder intentBuilder, @Nullable ArrayList<File> files, @Nullable String mimeType) {
		this(context, intentBuilder, files != null ? files.toArray(new File[files.size()]) : new File[]{}, mimeType);
	}
	public IntentBuilder(Context context, @Nullable Builder intentBuilder, @Nullable File[] files, @Nullable String mimeType) {
		this.context = context;
		this.intentBuilder = intentBuilder;
		this.files = files;
		this.mimeType = mimeType;

		init();
	}
	public IntentBuilder(Context context, @Nullable Builder intentBuilder, @Nullable Uri[] uris, @Nullable String mimeType) {
		this.context = context;
		this.intentBuilder = intentBuilder;
		this.uris = uris;
		this.mimeType = mimeType;

		init();
	}

	private void init() {

		throwIfInterrupted = true;

		setupLock();

		useContentUri = Build.VERSION.SDK_INT >= 24;
		useMediaUri = true;
		addPermissions = true;
	}

	private void setupLock() {
		if (lock == null) {
			lock = new Lock<>();
			lock.setLockInterval(-1);
			lock.setLockTimeout(LOCK_TIMEOUT);
		}
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
	public void setThrowIfInterrupted(boolean throwIfInterrupted) {
		this.throwIfInterrupted = throwIfInterrupted;
	}

	/**
	 * Creates the lock lazily, so callers always get a non-null instance.
	 */
	public Lock<Uri> getLock() {
		setupLock();
		return lock;
	}

	public Context getContext() {
		return context;
	}

	public Intent getIntent() {
		return intent;
	}

	public boolean isUseContentUri() {
		return useContentUri;
	}

	public boolean isUseMediaUri() {
		return useMediaUri;
	}

	public boolean isAddPermissions() {
		return addPermissions;
	}

	public boolean isNewTask() {
		return newTask;
	}

	public File[] getFiles() {
		return files;
	}

	public Uri[] getUris() {
		return uris;
	}

	public String[] getMimeTypes() {
		return mimeTypes;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setUseContentUri(boolean useContentUri) {
		this.useContentUri = useContentUri;
	}

	public void setUseMediaUri(boolean useMediaUri) {
		this.useMediaUri = useMediaUri;
	}

	public void setAddPermissions(boolean addPermissions) {
		this.addPermissions = addPermissions;
	}

	public void setNewTask(boolean newTask) {
		this.newTask = newTask;
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	public void setUris(Uri[] uris) {
		this.uris = uris;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Also updates an intent that was already built; buildIntent applies the stored component
	 * again on later builds.
	 */
	public void setComponentName(ComponentName componentName) {
		this.componentName = componentName;

		try {
			if (intent != null)
				intent.setComponent(componentName);
		}catch (Exception e) {
			//
		}
	}

	/**
	 * Interruption is checked between per-item steps. The RuntimeException it throws is caught by
	 * build, which then returns null.
	 */
	private void throwIfInterrupted() {
		if (!throwIfInterrupted)
			return;

		Thread thread = Thread.currentThread();
		if (interrupted || thread != null && thread.isInterrupted()) {
			throw new RuntimeException("Interrupted");
		}
	}

	public Intent build() {
		return build(false);
	}
	public Intent build(ProgressListener listener) {
		return build(false, listener);
	}

	public Intent build(boolean rebuildUris) {
		return build(rebuildUris, null);
	}

	/**
	 * URIs are rebuilt when asked for or when absent. MIME types are rebuilt when their count
	 * differs from the URI count, so 3 URIs with null mimeTypes trigger buildMimeTypes.
	 */
	public Intent build(boolean rebuildUris, ProgressListener listener) {

		if (files == null && uris == null)
			return null;

		try {
			if (rebuildUris || uris == null)
				buildUris(listener);

			if (rebuildUris || mimeTypes == null || mimeTypes.length != (uris != null ? uris.length : 0))
				buildMimeTypes();

			buildIntent();
			return intent;
		}catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Fills uris in step with files, index for index; each entry tries the URI sources in order
	 * and falls through on null or exception.
	 */
	private Uri[] buildUris(ProgressListener listener) {

		if (files == null)
			return new Uri[]{};

		try {

			int len = files.length;
			uris = new Uri[len];

			for (int i=0; i<len; i++) {

				throwIfInterrupted();
				File file = files[i];
				Uri uri = null;

				try {

					// Set whenever content URIs are wanted and cleared only when the media scan
					// returns a URI. A FileProvider URI can therefore still be replaced by a
					// document URI below.
					boolean getSafeUri = false;

					if (useContentUri && context != null) {

						getSafeUri = true;

						if (useMediaUri) {
							uri = runMediaScanner(file);
							if (uri != null)
								getSafeUri = false;
						}

						if (uri == null)
							uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
					}

					if (getSafeUri) {

						try {
							file = new File(file.getPath());
						} catch (Exception ignored1) {
						}

						// A document URI is tried only for files that are readable but not
						// writable through File, and is used only when the DocumentFile reports
						// write access.
						if (context != null && file != null && file.exists() && file.canRead() && !file.canWrite()) {

							DocumentFile docFile = DocFileFetcher.getSafe(context, file, false);
							if (docFile.exists() && docFile.canRead() && docFile.canWrite())
								uri = docFile.getUri();
						}
					}
				}catch (Exception ignored2) {
				}

				if (uri == null)
					try {
						uri = Uri.fromFile(file);
					}catch (Exception ignored3) {
					}

				uris[i] = uri;

				try {
					// The index passed is zero-based, so for 4 files the last call reports 3 of 4.
					if (listener != null)
						listener.setProgress(i, len, 1f);

				}catch (Exception ignored4) {
				}
			}

		} catch (Exception ignored) {
		}

		return uris;
	}

	/**
	 * Starts a scan of the file's absolute path on a new thread, then blocks in lock.lock(). The
	 * callback releases it through unlock(uri), and the method returns that URI or null.
	 */
	private Uri runMediaScanner(File file) {
		if (file == null)
			return null;

		Lock<Uri> lock = this.lock;
		if (lock == null)
			lock = new Lock<>();

		try {

			final String scanPath = file.getAbsolutePath();
			if (scanPath != null && scanPath.length() > 0) {

				setupLock();
				// Clears the previous file's input and output so a stale scan result is never
				// returned for this file.
				lock.setInput(null);
				lock.setOutput(null);

				final Lock<Uri> finalLock = lock;
				// A fresh token per call lets the callback tell whether it still belongs to the
				// scan being waited on.
				final Object token = new Object();
				scanToken = token;

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {

							throwIfInterrupted();

							MediaScannerConnection.scanFile(context, new String[]{scanPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									// A late callback from an earlier file's scan is ignored.
									if (token != scanToken)
										return;
									if (path != null && path.length() > 0 && uri != null) {
										finalLock.unlock(uri);

									}else {
										// A failed scan releases the waiter with a null output, so
										// buildUris falls back to FileProvider.
										finalLock.setOutput(null);
										finalLock.unlock();
									}
								}
							});

						} catch (Exception ignored) {
							// Releases the waiting thread if the scan could not start or the
							// thread was interrupted.
							finalLock.unlock();
						}
					}
				}).start();

				return lock.lock();

			}else {
				return null;
			}

		} catch (Exception ignored) {
		}

		return null;
	}

	/**
	 * A fixed mimeType, when set, is used for every file; otherwise each type comes from the
	 * file's extension.
	 */
	private String[] buildMimeTypes() {

		if (files == null)
			return new String[]{};

		try {

			int len = files.length;
			mimeTypes = new String[len];

			for (int i=0; i<len; i++) {

				throwIfInterrupted();

				try {

					if (mimeType != null) {
						mimeTypes[i] = mimeType;

					}else
						mimeTypes[i] = getMimeTypeByFile(files[i]);

				}catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}

		return mimeTypes;
	}

	private void buildIntent() {

		if (uris == null)
			return;

		String mimeType = this.mimeType;

		if (mimeType == null)
			try {

				if (mimeTypes != null && mimeTypes.length > 0) {

					String mime = mimeTypes[0];

					if (mime != null) {

						boolean equal = true;

						for (String mimeType1 : mimeTypes) {

							throwIfInterrupted();

							if (mimeType1 == null || mimeType1.length() <= 0 || !mimeType1.equalsIgnoreCase(mime)) {
								equal = false;
								break;
							}
						}

						if (equal)
							mimeType = mime;
					}
				}
			} catch (Exception ignored) {
			}

		if (mimeType == null)
			mimeType = DEFAULT_MIME_TYPE;

		try {

			throwIfInterrupted();

			// Copies the URIs into a mutable list for the callback.
			ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(this.uris));
			if (uris.size() <= 0)
				return;

			try {
				// The intent is replaced only by a successful callback. If the callback throws,
				// the intent from any earlier build stays.
				if (intentBuilder != null)
					intent = intentBuilder.onBuild(context, this, uris, mimeType);
			}catch (Exception e) {
				e.printStackTrace();
			}

			if (componentName != null && intent != null)
				intent.setComponent(componentName);

			// Lets the receiving app read and write through the content URIs it was handed.
			if (addPermissions && intent != null)
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			if (newTask && intent != null)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		} catch (Exception ignored) {
		}
	}

	/**
	 * Callback that creates the Intent from the resolved URIs and MIME type; a null result leaves
	 * the flags unset.
	 */
	public static interface Builder {
		Intent onBuild(Context context, IntentBuilder intentBuilder, ArrayList<Uri> uris, String mimeType);
	}

	public static interface OnBuildResult<V> {
		void onResult(V intentBuilder);
	}

	public static String getMimeTypeByFile(File file) {
		return getMimeTypeByExtension(getExtension(file));
	}

	public static String getMimeTypeByExtension(String extension) {
		try {

			String mime = null;
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

			if (extension != null && extension.length() > 0 && mimeTypeMap.hasExtension(extension))
				mime = mimeTypeMap.getMimeTypeFromExtension(extension);

			if (mime == null || mime.length() <=0)
				mime = IntentBuilder.DEFAULT_MIME_TYPE;

			return mime;
		} catch (Exception ignored) {
		}

		return IntentBuilder.DEFAULT_MIME_TYPE;
	}

	public static String getExtension(File file) {
		if (file != null)
			return TextTools.getExtension(file.getName());

		return null;
	}
}
