/*
 * Reads total and available byte counts for the file system holding a path through StatFs, caches
 * them in fields, and derives used size, a used percentage and formatted strings from those cached
 * values. The getters never query the file system themselves, so callers must call fetch again to
 * see current numbers.
 */
package com.dorrelor.explorer.tools;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class StorageStats
{

	private File path;

	private long totalSize;
	private long availableSize;

	private StatFs stat;

	public StorageStats(String path)
	{
		this(new File(path));
	}

	public StorageStats(File path)
	{
		super();

		if(path == null)
			throw new NullPointerException();

		this.path = path;

		// Fills the size fields at construction; if the path does not exist they stay 0.
		fetch();
	}

	public void fetch(File path)
	{
		if(path == null || !path.exists())
			return;

		this.path = path;

		fetch();
	}

	public void fetch()
	{
		if(path == null || !path.exists())
			return;

		// Any StatFs failure is swallowed and leaves the previous values in place.
		try
		{
			stat = new StatFs(path.getAbsolutePath());

			// API 18 added the byte-returning methods; older releases multiply block size by block
			// counts, casting to long first so the product cannot overflow int.
			if (Build.VERSION.SDK_INT >= 18)
			{
				totalSize = stat.getTotalBytes();
				availableSize = stat.getAvailableBytes();
			}
			else
			{
				totalSize = (long) stat.getBlockSize() * stat.getBlockCount();
				availableSize = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			}
		}
		catch(Exception ex) { }
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public long getAvailableSize()
	{
		return availableSize;
	}

	public long getUsedSize()
	{
		return getTotalSize() - getAvailableSize();
	}

	public float getSizeAsFraction()
	{
		// A zero total, as after a failed fetch, returns 0 instead of dividing by zero; otherwise
		// the result is a percentage, e.g. 30 used of 120 total gives 25.
		if(getTotalSize() == 0)
			return 0;
		return ((float)getUsedSize() / (float)getTotalSize()) * 100;
	}

	public String getTotalToDisplaySize()
	{
		// Returns null if formatting throws.
		try
		{
			return ByteFormatter.get(ByteFormatter.byteDividers, ByteFormatter.byteUnits).format(getTotalSize());
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public String getAvailableToDisplaySize()
	{
		try
		{
			return ByteFormatter.get(ByteFormatter.byteDividers, ByteFormatter.byteUnits).format(getAvailableSize());
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public String getUsedToDisplaySize()
	{
		try
		{
			return ByteFormatter.get(ByteFormatter.byteDividers, ByteFormatter.byteUnits).format(getUsedSize());
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public String asString()
	{
		return asString(" / ");
	}

	public String asString(String divider)
	{
		return getUsedToDisplaySize() + divider + getTotalToDisplaySize();
	}

}
