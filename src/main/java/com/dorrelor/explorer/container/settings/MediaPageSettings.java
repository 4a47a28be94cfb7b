/*
 * Settings for a media page in the explorer, made Parcelable so they can travel between Android
 * components. The constructor fixes the page flags, and setHeader can rename the page, deriving
 * its type from the header's letters and digits. Each entry is described by its file name.
 * writeToParcel and the private Parcel constructor must keep one order: header, image id, image
 * color, and applyTo copies these fields after the base class.
 */
package com.dorrelor.explorer.container.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.ExplorerSettings;

import java.io.File;

public class MediaPageSettings extends ExplorerSettings implements Parcelable
{
	
	private String header;
	/**
	 * Image id and color are returned for every entry, whatever file or index is asked about.
	 */
	private int imageId = R.mipmap.ic_media, imageColor = 0;
	
	public MediaPageSettings()
	{
		this.setType("media");
		this.setHasBackstack(true);
		this.setCanEnterFile(true);
		this.setDynamicTitle(false);
		this.setTitle("Media");
		this.setHasCertainPath(false);
		this.setHomeText("Media");
		this.setHasActionButton(false);
	}
	
	@Override
	public void applyTo(Object obj)
	{
		super.applyTo(obj);
		// Targets of another type receive only the base settings.
		if(!(obj instanceof MediaPageSettings)) return;
		MediaPageSettings ex = (MediaPageSettings) obj;
		ex.imageId = this.imageId;
		ex.imageColor = this.imageColor;
		ex.header = this.header;
	}
	
	@Override
	public Object newInstanceFallback()
	{
		return new MediaPageSettings();
	}
	
	@Override
	public String getDescription(Context con, File file, int index)
	{
		// A null file or an empty name gives null; new File("/") has an empty name, so the root
		// has no description.
		String name = file != null ? file.getName() : null;
		return name != null && name.length() > 0 ? name : null;
	}
	
	@Override
	public Drawable getImageDrawable(Context con, File file, int index)
	{
		return null;
	}
	
	@Override
	public Bitmap getImageBitmap(Context con, File file, int index)
	{
		return null;
	}
	
	@Override
	public int getImageId(Context con, File file, int index)
	{
		return imageId;
	}
	
	@Override
	public int getImageColor(Context con, File file, int index)
	{
		return imageColor;
	}
	
	private MediaPageSettings(Parcel in, ClassLoader fallback)
	{
		this();
		// A null parcel leaves the constructor defaults in place.
		if(in == null)return;
		
		try
		{
			this.header = in.readString();
			// setHeader is replayed so type, title and home text follow the restored header, not
			// just the field.
			if(this.header != null) this.setHeader(header);
		}catch(Exception e){}
		
		// Read order must match the write order in writeToParcel.
		this.imageId = in.readInt();
		this.imageColor = in.readInt();
	}
	
	public MediaPageSettings setHeader(Context cxt, int id)
	{
		try
		{
			// When the string cannot be resolved, such as with a null context, the header stays as
			// it was.
			this.setHeader(cxt.getString(id));
		}catch(Exception e){}
		return this;
	}
	
	public MediaPageSettings setHeader(String header)
	{
		this.header = header;
		// A null or empty header is stored but leaves type, title and home text unchanged.
		if(header != null)
		{
			try
			{
				if(header.length() > 0)
				{
					// Example: "My Videos!" gives type "MyVideos", while "!!!" strips to empty and
					// the type falls back to "media".
					String name = header.replaceAll("[^a-zA-Z0-9]", "");
					this.setType(name.length() > 0 ? name : "media");
					this.setTitle(header);
					this.setHomeText(header);
				}
			}catch(Exception e){}
		}
		return this;
	}
	
	public void setImageId(int id)
	{
		this.imageId = id;
	}
	
	public void setImageColor(int color)
	{
		this.imageColor = color;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		if(dest == null)return;
		
		dest.writeString(header);
		dest.writeInt(imageId);
		dest.writeInt(imageColor);
	}
	
	public static final Parcelable.Creator<MediaPageSettings> CREATOR= new Parcelable.ClassLoaderCreator<MediaPageSettings>()
	{
		@Override
		public MediaPageSettings createFromParcel(Parcel in, ClassLoader fallback)
		{
			return new MediaPageSettings(in, fallback);
		}
		
		@Override
		public MediaPageSettings createFromParcel(Parcel in)
		{
			// getClass is the anonymous creator's class here; its loader is passed on but the
			// constructor does not use it.
			Class cl = getClass();
			return createFromParcel(in, cl != null ? cl.getClassLoader() : null);
		}
		
		@Override
		public MediaPageSettings[] newArray(int size)
		{
			return new MediaPageSettings[size];
		}
	};
	
}
