/*
 * Resolves a private app directory from a path such as "cache/img" and creates it if needed. fetch
 * splits the path at the first "/": the first segment names a directory obtained with getDir in
 * private mode, and the rest becomes a subfolder inside it, so "cache/img/thumbs" gives
 * getDir("cache") plus "img/thumbs".
 */
package com.dorrelor.explorer.storages;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class PrivateStorage {
	
	//vars
	
	private Context context;
	private ContextWrapper contextWrapper;
	private File directory;
	private String privatePath;
	
	//constructor
	
	public PrivateStorage(Context context, String privatePath) {
		// Both arguments are required; the directory is resolved right away in the constructor.
		if (context == null || privatePath == null)
			throw new NullPointerException();
		
		this.context = context;
		this.privatePath = privatePath;
		
		fetch();
	}
	
	//instance methods
	
	public Context getContext() {
		return context;
	}
	
	public void fetch() {
		fetch(privatePath);
	}
	
	/**
	 * A null or empty path changes nothing and keeps the previous path and directory. Errors are
	 * swallowed and mkdirs can fail silently, so getDirectory may return null or a folder that
	 * does not exist.
	 */
	public void fetch(String path) {
		try {
			if (path != null && path.length() > 0) {
				privatePath = path;
				
				String sub = null;
				
				int sepIndex = path.indexOf("/");
				if (path.contains("/"))
					sub = path.substring(0, sepIndex);
				else
					sub = path;

				String subPath = null;
				
				sepIndex = path.indexOf("/");
				if (path.contains("/"))
					subPath = path.substring(sepIndex + 1);
				
				
				contextWrapper = new ContextWrapper(context);
				directory = contextWrapper.getDir(sub, Context.MODE_PRIVATE);
				
				if (subPath != null && subPath.length() > 0)
					directory = new File(directory, subPath);
										
				if (!directory.exists())
					directory.mkdirs();
			}
		} catch (Exception e) { }
	}
	
	public String getPrivatePath() {
		return privatePath;
	}
	
	public File getDirectory() {
		return directory;
	}
}
