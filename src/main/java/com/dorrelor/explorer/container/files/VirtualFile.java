/*
 * Wraps a path so that each file operation first tries plain java.io access through AccessFile
 * and, when that fails or reports nothing useful, falls back to a Storage Access Framework
 * DocumentFile obtained from DocFileFetcher.getSafe. DocumentFiles are cached in one static map
 * keyed by path and shared by every instance, and a static Context, stored by setup or by the
 * first stream open that receives one, lets the fallbacks run when callers pass none. Permission
 * checks consult the per-file Bundle from VolumeDataCollector between the plain check and the
 * DocumentFile check. Operations that change a file drop or refresh cache entries so later lookups
 * fetch a current document.
 */
package com.dorrelor.explorer.container.files;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.collector.VolumeDataCollector;
import com.dorrelor.explorer.tools.DocFileFetcher;
import com.dorrelor.explorer.tools.IntentTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

//Normal File & SAF File, falling back to a cached DocumentFile when plain file access fails

public class VirtualFile extends AccessFile
{
	/**
	 * Cache keyed by path string and shared across all instances, guarded by synchronizing on the
	 * map itself; a value may be null when a fetch found nothing.
	 */
	private static HashMap<String,DocumentFile> docMap;
	private static Context context;

	public static void setup(Context cxt)
	{
		setup(cxt,false);
	}

	/**
	 * A null context keeps the one already stored. With reset, DocFileFetcher.cleanQuickly runs
	 * and the cache is emptied, and any exception from either is swallowed.
	 */
	public static void setup(Context cxt,boolean reset)
	{
		if(cxt != null)context = cxt;
		
		if(docMap == null) docMap = new HashMap<String,DocumentFile>();
		if(reset) try{DocFileFetcher.cleanQuickly();synchronized(docMap){docMap.clear();}}catch(Exception e){}
	}
	
	public VirtualFile(File dir,String name)
	{
		super(dir,name);
	}
	
	public VirtualFile(String dir,String subFile)
	{
		super(dir,subFile);
	}
	
	public VirtualFile(String path)
	{
		super(path);
	}
	
	public VirtualFile(File path)
	{
		super(path);
	}
	
	public VirtualFile(URI path)
	{
		super(path);
	}
	
	private Context getContext(){return context;}
	
	/**
	 * Only this path's entry is dropped, so the next getDocumentFile fetches again while the
	 * parent's entry stays.
	 */
	public void removeDocumentFile()
	{
		try
		{
			if(docMap == null) docMap = new HashMap<String,DocumentFile>();
			synchronized(docMap)
			{
				String p = this.getPath();
				if(p != null) docMap.remove(p);
			}
		}catch(Exception e){}
	}
	
	public DocumentFile getDocumentFile(Context cxt,boolean create){return getDocumentFile(cxt,create,false);}
	/**
	 * Fetches through getSafe when the path is not cached, or when reset is set and a context is
	 * available, and otherwise returns the cached value. The fetched value is stored even when
	 * null, so a miss stays cached until a reset or removeDocumentFile. With no context and no
	 * cached entry the result is null, and any exception also gives null.
	 */
	public DocumentFile getDocumentFile(Context cxt,boolean create,boolean reset)
	{
		if(cxt == null) try{cxt = this.getContext();}catch(Exception e){}
		DocumentFile doc;
		try
		{
			if(docMap == null) docMap = new HashMap<String,DocumentFile>();
			synchronized(docMap)
			{
				String p = this.getPath();
				if((reset && cxt != null) || !docMap.containsKey(p))
				{
					if(cxt == null)return null;
					doc = DocFileFetcher.getSafe(cxt,this,create);
					docMap.put(p,doc);
				}
				else
				{
					doc = docMap.get(p);
				}
			}
		}catch(Exception e){doc = null;}
		return doc;
	}
	
	public DocumentFile getParentDocFile(Context cxt,boolean create){return getParentDocFile(cxt,create,false);}
	/**
	 * Same caching as getDocumentFile but keyed by the parent path, so /a/b/c.txt is stored under
	 * /a/b; a file without a parent gives null, and a null context is not replaced by the stored
	 * one.
	 */
	public DocumentFile getParentDocFile(Context cxt,boolean create,boolean reset)
	{
		DocumentFile doc;
		try
		{
			File parentFile = this.getParentFile();
			if(parentFile != null)
			{
				if(docMap == null) docMap = new HashMap<String,DocumentFile>();
				synchronized(docMap)
				{
					String p = parentFile.getPath();
					if((reset && cxt != null) || !docMap.containsKey(p))
					{
						if(cxt == null)return null;
						doc = DocFileFetcher.getSafe(cxt,parentFile,create);
						docMap.put(parentFile.getPath(),doc);
					}
					else
					{
						doc = docMap.get(p);
					}
				}
			}
			else doc = null;
		}catch(Exception e){doc = null;}
		return doc;
	}

	@Override
	public long lastModified()
	{
		try
		{
			long m = super.lastModified();
			// Zero is treated as unknown, which is what java.io.File reports for a missing or
			// unreadable file, so the DocumentFile time is tried next.
			if(m > 0L)return m;
		}catch(Exception e){}
		try
		{
			DocumentFile doc = this.getDocumentFile(this.getContext(),false);
			return doc != null ? doc.lastModified() : 0L;
		}catch(Exception e){}
		return 0L;
	}

	@Override
	public long length()
	{
		try
		{
			long l = super.length();
			// A zero length is trusted only when plain access can read the file, so an empty
			// readable file returns 0 without a SAF lookup.
			if(l > 0L || super.canRead())return l;
		}catch(Exception e){}
		try
		{
			DocumentFile doc = this.getDocumentFile(this.getContext(),false);
			return doc != null ? doc.length() : 0L;
		}catch(Exception e){}
		return 0L;
	}

	@Override
	public boolean exists()
	{
		try
		{
			if(super.exists())return true;
		}catch(Exception e){}
		try
		{
			DocumentFile doc = this.getDocumentFile(this.getContext(),false);
			return doc != null ? doc.exists() : false;
		}catch(Exception e){}
		return false;
	}

	@Override
	public boolean canRead()
	{
		try
		{
			if(super.canRead())return true;
		}catch(Exception e){}
		try
		{
			// The collector's answer is used only when its Bundle holds the key; otherwise the
			// check falls through to the DocumentFile.
			if(VolumeDataCollector.isInitialized())
			{
				VolumeDataCollector c = VolumeDataCollector.get();
				if(c != null)
				{
					Bundle data = c.getData(this);
					if(data.containsKey("canRead"))
					{
						return data.getBoolean("canRead",false);
					}
				}
			}
		}catch(Exception e){}
		try
		{
			// reset forces a fresh fetch so a permission from a stale cached document is not
			// reused.
			DocumentFile doc = this.getDocumentFile(this.getContext(),false,true);
			return doc != null ? doc.canRead() : false;
		}catch(Exception e){}
		return false;
	}

	@Override
	public boolean canWrite()
	{
		try
		{
			if(super.canWrite())return true;
		}catch(Exception e){}
		try
		{
			if(VolumeDataCollector.isInitialized())
			{
				VolumeDataCollector c = VolumeDataCollector.get();
				if(c != null)
				{
					Bundle data = c.getData(this);
					if(data.containsKey("canWrite"))
					{
						return data.getBoolean("canWrite",false);
					}
				}
			}
		}catch(Exception e){}
		try
		{
			DocumentFile doc = this.getDocumentFile(this.getContext(),false,true);
			return doc != null ? doc.canWrite() : false;
		}catch(Exception e){}
		return false;
	}

	@Override
	public boolean canExecute()
	{
		try
		{
			if(super.canExecute())return true;
		}catch(Exception e){}
		try
		{
			if(VolumeDataCollector.isInitialized())
			{
				VolumeDataCollector c = VolumeDataCollector.get();
				if(c != null)
				{
					Bundle data = c.getData(this);
					if(data.containsKey("canExecute"))
					{
						return data.getBoolean("canExecute",false);
					}
				}
			}
		}catch(Exception e){}
		// There is no DocumentFile step here, so without a plain or collector answer the result is
		// false.
		return false;
	}

	@Override
	public boolean mkdir()
	{
		try
		{
			if(super.mkdir())return true;
		}catch(Exception e){}
		File parent = this.getParentFile();
		// Single-level creation requires an existing parent; success is counted only when getSafe,
		// called with create set, returns a directory.
		if(parent != null && parent.exists())
		{
			try
			{
				DocumentFile doc = this.getDocumentFile(this.getContext(),true,true);
				return doc != null ? doc.isDirectory() : false;
			}catch(Exception e){}
		}
		return false;
	}

	@Override
	public boolean mkdirs()
	{
		try
		{
			if(super.mkdirs())return true;
		}catch(Exception e){}
		try
		{
			// Unlike mkdir there is no parent check, so creating missing intermediate folders
			// rests on getSafe.
			DocumentFile doc = this.getDocumentFile(this.getContext(),true,true);
			return doc != null ? doc.isDirectory() : false;
		}catch(Exception e){}
		return false;
	}

	@Override
	public boolean createNewFile() throws IOException
	{
		try
		{
			if(super.createNewFile())return true;
		}catch(Exception e){}
		try
		{
			// Opening and closing an output stream creates the file through SAF; the cache entry
			// is then dropped so exists() sees a fresh document.
			openOutputStream(this.getContext()).close();
			this.removeDocumentFile();
			return this.exists();
		}catch(Exception e){}
		return false;
	}

	@Override
	public boolean renameTo(File file)
	{
		try
		{
			if(super.renameTo(file))return true;
		}catch(Exception e){}
		if(file == null)return false;
		
		File parent1 = this.getParentFile();
		File parent2 = file.getParentFile();
		// A DocumentFile rename only changes the name inside the same folder, so /a/x.txt to
		// /a/y.txt proceeds while /a/x.txt to /b/x.txt returns false.
		if(parent1 != null && parent2 == null)return false;
		if(parent1 == null && parent2 != null)return false;
		if(parent1 != null && parent2 != null && !parent1.equals(parent2))return false;
		
		try
		{
			DocumentFile doc = this.getDocumentFile(this.getContext(),false);
			// Both source and target entries are cleared because after the rename each path refers
			// to a different document.
			removeDocumentFile();
			new VirtualFile(file).removeDocumentFile();
			if(doc != null)
			{
				String name = file.getName();
				boolean valid = doc.renameTo(name);
				// A false from renameTo still counts as success when the document already carries
				// the requested name.
				if(!valid && !name.equals(doc.getName()))return false;
				else return true;
			}
		}catch(Exception e){}
		
		return false;
	}

	@Override
	public boolean setLastModified(long time)
	{
		try
		{
			if(super.setLastModified(time))return true;
		}catch(Exception e){}
		return false;
	}

	@Override
	public boolean delete()
	{
		try
		{
			if(super.delete())return true;
		}catch(Exception e){}
		// A file that no longer exists counts as deleted.
		if(!this.exists())return true;
		try
		{
			DocumentFile doc = this.getDocumentFile(this.getContext(),false,true);
			this.removeDocumentFile();
			if(doc != null)
			{
				boolean valid = doc.delete();
				// Deletion counts as failed only when the document still exists afterwards.
				if(!valid && doc.exists())return false;
				else return true;
			}
		}catch(Exception e){}
		return false;
	}

	@Override
	public String[] list()
	{
		String[] s = null;
		try
		{
			s = super.list();
			// An empty plain listing is trusted only when isFileReadable holds; otherwise it may
			// hide denied access and the DocumentFile listing is tried.
			if(s != null && (s.length > 0 || this.isFileReadable()))return s;
		}catch(Exception e){}
		try
		{
			DocumentFile doc = this.getDocumentFile(this.getContext(),false);
			if(doc != null && doc.isDirectory())
			{
				DocumentFile[] files = doc.listFiles();
				int size = files.length;
				DocumentFile file;
				ArrayList<String> l = new ArrayList<String>();
				for(int i = 0;i < size;i++)
				{
					if((file = files[i]) != null)l.add(file.getName());
				}
				return l.toArray(new String[l.size()]);
			}
			else if(doc != null)return null;
		}catch(Exception e){}
		return s;
	}

	@Override
	public InputStream openInputStream(Context cxt)
	{
		try
		{
			InputStream s = super.openInputStream(cxt);
			if(s != null)return s;
		}catch(Exception e){}
		// The first context seen here is kept statically for later fallbacks that receive none.
		if(context == null && cxt != null) context = cxt;//Fallback
		if(cxt == null && context != null)cxt = context;
		if(cxt == null)return null;
		try
		{
			DocumentFile doc = this.getDocumentFile(cxt,false);
			if(doc != null)
				return cxt.getContentResolver().openInputStream(doc.getUri());
		}catch(Throwable t){}
		return null;
	}

	@Override
	public OutputStream openOutputStream(Context cxt)
	{
		try
		{
			OutputStream s = super.openOutputStream(cxt);
			if(s != null)return s;
		}catch(Exception e){}
		if(context == null && cxt != null) context = cxt;//Fallback
		if(cxt == null && context != null)cxt = context;
		if(cxt == null)return null;
		try
		{
			// Mode "wt" truncates existing content; reset forces a fresh fetch so a just-created
			// document is found.
			DocumentFile doc = this.getDocumentFile(cxt,false,true);
			if(doc != null)
				return cxt.getContentResolver().openOutputStream(doc.getUri(),"wt");
		}catch(Throwable t){}
		try
		{
			// When no document exists yet, it is created in the parent folder with the MIME type
			// from getMimeOf.
			DocumentFile doc = this.getParentDocFile(cxt,true,true);
			if(doc != null)
			{
				String name = this.getName();
				doc = doc.createFile(VirtualFile.getMimeOf(this), name);
				if(doc != null)
				{
					// The provider may store a different name than requested, so a rename back is
					// tried and its result ignored.
					if(!name.equals(doc.getName()))doc.renameTo(name);
					return cxt.getContentResolver().openOutputStream(doc.getUri(),"w");
				}
			}
		}catch(Throwable t){}
		return null;
	}
	
	@Override
	public Uri getUri()
	{
		Uri u = null;
		try
		{
			// The SAF content URI is preferred; super.getUri is used only when no document or URI
			// is found.
			DocumentFile doc = this.getDocumentFile(context,false);
			if(doc != null)
			{
				Uri su = doc.getUri();
				if(su != null) u = su;
			}
		}catch(Exception e){}
		return u != null ? u : super.getUri();
	}
	
	private static String getMimeOf(File f)
	{
		try
		{
			return IntentTools.getMimeTypeByFile(f);
		}catch(Exception e){}
		// Wildcard type used when IntentTools throws.
		return "*/*";
	}
	
}
