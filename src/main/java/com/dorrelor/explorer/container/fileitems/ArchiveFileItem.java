/*
 * Presents one entry inside an archive as a read-only FileItem backed by an ArchiveFile node.
 * Type, time, size, content and listing queries go to the node and its getData() only while the
 * node reports isLoaded; otherwise they fall back to the superclass or return false, 0 or null.
 * Writing is always refused, and isRealFile is always false. Copies, parents and children are
 * built through createWith, whose result is used only when it is an ArchiveFileItem, with the
 * plain constructor as the fallback.
 */
package com.dorrelor.explorer.container.fileitems;

import android.content.Context;

import com.dorrelor.explorer.tools.ArchiveFile;
import com.dorrelor.utility.files.AdvancedFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ArchiveFileItem extends FileItem
{
	/**
	 * Null until a constructor sets it; every method checks for null, and most also require
	 * isLoaded before touching getData().
	 */
	private ArchiveFile archiveFile = null;
	
	/**
	 * The copy shares the same ArchiveFile reference as the source; complete goes to FileItem,
	 * which copies bitmaps only when it is true.
	 */
	public ArchiveFileItem(ArchiveFileItem file, boolean complete)
	{
		super(file, complete);
		
		if(file != null && file instanceof ArchiveFileItem)
		{
			archiveFile = file.archiveFile;
		}
	}
	
	public ArchiveFileItem(ArchiveFile file)
	{
		// The path comes from the node at construction, so getAbsolutePath can fall back to it
		// while the node is not loaded.
		super(file != null ? file.getAbsolutePath() : null);
		
		archiveFile = file;
	}
	
	public boolean isValid()
	{
		// An item whose node is missing or not yet loaded is invalid even if the superclass
		// accepts it.
		return super.isValid() && archiveFile != null && archiveFile.isLoaded();
	}
	
	public FileItem copy(boolean complete)
	{
		// Asks createWith for a constructor taking the runtime class and a boolean, so a subclass
		// with such a constructor is copied as its own type.
		AdvancedFile temp = createWith(new Class[]{getClass(), boolean.class}, new Object[]{this, complete});
		
		if(temp != null && temp instanceof ArchiveFileItem)
		{
			return (ArchiveFileItem)temp;
		}
		
		return new ArchiveFileItem(this, complete);
	}
	
	public ArchiveFile getArchiveFile()
	{
		return archiveFile;
	}
	
	public boolean isRealFile()
	{
		return false;
	}
	
	@Override
	public boolean isLoadable()
	{
		// A non-null node decides alone: a slow archive is not loadable. A null node or an
		// exception from isSlow falls back to the stored flag.
		try
		{
			if(archiveFile != null)
			{
				return !archiveFile.isSlow();
			}
		}
		catch(Exception e)
		{
			
		}
		
		return super.isLoadable();
	}
	
	public boolean isDirectory()
	{
		// This and isFile are both false while the node is unloaded, so such an entry counts as
		// neither a file nor a directory.
		return archiveFile != null && archiveFile.isLoaded() && archiveFile.getData().isDirectory();
	}
	
	public boolean isFile()
	{
		return archiveFile != null && archiveFile.isLoaded() && !archiveFile.getData().isDirectory();
	}
	
	public boolean isHidden()
	{
		return super.isHidden();
	}
	
	public long lastModified()
	{
		return (archiveFile != null && archiveFile.isLoaded()) ? archiveFile.getData().getTime() : 0;
	}
	
	public boolean exists()
	{
		return archiveFile != null && archiveFile.isLoaded();
	}
	
	public boolean canRead()
	{
		return archiveFile != null && archiveFile.isLoaded();
	}
	
	public boolean canWrite()
	{
		return false;
	}
	
	public boolean canExecute()
	{
		return false;
	}
	
	public String getAbsolutePath()
	{
		if(archiveFile != null && archiveFile.isLoaded())
		{
			return archiveFile.getAbsolutePath();
		}
		
		return super.getAbsolutePath();
	}
	
	public String getParent()
	{
		if(archiveFile != null)
		{
			// Uses the node's parent inside the archive when there is one; at the archive root the
			// superclass path is returned.
			ArchiveFile parent = archiveFile.getParentFile();
			
			if(parent != null)
			{
				return parent.getAbsolutePath();
			}
		}
		
		return super.getParent();
	}
	
	public File getParentFile()
	{
		if(archiveFile != null)
		{
			ArchiveFile parent = archiveFile.getParentFile();
			
			if(parent != null)
			{
				// Tries a constructor for the parent's runtime class first, so subclassed nodes
				// can produce matching item types.
				AdvancedFile temp = createWith(new Class[]{parent.getClass()}, new Object[]{parent});
				
				if(temp instanceof ArchiveFileItem)
				{
					return (ArchiveFileItem)temp;
				}
				
				return new ArchiveFileItem(parent);
			}
		}
		
		return super.getParentFile();
	}
	
	public File[] listFiles()
	{
		// Returns null for an unloaded node or a non-directory, matching the java.io.File
		// convention for unlistable paths.
		if(archiveFile != null && archiveFile.isLoaded())
		{
			if(!isDirectory())
			{
				return null;
			}
			
			List<ArchiveFile> tempList = archiveFile.listFiles();
			int tempSize = tempList.size();
			List<File> resultList = new ArrayList<File>(tempSize);
			
			for(int i = 0; i < tempSize; i++)
			{
				ArchiveFile temp = tempList.get(i);
				ArchiveFileItem afi = null;
				
				try
				{
					// A null child is looked up with ArchiveFile.class, because it has no runtime
					// class of its own.
					AdvancedFile temp2 = createWith(new Class[]{temp != null ? temp.getClass() : ArchiveFile.class}, new Object[]{temp});
					
					if(temp2 instanceof ArchiveFileItem)
					{
						afi = (ArchiveFileItem)temp2;
					}
					
					if(afi == null)
					{
						afi = new ArchiveFileItem(temp);
					}
				}
				catch(Exception e)
				{
					// If wrapping throws, the trace is printed and afi is still added as null, so
					// the array keeps one slot per child.
					e.printStackTrace();
				}
				
				resultList.add(afi);
			}
			
			return resultList.toArray(new File[0]);
		}
		
		return null;
	}
	
	public File[] listFiles(FilenameFilter filenameFilter)
	{
		if(archiveFile != null && archiveFile.isLoaded())
		{
			if(!isDirectory())
			{
				return null;
			}
			
			List<ArchiveFile> tempList = archiveFile.listFiles();
			int tempSize = tempList.size();
			// Initial capacity is only a guess for a filtered result: 20 children give 10, and 3
			// children give the minimum of 5.
			List<File> resultList = new ArrayList<File>(Math.max(tempSize / 2, 5));
			
			for(int i = 0; i < tempSize; i++)
			{
				ArchiveFile temp = tempList.get(i);
				String name = temp != null ? temp.getName() : null;
				
				// The filter gets this item as the directory and the raw child name, which is null
				// for a null child; a null filter accepts everything.
				if(filenameFilter == null || filenameFilter.accept(this, name))
				{
					ArchiveFileItem afi = null;
					
					try
					{
						AdvancedFile temp2 = createWith(new Class[]{temp != null ? temp.getClass() : ArchiveFile.class}, new Object[]{temp});
						
						if(temp2 instanceof ArchiveFileItem)
						{
							afi = (ArchiveFileItem)temp2;
						}
						
						if(afi == null)
						{
							afi = new ArchiveFileItem(temp);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					resultList.add(afi);
				}
			}
			
			return resultList.toArray(new File[0]);
		}
		
		return null;
	}
	
	public File[] listFiles(FileFilter fileFilter)
	{
		if(archiveFile != null && archiveFile.isLoaded())
		{
			if(!isDirectory())
			{
				return null;
			}
			
			List<ArchiveFile> tempList = archiveFile.listFiles();
			int tempSize = tempList.size();
			List<File> resultList = new ArrayList<File>(Math.max(tempSize / 2, 5));
			
			for(int i = 0; i < tempSize; i++)
			{
				ArchiveFile temp = tempList.get(i);
				ArchiveFileItem afi = null;
				
				try
				{
					AdvancedFile temp2 = createWith(new Class[]{temp != null ? temp.getClass() : ArchiveFile.class}, new Object[]{temp});
					
					if(temp2 instanceof ArchiveFileItem)
					{
						afi = (ArchiveFileItem)temp2;
					}
					
					if(afi == null)
					{
						afi = new ArchiveFileItem(temp);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// Unlike the name filter, this filter runs after wrapping, so it sees the item
				// itself; that item may be null if wrapping failed.
				if(fileFilter == null || fileFilter.accept(afi))
				{
					resultList.add(afi);
				}
			}
			
			return resultList.toArray(new File[0]);
		}
		
		return null;
	}
	
	public String[] list()
	{
		if(archiveFile != null && archiveFile.isLoaded())
		{
			if(!isDirectory())
			{
				return null;
			}
			
			List<ArchiveFile> tempList = archiveFile.listFiles();
			int tempSize = tempList.size();
			List<String> resultList = new ArrayList<String>(tempSize);
			
			for(ArchiveFile temp : tempList)
			{
				// Names keep the child order, and a null child gives a null name.
				resultList.add(temp != null ? temp.getName() : null);
			}
			
			return resultList.toArray(new String[0]);
		}
		
		return null;
	}
	
	public String[] list(FilenameFilter filenameFilter)
	{
		if(archiveFile != null && archiveFile.isLoaded())
		{
			if(!isDirectory())
			{
				return null;
			}
			
			List<ArchiveFile> tempList = archiveFile.listFiles();
			int tempSize = tempList.size();
			List<String> resultList = new ArrayList<String>(tempSize);
			
			for(ArchiveFile temp : tempList)
			{
				String name = temp != null ? temp.getName() : null;
				
				if(filenameFilter == null || filenameFilter.accept(this, name))
				{
					resultList.add(name);
				}
			}
			
			return resultList.toArray(new String[0]);
		}
		
		return null;
	}
	
	public InputStream openInputStream(Context context)
	{
		// Reads the entry's data from the archive; the context is not used.
		return (archiveFile != null && archiveFile.isLoaded()) ? archiveFile.getData().openInputStream() : null;
	}
	
	public OutputStream openOutputStream(Context context)
	{
		return null;
	}
	
	public long length()
	{
		// An unloaded node reports the superclass length instead of 0.
		return (archiveFile != null && archiveFile.isLoaded()) ? archiveFile.getData().getSize() : super.length();
	}
	
	public boolean equals(Object object)
	{
		// With a loaded node, items compare by their ArchiveFile, and a bare ArchiveFile is
		// compared to the node directly. Every other case uses the superclass equality.
		if(object != null && archiveFile != null && archiveFile.isLoaded())
		{
			if(object instanceof ArchiveFileItem)
			{
				return archiveFile.equals(((ArchiveFileItem)object).archiveFile);
			}
			else if(object instanceof ArchiveFile)
			{
				return ((ArchiveFile)object).equals(archiveFile);
			}
		}
		
		return super.equals(object);
	}
}
