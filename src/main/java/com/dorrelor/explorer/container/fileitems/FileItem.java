/*
 * Adds explorer display and selection state to GlobalFile: icon ids and bitmaps, a detail icon, a
 * description, a MIME type, and loadable, colorable, selectable and checked flags. Loading,
 * drawable adapters, properties and click or open handling are handed to static ModificationLoader
 * methods. Each of those calls catches any exception and returns false, null or an empty list
 * instead. postLoad and getDrawableAdapter run only while isLoadable is true. An icon id of 0
 * means unset, and the icon getters then pick a mipmap from the directory and hidden state.
 */
package com.dorrelor.explorer.container.fileitems;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.TableRow;
import com.dorrelor.explorer.container.files.GlobalFile;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.explorer.modification.ModificationLoader;
import com.dorrelor.utility.files.AdvancedFile;

import java.io.File;
import java.util.ArrayList;

public class FileItem extends GlobalFile
{
	//loadable
	private boolean loadable;
	
	//image
	private int imageId;
	private Bitmap image;
	private int simpleImageId;
	
	//image detail
	private int imageDetailId;
	private Bitmap imageDetail;
	
	//other
	private boolean colorable;
	private String description;
	private String mimeType;
	private boolean selectable;
	
	//selection
	private boolean checked;
	
	/**
	 * The source must not be null, because its fields are read directly. Bitmaps are copied as
	 * mutable ARGB_8888 only when complete is true and are otherwise left null. checked is not
	 * copied, so the copy starts unchecked.
	 */
	public FileItem(FileItem file, boolean complete)
	{
		super(file);
		init();
		
		loadable = file.loadable;
		imageId = file.imageId;
		if(complete && file.hasImage())
		{
			image = file.getImage().copy(Bitmap.Config.ARGB_8888, true);
		}
		simpleImageId = file.simpleImageId;
		imageDetailId = file.imageDetailId;
		if(complete && file.hasImageDetail())
		{
			imageDetail = file.getImageDetail().copy(Bitmap.Config.ARGB_8888, true);
		}
		colorable = file.colorable;
		description = file.description;
		mimeType = file.mimeType;
		
		selectable = file.selectable;
	}
	
	public FileItem(File file)
	{
		super(file);
		init();
	}
	
	public FileItem(String path)
	{
		super(path);
		init();
	}
	
	public FileItem(String parent, String child)
	{
		super(parent, child);
		init();
	}
	
	public FileItem(File parent, String child)
	{
		super(parent, child);
		init();
	}
	
	/**
	 * colorable and checked are not reset here and keep the default false.
	 */
	private void init()
	{
		loadable = true;
		imageId = 0;
		image = null;
		simpleImageId = 0;
		imageDetailId = 0;
		imageDetail = null;
		description = null;
		mimeType = null;
		
		selectable = true;
	}
	
	public FileItem copy(boolean complete)
	{
		// Tries a constructor taking the runtime class and a boolean, so subclasses copy into
		// their own type before the plain FileItem fallback.
		AdvancedFile temp = createWith(new Class[]{getClass(), boolean.class}, new Object[]{this, complete});
		
		if(temp != null && temp instanceof FileItem)
		{
			return (FileItem)temp;
		}
		
		return new FileItem(this, complete);
	}
	
	public boolean load(Context context)
	{
		try
		{
			return ModificationLoader.load(context, this);
		}
		catch(Exception e)
		{
			
		}
		
		return false;
	}
	
	public boolean postLoad(Context context, Runnable updater)
	{
		try
		{
			if(isLoadable())
			{
				return ModificationLoader.postLoad(context, this, updater);
			}
		}
		catch(Exception e)
		{
			
		}
		
		return false;
	}
	
	public DrawableAdapter getDrawableAdapter(Context context)
	{
		try
		{
			if(isLoadable())
			{
				return ModificationLoader.getDrawableAdapter(context, this);
			}
		}
		catch(Exception e)
		{
			
		}
		
		return null;
	}
	
	public void cancelLoading(Context context)
	{
		try
		{
			ModificationLoader.cancelLoading(context, this);
		}
		catch(Exception e)
		{
		
		}
	}
	
	public ArrayList<TableRow> getProperties(Context context)
	{
		try
		{
			return ModificationLoader.getProperties(context, this);
		}
		catch(Exception e)
		{
		
		}
		
		return new ArrayList<>();
	}
	
	public boolean handleClick(Context context, Runnable additional)
	{
		try
		{
			return ModificationLoader.handleClick(context, this, additional);
		}
		catch(Exception e)
		{
		
		}
		
		return false;
	}
	
	public boolean handleFileOpening(Context context, Runnable missing, Runnable additional)
	{
		try
		{
			return ModificationLoader.handleFileOpening(context, this, missing, additional);
		}
		catch(Exception e)
		{
		
		}
		
		return false;
	}
	
	public boolean isChecked()
	{
		return checked;
	}
	
	public void setChecked(boolean checked)
	{
		// A non-selectable item is always stored as unchecked. Calling setSelectable(false) later
		// does not clear an existing check.
		if(isSelectable())
		{
			this.checked = checked;
		}
		else
		{
			this.checked = false;
		}
	}
	
	public boolean isLoadable()
	{
		return loadable;
	}
	
	public void setLoadable(boolean loadable)
	{
		this.loadable = loadable;
	}
	
	public boolean hasImageId()
	{
		return imageId != 0;
	}
	
	public int getImageId()
	{
		if(hasImageId())
		{
			return imageId;
		}
		
		// With no explicit id, a directory gets the folder or hidden-folder icon, a hidden
		// non-directory gets the hidden-file icon, and anything else gets the plain file icon.
		int id = R.mipmap.ic_file_dark;
		
		if(isDirectory() && !isHidden())
		{
			id = R.mipmap.ic_folder_dark;
		}
		else if(isDirectory() && isHidden())
		{
			id = R.mipmap.ic_folder_hidden_dark;
		}
		else if((isDirectory() || isHidden()) && !isDirectory() && isHidden())
		{
			id = R.mipmap.ic_file_hidden_dark;
		}
		
		return id;
	}
	
	public void setImageById(int imageId)
	{
		setImageById(imageId, true);
	}
	
	/**
	 * With simple true the same id also becomes the simple image id; the one-argument overload
	 * always does this.
	 */
	public void setImageById(int imageId, boolean simple)
	{
		this.imageId = imageId;
		
		if(simple)
		{
			setSimpleImageById(imageId);
		}
	}
	
	public void removeImageId()
	{
		// The simple image id is left as it is.
		imageId = 0;
	}
	
	public boolean hasImage()
	{
		return image != null;
	}
	
	public Bitmap getImage()
	{
		return image;
	}
	
	public void setImage(Bitmap image)
	{
		this.image = image;
	}
	
	public void removeImage()
	{
		image = null;
	}
	
	public boolean hasSimpleImageId()
	{
		return simpleImageId != 0;
	}
	
	public int getSimpleImageId()
	{
		if(hasSimpleImageId())
		{
			return simpleImageId;
		}
		
		int id = R.mipmap.ic_file_dark;
		
		if(isDirectory() && !isHidden())
		{
			id = R.mipmap.ic_folder_dark;
		}
		else if(isDirectory() && isHidden())
		{
			id = R.mipmap.ic_folder_hidden_dark;
		}
		else if((isDirectory() || isHidden()) && !isDirectory() && isHidden())
		{
			id = R.mipmap.ic_file_hidden_dark;
		}
		
		return id;
	}
	
	public void removeSimpleImageId()
	{
		simpleImageId = 0;
	}
	
	public void setSimpleImageById(int imageId)
	{
		this.simpleImageId = imageId;
	}
	
	public boolean hasImageDetailId()
	{
		return imageDetailId != 0;
	}
	
	public int getImageDetailId()
	{
		// Returns 0 when unset; unlike the other icon getters there is no fallback.
		return imageDetailId;
	}
	
	public void setImageDetailById(int imageId)
	{
		imageDetailId = imageId;
	}
	
	public void removeImageDetailId()
	{
		imageDetailId = 0;
	}
	
	public boolean hasImageDetail()
	{
		return imageDetail != null;
	}
	
	public Bitmap getImageDetail()
	{
		return imageDetail;
	}
	
	public void setImageDetail(Bitmap image)
	{
		imageDetail = image;
	}
	
	public void removeImageDetail()
	{
		imageDetail = null;
	}
	
	public boolean isColorable()
	{
		return colorable;
	}
	
	public void setColorable(boolean colorable)
	{
		this.colorable = colorable;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public boolean hasMimeType()
	{
		return mimeType != null;
	}
	
	public int getItemCount()
	{
		try
		{
			// Lists the children to count them: a null array or an exception gives 0.
			File[] files = listFiles();
			int count = files != null ? files.length : 0;
			
			return count < 0 ? 0 : count;
		}
		catch(Exception ignore)
		{
		
		}
		
		return 0;
	}
	
	public void setDescriptionToSize()
	{
		String size = getSize();
		
		// A null or empty size string leaves the current description in place.
		if(size != null && size.length() > 0)
		{
			description = size;
		}
	}
	
	public boolean isSelectable()
	{
		return selectable;
	}
	
	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}
	
	public boolean equals(Object object)
	{
		// A String compares equal when it matches getPath exactly. A mismatch still goes to the
		// superclass equality.
		if(object != null && object instanceof String)
		{
			String path = (String)object;
			
			try
			{
				if(getPath().equals(path))
				{
					return true;
				}
			}
			catch(Exception ignore)
			{
			
			}
		}
		
		return super.equals(object);
	}
	
	//can be overridden by subclasses
	public boolean isValid()
	{
		return true;
	}
}
