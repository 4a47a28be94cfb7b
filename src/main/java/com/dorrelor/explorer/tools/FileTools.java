package com.dorrelor.explorer.tools;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.File;

public final class FileTools {
	
	@Nullable
	public static final File getFile(@Nullable String path) {
		if(path == null) return null;
		File p = null;
		try {
			p = new File(path);
		}
		catch(Exception e) {/*Nothing*/}
		return p;
	}
	
	@Nullable
	public static final String getPath(@Nullable File file) {
		if(file == null) return null;
		String p = null;
		try {
			p = file.getAbsolutePath();
		}
		catch(Exception e) {/*Nothing*/}
		if(p == null) {
			try {
				p = file.getPath();
			}
			catch(Exception e) {/*Nothing*/}
		}
		return p;
	}
	
	/**
	 * Checks if the absolute paths for the folders are equal and returns the result<br>
	 * When absolutePaths are null, the paths will be compared again with the default path format
	 * @param path1 path_1, usually current directories path
	 * @param path2 path_2, the other path to be compared
	 * @return <p>true if equal otherwise false</p>
	 */
	public static final boolean compare(@Nullable String path1, @Nullable String path2) {
		return compare(getFile(path1), getFile(path2));
	}
	
	/**
	 * Checks if the absolute paths for the folders are equal and returns the result<br>
	 * When absolutePaths are null, the paths will be compared again with the default path format
	 * @param folder1 folder_1, usually current directories path
	 * @param folder2 folder_2, the other path to be compared
	 * @return <p>true if equal otherwise false</p>
	 */
	public static final boolean compare(@Nullable File folder1, @Nullable File folder2) {
		if(folder1 == null && folder2 == null) return true;
		if(folder1 == null || folder2 == null) return false;
		
		String ap1 = null;
		String ap2 = null;
		try {
			ap1 = folder1.getAbsolutePath();
			ap2 = folder2.getAbsolutePath();
		}
		catch(Exception e) {/*Nothing*/}
		// getPath is used only when an absolute path is missing or empty. Two empty paths are
		// never equal.
		if(TextUtils.isEmpty(ap1) || TextUtils.isEmpty(ap2)) {
			try {
				ap1 = folder1.getPath();
				ap2 = folder2.getPath();
			}
			catch(Exception e) {/*Nothing*/}
		}
		if(TextUtils.isEmpty(ap1) || TextUtils.isEmpty(ap2)) return false;
		
		// Paths that differ only in case count as equal.
		if(ap1.equalsIgnoreCase(ap2)) return true;
		
		try {
			return (folder1.compareTo(folder2) == 0);
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Checks if the absolute folder path is inside the other absolute folder path and returns the result
	 * @param path1 folder_1, parent path to be checked if folder_2 is inside folder_1
	 * @param path2 folder_2, child path to be checked if folder_2 is inside folder_1
	 * @param orEqual should return true if both paths are equal
	 * @return true if folder_2 is inside folder_1 otherwise false
	 */
	public static final boolean isInside(@Nullable String path1, @Nullable String path2, boolean orEqual) {
		return isInside(getFile(path1), getFile(path2), orEqual);
	}
	
	/**
	 * Checks if the absolute folder path is inside the other absolute folder path and returns the result
	 * @param folder1 folder_1, parent path to be checked if folder_2 is inside folder_1
	 * @param folder2 folder_2, child path to be checked if folder_2 is inside folder_1
	 * @param orEqual should return true if both paths are equal
	 * @return true if folder_2 is inside folder_1 otherwise false
	 */
	public static final boolean isInside(@Nullable File folder1, @Nullable File folder2, boolean orEqual) {
		if(folder1 == null || folder2 == null) return false;
		
		if(!orEqual && compare(folder1, folder2)) return false;
		
		// folder2 itself is tested first, then each ancestor up to the root, so with orEqual set
		// equal paths return true.
		File current = folder2;
		while(current != null) {
			if(compare(folder1, current)) return true;
			try {
				current = current.getParentFile();
			}
			catch(Exception e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the absolute folder path is inside the other absolute folder path directly and returns the result
	 * @param path1 folder_1, parent path to be checked if folder_2 is inside folder_1
	 * @param path2 folder_2, child path to be checked if folder_2 is inside folder_1
	 * @param orEqual should return true if both paths are equal
	 * @return true if folder_2 is inside folder_1 directly
	 */
	public static final boolean isNext(@Nullable String path1, @Nullable String path2, boolean orEqual) {
		return isNext(getFile(path1), getFile(path2), orEqual);
	}
	
	/**
	 * Checks if the absolute folder path is inside the other absolute folder path directly and returns the result
	 * @param folder1 folder_1, parent path to be checked if folder_2 is inside folder_1
	 * @param folder2 folder_2, child path to be checked if folder_2 is inside folder_1
	 * @param orEqual should return true if both paths are equal
	 * @return true if folder_2 is next to folder_1 (except its inside with other folders)
	 */
	public static final boolean isNext(@Nullable File folder1, @Nullable File folder2, boolean orEqual) {
		if(folder1 == null || folder2 == null) return false;
		
		// Without orEqual, equal paths are rejected. With it, they return true on the next check.
		if(!orEqual && compare(folder1, folder2)) return false;
		
		if(compare(folder1, folder2)) return true;
		
		File parent;
		try {
			parent = folder2.getParentFile();
		}
		catch(Exception e) {
			return false;
		}
		return (compare(folder1, parent));
	}
	
	/**
	 * Checks if the absolute folder path is inside the other absolute folder path directly tries to resolve this path until it returns a valid path
	 * @param path1 folder_1, parent path to be checked if folder_2 is inside folder_1
	 * @param path2 folder_2, child path to be checked if folder_2 is inside folder_1
	 * @return the sub path resolved from folder_2 to folder_1
	 */
	@Nullable
	public static final File getNext(@Nullable String path1, @Nullable String path2) {
		return getNext(getFile(path1), getFile(path2));
	}
	
	/**
	 * Checks if the absolute folder path is inside the other absolute folder path directly and tries to resolve this path until it returns a valid path
	 * @param folder1 folder_1, parent path to be checked if folder_2 is inside folder_1
	 * @param folder2 folder_2, child path to be checked if folder_2 is inside folder_1
	 * @return the sub path resolved from folder_2 to folder_1
	 */
	@Nullable
	public static final File getNext(@Nullable File folder1, @Nullable File folder2) {
		// Returns the ancestor of folder2, or folder2 itself, whose direct parent is folder1. For
		// folder1 "/a" and folder2 "/a/b/c" this is "/a/b". Returns null for equal paths or when
		// folder2 is not below folder1.
		if(folder1 == null || folder2 == null) return null;
		
		if(compare(folder1, folder2)) return null;
		
		File current = folder2;
		while(current != null) {
			if(isNext(folder1, current, false)) return current;
			try {
				current = current.getParentFile();
			}
			catch(Exception e) {
				return null;
			}
		}
		return null;
	}
}
