/*
 * Maps file-system paths to Storage Access Framework DocumentFiles. load turns each persisted URI
 * permission into a path through PathStorage and stores it in both rootUriList and uriList. insert
 * keeps uriList ordered from the longest to the shortest path. get takes the first uriList entry
 * whose path is a case-insensitive prefix of the formatted request and hands the rest of the path
 * to walkPath, which can cache intermediate directories back into uriList. Where both lists are
 * locked, rootUriList is taken before uriList.
 */
package com.dorrelor.explorer.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.storages.PathStorage;
import com.dorrelor.utility.tools.SectionUtils;
import com.dorrelor.utility.tools.SimpleLock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DocFileFetcher {
	
	private static final long LOCK_TIMEOUT = 1800L;
	public static final SimpleLock lock = new SimpleLock();
	
	/**
	 * Holds only entries built from persisted permissions, guarded by synchronized(rootUriList);
	 * cleanQuickly rebuilds uriList from these.
	 */
	public static final List<Entry> rootUriList = new ArrayList<>();
	
	//access guarded by synchronized(uriList)
	public static final List<Entry> uriList = new ArrayList<>();
	
	/**
	 * When true, walkPath caches each directory it resolves except the last name; CACHE_URI caches
	 * every one.
	 */
	public static boolean CACHE_PARENT_URI = true;
	public static boolean CACHE_URI = false;
	
	
	public static final class Entry {
		public final String path;
		public final Uri uri;
		public final DocumentFile docFile;
		
		public Entry(@NonNull String path, @NonNull DocumentFile docFile) {
			if(path == null || docFile == null) throw new NullPointerException();
			this.path = path;
			this.uri = docFile.getUri();
			if(uri == null) throw new IllegalArgumentException("No uri");
			this.docFile = docFile;
		}
		
		/**
		 * Used by load. docFile stays null, so get resolves the tree with DocumentFile.fromTreeUri
		 * each time it picks this entry.
		 */
		private Entry(@NonNull String path, @NonNull Uri uri) {
			if(path == null || uri == null) throw new NullPointerException();
			this.path = path;
			this.uri = uri;
			this.docFile = null;
		}
		
		/**
		 * True for uri-only entries. For docFile entries it is true while the DocumentFile still
		 * reports the stored URI. Any exception counts as invalid, so get removes the entry.
		 */
		public boolean isValid() {
			try {
				return (docFile == null) || (uri.equals(docFile.getUri()));
			}
			catch(Throwable e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	public static synchronized boolean isIdle() {
		return lock.isLockExpired();
	}
	
	/**
	 * Resets uriList to the persisted roots alone, dropping directories cached by walkPath.
	 * Returns true when at least one non-null root was reinserted, and false when rootUriList is
	 * empty or anything throws.
	 */
	public static boolean cleanQuickly() {
		try {
			lock.waitFor();
			lock.lock(LOCK_TIMEOUT);
			synchronized(rootUriList) {
				if(rootUriList.size() > 0) {
					boolean result = false;
					synchronized(uriList) {
						uriList.clear();
						for(Entry e : rootUriList) {
							if(e != null) {
								result = true;
								insert(e);
							}
						}
					}
					return result;
				}
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		finally {
			lock.unlock();
		}
		return false;
	}
	
	/**
	 * Takes the lock on the calling thread, then runs load on a new thread that unlocks when it
	 * finishes. If starting the thread fails, the lock is released here.
	 */
	public static synchronized void loadAsync(@NonNull Context context) {
		try {
			lock.waitFor();
			lock.lock(LOCK_TIMEOUT);
			new Thread(() -> {
				try {
					load(context);
				}
				finally {
					lock.unlock();
				}
			}).start();
		}
		catch(Throwable e) {
			e.printStackTrace();
			lock.unlock();
		}
	}
	
	/**
	 * Rebuilds both lists from scratch. Each permission URI is mapped to a path from its full
	 * string first, then from its path part. Permissions with no non-empty path are skipped. If
	 * the resolver, storage or permission list is null, it returns with both lists empty.
	 */
	public static void load(@NonNull Context context) {
		try {
			lock.lock(LOCK_TIMEOUT);
			synchronized(rootUriList) {
				rootUriList.clear();
				synchronized(uriList) {
					uriList.clear();
				}
				ContentResolver resolver = context.getContentResolver();
				if(resolver == null) return;
				PathStorage storage = PathStorage.get(context);
				if(storage == null) return;
				List<UriPermission> list = resolver.getPersistedUriPermissions();
				if(list == null) return;
				for(UriPermission p : list) {
					if(p == null) continue;
					Uri uri = p.getUri();
					if(uri == null) continue;
					String path = null;
					try {
						path = storage.getPath(uri.toString());
					}
					catch(Throwable e) {
						e.printStackTrace();
					}
					if(path == null) {
						try {
							path = storage.getPath(uri.getPath());
						}
						catch(Throwable e) {
							e.printStackTrace();
						}
					}
					if(path == null || path.length() <= 0) continue;
					Entry entry = insert(path, uri);
					rootUriList.add(entry);
				}
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		finally {
			lock.unlock();
		}
	}
	
	@NonNull
	public static Entry insert(@NonNull String path, @NonNull DocumentFile df) {
		if(path == null || df == null) throw new NullPointerException();
		
		String rPath = Formatter.formatPath(path, true);
		Entry rEntry = new Entry(rPath, df);
		insert(rEntry);
		return rEntry;
	}
	
	@NonNull
	private static Entry insert(@NonNull String path, @NonNull Uri uri) {
		if(path == null || uri == null) throw new NullPointerException();
		
		String rPath = Formatter.formatPath(path, true);
		Entry rEntry = new Entry(rPath, uri);
		insert(rEntry);
		return rEntry;
	}
	
	//keeps the list ordered from the longest to the shortest path
	public static void insert(@NonNull Entry entry) {
		if(entry == null) throw new NullPointerException();
		
		synchronized(uriList) {
			String nPath = entry.path;
			int nLevel = nPath.length();
			int i = 0;
			// Example: with path lengths [10, 6], inserting length 8 passes 10 and stops at 6,
			// landing at index 1. An equal path replaces the old entry. A distinct path of equal
			// length goes after the existing ones. Null slots met on the way are removed.
			while(i < uriList.size()) {
				Entry entry2 = uriList.get(i);
				if(entry2 == null) {
					uriList.remove(i);
					continue;
				}
				String hPath = entry2.path;
				int hLevel = hPath.length();
				if(nLevel > hLevel) break;
				else if(nLevel == hLevel && !nPath.equals(hPath)) {
					i++;
					continue;
				}
				else if(nLevel == hLevel) {
					uriList.set(i, entry);
					return;
				}
				i++;
			}
			uriList.add(i, entry);
		}
	}
	
	public static DocumentFile getSafe(@NonNull Context context, @Nullable File file, boolean createMissing) {
		String path = (file == null) ? (null) : (file.getPath());
		return getSafe(context, path, createMissing);
	}
	
	public static DocumentFile getSafe(@NonNull Context context, @Nullable String path, boolean createMissing) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return get(context, path, createMissing);
		}
		else {
			return null;
		}
	}
	
	public static DocumentFile get(@NonNull Context context, @Nullable File file, boolean createMissing) {
		String path = (file == null) ? (null) : (file.getPath());
		return get(context, path, createMissing);
	}
	
	/**
	 * Returns null for a null context or path, on interruption while waiting, or when no stored
	 * root covers the path.
	 */
	public static DocumentFile get(@NonNull Context context, @Nullable String path, boolean createMissing) {
		if(context == null || path == null) return null;
		
		// Starts a background load when no lock is held and the list is empty. The wait below then
		// runs before any search.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && lock.isLockExpired()) {
			synchronized(uriList) {
				if(uriList.size() <= 0) {
					loadAsync(context);
				}
			}
		}
		
		try {
			lock.waitFor();
		}
		catch(InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		
		// The forced trailing separator makes prefixes end at name boundaries: root "/sd/" matches
		// "/sd/x/" but not "/sdcard/".
		String rPath = Formatter.formatPath(path, true);
		String base = null;
		DocumentFile rootDocFile = null;
		
		synchronized(uriList) {
			// Because uriList runs from the longest path to the shortest, the first match is the
			// deepest known directory. That directory may be a cached subdirectory rather than a
			// root.
			path = rPath.toLowerCase();
			int i = 0;
			while(i < uriList.size()) {
				Entry entry = uriList.get(i);
				if(entry == null || !entry.isValid()) {
					uriList.remove(i);
					continue;
				}
				String entryPath = entry.path;
				if(!path.startsWith(entryPath.toLowerCase())) {
					i++;
					continue;
				}
				DocumentFile rootDirFile = entry.docFile;
				
				// A cached DocumentFile that no longer exists, or whose check throws, is dropped
				// without trying the tree URI, so the entry is removed below. A uri-only entry
				// goes through fromTreeUri, and a null or failed result also leads to removal.
				do {
					try {
						if(rootDirFile != null && !rootDirFile.exists()) {
							rootDirFile = null;
							break;
						}
					}
					catch(Throwable e) {
						e.printStackTrace();
						rootDirFile = null;
						break;
					}
					if(rootDirFile == null) {
						try {
							rootDirFile = DocumentFile.fromTreeUri(context, entry.uri);
						}
						catch(Throwable e) {
						}
					}
				}
				while(false);
				
				if(rootDirFile != null) {
					base = entryPath;
					rootDocFile = rootDirFile;
					break;
				}
				//unusable root, drop it and keep searching
				uriList.remove(i);
			}
		}
		
		if(base == null) return null;
		return walkPath(rPath, base.length(), rootDocFile, createMissing);
	}
	
	/**
	 * Resolves one separator-delimited name at a time with findFile, starting at offset. Returns
	 * null when a name is missing and not created, or when a step throws. Example: "/sd/a/b/" with
	 * offset 4 resolves "a" and caches "/sd/a", because more follows. It then resolves "b", which
	 * is not cached because only the trailing separator follows, and returns b.
	 */
	private static DocumentFile walkPath(@Nullable String path, int offset, @NonNull DocumentFile rootDocFile, boolean createMissing) {
		do {
			if(path == null) break;
			String sep = Formatter.PATH_SEP;
			int pl = path.length();
			int sl = sep.length();
			if(sl <= 0) {
				rootDocFile = null;
				break;
			}
			
			DocumentFile dir = rootDocFile;
			for(int cur = Math.max(offset, 0);;) {
				if(cur >= pl) {
					rootDocFile = dir;
					break;
				}
				int pos = path.indexOf(sep, cur);
				// Skips empty names, such as those between doubled separators.
				if(pos >= 0 && pos <= cur) {
					cur = pos + sl;
					continue;
				}
				String walkName = (pos < 0) ? (path.substring(cur, pl)) : (path.substring(cur, pos));
				String walkPath = (pos < 0) ? (path) : (path.substring(0, pos));
				
				do {
					try {
						DocumentFile d = dir.findFile(walkName);
						// If createDirectory throws an Exception, the name is looked up again with
						// findFile.
						if(d == null && createMissing) {
							try {
								dir = dir.createDirectory(walkName);
							}
							catch(Exception e) {
								e.printStackTrace();
								dir = dir.findFile(walkName);
							}
							catch(Throwable e) {
								e.printStackTrace();
								dir = d;
							}
						}
						else dir = d;
						if(dir == null) {
							rootDocFile = null;
							break;
						}
						
						// pos + sl < pl holds only when characters follow this separator. So the
						// final name of a formatPath result is cached only when CACHE_URI is set.
						if(CACHE_URI || (CACHE_PARENT_URI && pos >= 0 && pos + sl < pl)) {
							try {
								insert(walkPath, dir);
							}
							catch(Throwable e) {
								e.printStackTrace();
							}
						}
					}
					catch(Throwable e) {
						e.printStackTrace();
						rootDocFile = null;
						break;
					}
				}
				while(false);
				if(rootDocFile == null) break;
				
				if(pos < 0) {
					rootDocFile = dir;
					break;
				}
				cur = pos + sl;
				if(cur >= pl) {
					rootDocFile = dir;
					break;
				}
			}
		}
		while(false);
		
		return rootDocFile;
	}
	
	private DocFileFetcher() {
		throw new UnsupportedOperationException();
	}
	
	public static final class Formatter {
		/**
		 * Falls back to "/" when File.separator is null or empty, so walkPath's empty-separator
		 * branch is not reached with this value.
		 */
		public static final String PATH_SEP = (File.separator == null || File.separator.length() <= 0) ? "/" : File.separator;
		
		@NonNull
		public static String formatPath(@Nullable String path, boolean forceStartSep) {
			String sl = PATH_SEP;
			String str = SectionUtils.formatSections(path, sl, forceStartSep, Formatter::handle);
			if(!str.startsWith(sl)) str = sl + str;
			if(forceStartSep && !str.endsWith(sl)) str += sl;
			else if(!forceStartSep && str.endsWith(sl)) str = str.substring(0, str.length() - sl.length());
			return str;
		}
		
		private static void handle(@NonNull StringBuilder builder, @NonNull String string, int startPos, int endPos) {
			builder.append(formatName(string.substring(startPos, endPos)));
		}
		
		@NonNull
		public static String formatName(@NonNull String filename) {
			return (filename.length() <= 0) ? (filename) : (filename.trim());
		}
		
		private Formatter() {
			throw new UnsupportedOperationException();
		}
	}
}
