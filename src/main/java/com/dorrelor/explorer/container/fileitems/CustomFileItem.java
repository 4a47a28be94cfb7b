/*
 * Describes an entry entirely through values set by callers rather than read from storage. Setters
 * fill its flags, its time and a child list that listFiles and list read back. init gives the
 * defaults: it exists, is a visible file, can be read, written and executed, is not file-readable,
 * file-modifiable or real, and takes its time from the superclass. Stream methods always return
 * null.
 */
package com.dorrelor.explorer.container.fileitems;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CustomFileItem extends FileItem
{
	private boolean exists;
	private boolean isFolder;
	private boolean isHidden;
	private boolean canWrite;
	private boolean canRead;
	private boolean canExecute;
	private boolean isFileReadable;
	private boolean isFileModifiable;
	private boolean isRealFile;
	private long lastModified;
	private ArrayList<File> fileList;
	
	/**
	 * init runs first, so a source that is not a CustomFileItem still gets the defaults; the flags
	 * are copied only from a CustomFileItem.
	 */
	public CustomFileItem(FileItem file, boolean complete)
	{
		super(file, complete);
		init();
		
		if((file != null) && (file instanceof CustomFileItem))
		{
			CustomFileItem temp = (CustomFileItem)file;
			exists = temp.exists;
			isFolder = temp.isFolder;
			isHidden = temp.isHidden;
			canWrite = temp.canWrite;
			canRead = temp.canRead;
			canExecute = temp.canExecute;
			isFileReadable = temp.isFileReadable;
			isFileModifiable = temp.isFileModifiable;
			isRealFile = temp.isRealFile;
			lastModified = temp.lastModified;
			
			if(temp.fileList != null)
			{
				// A new list is built, so later changes to either item's list do not affect the
				// other.
				fileList = new ArrayList<File>();
				
				for(File temp2 : temp.fileList)
				{
					fileList.add(new File(temp2, ""));
				}
			}
		}
	}
	
	public CustomFileItem(String path)
	{
		super(path);
		init();
	}
	
	public CustomFileItem(File dir, String name)
	{
		super(dir, name);
		init();
	}
	
	public CustomFileItem(File file)
	{
		super(file);
		init();
	}
	
	private void init()
	{
		setExists(true);
		setToFile();
		setHidden(false);
		setCanWrite(true);
		setCanRead(true);
		setCanExecute(true);
		setFileReadable(false);
		setFileModifiable(false);
		setRealFile(false);
		
		// Seeds the time from the superclass implementation while the constructor runs; after that
		// only setLastModified changes it.
		setLastModified(super.lastModified());
	}
	
	public void setExists(boolean status)
	{
		exists = status;
	}
	
	public void setToDirectory()
	{
		isFolder = true;
	}
	
	public void setToFile()
	{
		isFolder = false;
	}
	
	public void setHidden(boolean status)
	{
		isHidden = status;
	}
	
	public void setCanWrite(boolean status)
	{
		canWrite = status;
	}
	
	public void setCanRead(boolean status)
	{
		canRead = status;
	}
	
	public void setCanExecute(boolean status)
	{
		canExecute = status;
	}
	
	public void setFileReadable(boolean status)
	{
		isFileReadable = status;
	}
	
	public void setFileModifiable(boolean status)
	{
		isFileModifiable = status;
	}
	
	public void setRealFile(boolean status)
	{
		isRealFile = status;
	}
	
	/**
	 * Always returns true, because storing the value cannot fail.
	 */
	public boolean setLastModified(long time)
	{
		lastModified = time;
		
		return true;
	}
	
	public ArrayList<File> getFileList()
	{
		return fileList;
	}
	
	public void setPathList(ArrayList<String> pathList)
	{
		// A null list leaves the children unchanged. Otherwise the existing list is cleared and
		// refilled in place, so a list passed earlier to setFileList is changed too.
		if(pathList != null)
		{
			if(fileList == null)
			{
				fileList = new ArrayList<>();
			}
			
			fileList.clear();
			
			for(String path : pathList)
			{
				fileList.add(new File(path));
			}
		}
	}
	
	public void setFileList(ArrayList<File> fileList)
	{
		// Stores the caller's list itself, without a copy; null makes listFiles return an empty
		// array.
		this.fileList = fileList;
	}
	
	public boolean isDirectory()
	{
		// Comes only from setToDirectory and setToFile, not from the child list.
		return isFolder;
	}
	
	public boolean isFile()
	{
		return !isFolder;
	}
	
	public boolean isHidden()
	{
		return isHidden;
	}
	
	public boolean exists()
	{
		return exists;
	}
	
	public boolean canWrite()
	{
		return canWrite;
	}
	
	public boolean canRead()
	{
		return canRead;
	}
	
	public boolean canExecute()
	{
		return canExecute;
	}
	
	public boolean isFileReadable()
	{
		return isFileReadable;
	}
	
	public boolean isFileModifiable()
	{
		return isFileModifiable;
	}
	
	public boolean isRealFile()
	{
		return isRealFile;
	}
	
	public long lastModified()
	{
		return lastModified;
	}
	
	public File[] listFiles()
	{
		try
		{
			if(fileList != null)
			{
				// Null entries in the list are returned as they are.
				return fileList.toArray(new File[0]);
			}
		}
		catch(Exception e)
		{
		
		}
		
		// An empty array rather than null when no list is set, even for an item marked as a file.
		return new File[0];
	}
	
	public String[] list()
	{
		try
		{
			ArrayList<String> tempList = new ArrayList<>();
			
			if(fileList != null)
			{
				for(File file : fileList)
				{
					// Null entries are skipped here, so list can return fewer names than listFiles
					// returns files.
					if(file != null)
					{
						tempList.add(file.getName());
					}
				}
			}
			
			return tempList.toArray(new String[tempList.size()]);
		}
		catch(Exception e)
		{
		
		}
		
		return new String[0];
	}
	
	public InputStream openInputStream(Context context)
	{
		return null;
	}
	
	public OutputStream openOutputStream(Context context)
	{
		return null;
	}
}
