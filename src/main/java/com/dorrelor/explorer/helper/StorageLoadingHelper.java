/*
 * Turns a File into a label or icon resource for the storage volume that holds it. The get methods
 * initialise StorageHolder when a context is given, fill a fresh TextHolder or ImageHolder through
 * the matching fetch method, then resolve it, turning any exception into null text, a null
 * drawable or the default image. The fetch methods clear their holder first, look up the volume
 * through StorageHolder.get() using the caller's check level, and map the volume's type to a
 * resource.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.holder.StorageHolder;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;

import java.io.File;

public class StorageLoadingHelper
{
	public static String getStorageName(Context context, File file, int storageCheckLevel)
	{
		// Delegates with showVolumeName false, so no volume name suffix is added.
		return getStorageName(context, file, false, storageCheckLevel);
	}
	public static String getStorageName(Context context, File file, boolean showVolumeName, int storageCheckLevel)
	{
		String text = null;

		try
		{
			// A null context skips initialisation and relies on a StorageHolder set up earlier; if
			// there is none, the fetch leaves the holder empty.
			if(context != null)
				StorageHolder.init(context);

			TextHolder textHolder = TextHolder.create();

			fetchStorageName(textHolder, file, showVolumeName, storageCheckLevel);

			text = textHolder.getTextAsString(context);
		}
		catch(Exception ignored) { }

		return text;
	}
	public static void fetchStorageName(TextHolder textHolder, File file, int storageCheckLevel)
	{
		fetchStorageName(textHolder, file, false, storageCheckLevel);
	}
	public static void fetchStorageName(TextHolder textHolder, File file, boolean showVolumeName, int storageCheckLevel)
	{
		// Thrown outside the try, so a null holder reaches the caller instead of being swallowed.
		if(textHolder == null)
			throw new NullPointerException("No text output attached");

		// Cleared before the null-file check so a reused holder never keeps a previous file's
		// label.
		textHolder.clear();

		if(file == null)
			return;

		try
		{
			StorageHolder holder = StorageHolder.get();

			if(holder == null)
				return;

			StorageHolder.Volume volume = holder.getVolumeByFile(file, storageCheckLevel);
			// A file on no known volume is treated as type 0.
			int type = volume != null ? volume.getType() : 0;
			// True only when a volume was found and the holder reports more than one volume of
			// that type at this check level.
			boolean multi = volume != null && holder.multipleVolumesOfType(type, storageCheckLevel);

			// Volume type codes: 0 undefined, 1 root, 501 private, 1001 internal, 1002 sd card, 1003 removable
			switch(type)
			{
				case StorageHolder.Volume.INTERNAL_STORAGE:
					textHolder.textRes = R.string.storage_internal;
					break;

				case StorageHolder.Volume.REMOVABLE_STORAGE:
					textHolder.textRes = R.string.storage_removable;
					break;

				case StorageHolder.Volume.EXTERNAL_STORAGE:
					textHolder.textRes = R.string.storage_sd;
					break;

				case StorageHolder.Volume.ROOT_STORAGE:
					textHolder.textRes = R.string.storage_root;
					break;

				case StorageHolder.Volume.PRIVATE_STORAGE:
					textHolder.textRes = R.string.storage_private;
					break;

				case StorageHolder.Volume.UNDEFINED_STORAGE:
					textHolder.textRes = R.string.storage_undefined;
					break;

				// Any other type leaves the holder without a text resource.
				default:
					break;
			}

			// The name is appended only when it tells volumes of the same type apart: with two
			// removable volumes, one named "Backup", the suffix becomes " (Backup)".
			if(showVolumeName && textHolder.hasText() && multi && volume != null)
			{
				String label = volume.getName();

				if(label != null && label.length() > 0)
					textHolder.getSuffix().text = " (" + label + ")";
			}
		}
		catch(Exception e)
		{
			// Any failure empties the holder so callers never see a half-built result; other
			// Throwables are also printed below.
			textHolder.clear();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			textHolder.clear();
		}
	}

	public static int getStorageImage(Context context, File file, int storageCheckLevel)
	{
		// Kept whenever the fetch leaves iconRes null, as after an unknown type, a missing
		// StorageHolder or an exception.
		int image = R.mipmap.ic_storage_cutout;

		try
		{
			if(context != null)
				StorageHolder.init(context);

			ImageHolder imageHolder = ImageHolder.create();

			fetchStorageImage(imageHolder, file, storageCheckLevel);

			if(imageHolder.iconRes != null)
				image = imageHolder.iconRes;
		}
		catch(Exception ignored) { }

		return image;
	}
	public static Drawable getStorageIcon(Context context, File file, int storageCheckLevel)
	{
		Drawable drawable = null;

		try
		{
			if(context != null)
				StorageHolder.init(context);

			ImageHolder imageHolder = ImageHolder.create();

			fetchStorageImage(imageHolder, file, storageCheckLevel);

			drawable = imageHolder.getIcon(context);
		}
		catch(Exception e) { }

		return drawable;
	}
	public static void fetchStorageImage(ImageHolder imageHolder, File file, int storageCheckLevel)
	{
		if(imageHolder == null)
			throw new NullPointerException("No image output attached");

		imageHolder.clear();

		if(file == null)
			return;

		try
		{
			StorageHolder holder = StorageHolder.get();

			if(holder == null)
				return;

			StorageHolder.Volume volume = holder.getVolumeByFile(file, storageCheckLevel);
			// Same lookup as for names; a missing volume gives type 0, and images never get a name
			// suffix.
			int type = volume != null ? volume.getType() : 0;

			switch(type)
			{
				case StorageHolder.Volume.INTERNAL_STORAGE:
					imageHolder.iconRes = R.mipmap.ic_storage_cutout;
					break;

				case StorageHolder.Volume.REMOVABLE_STORAGE:
					imageHolder.iconRes = R.mipmap.ic_storage_usb_cutout;
					break;

				case StorageHolder.Volume.EXTERNAL_STORAGE:
					imageHolder.iconRes = R.mipmap.ic_storage_sd_cutout;
					break;

				case StorageHolder.Volume.ROOT_STORAGE:
					imageHolder.iconRes = R.mipmap.ic_storage_root_cutout;
					break;

				case StorageHolder.Volume.PRIVATE_STORAGE:
					imageHolder.iconRes = R.mipmap.ic_lock;
					break;

				case StorageHolder.Volume.UNDEFINED_STORAGE:
					imageHolder.iconRes = R.mipmap.ic_storage_cutout;
					break;

				default:
					break;
			}
		}
		catch(Exception e)
		{
			imageHolder.clear();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			imageHolder.clear();
		}
	}
}
