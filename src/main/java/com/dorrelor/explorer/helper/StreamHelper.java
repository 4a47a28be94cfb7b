/*
 * Opens read and write streams for a File and returns null instead of throwing. A FilePointer
 * opens its own streams. Any other file is first tried with plain java.io streams; if that fails
 * and a context is available, it is opened through a DocumentFile from DocFileFetcher and the
 * ContentResolver. getStreamFetcher wraps both openers in a StreamFetcher that captures the
 * context and file and opens a new stream on each call. Callers own and must close the streams
 * they get.
 */
package com.dorrelor.explorer.helper;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.interfaces.fetcher.StreamFetcher;
import com.dorrelor.explorer.tools.DocFileFetcher;
import com.dorrelor.explorer.tools.IntentTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper
{
	@Nullable
	public static InputStream openInputStream(Context context, @Nullable File file)
	{
		if(file == null)
			return null;

		boolean isFP = file instanceof FilePointer;
		InputStream is = null;

		if(isFP)
		{
			try
			{
				is = ((FilePointer) file).openInputStream(context);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				is = new FileInputStream(file);
			}
			catch(Exception ignored) { }
		}

		// The document fallback applies only to plain files; a FilePointer that fails to open
		// yields null.
		if(is == null && context != null && !isFP)
		{
			try
			{
				DocumentFile df = DocFileFetcher.getSafe(context, file, false);

				if(df != null)
				{
					ContentResolver cr = context.getContentResolver();

					is = cr.openInputStream(df.getUri());
				}
			}
			catch(Exception ignored) { }
		}

		return is;
	}
	public static StreamFetcher getStreamFetcher(Context context, File file)
	{
		return new StreamFetcher()
		{
			@Override
			public @Nullable
			InputStream openInputStream()
			{
				if(file == null)
					return null;
				else
				{
					try
					{
						return StreamHelper.openInputStream(context, file);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						return null;
					}
				}
			}

			@Override
			public @Nullable
			OutputStream openOutputStream()
			{
				if(file == null)
					return null;
				else
				{
					try
					{
						return StreamHelper.openOutputStream(context, file);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						return null;
					}
				}
			}
		};
	}
	@Nullable
	public static OutputStream openOutputStream(Context context, @Nullable File file)
	{
		if(file == null)
			return null;

		boolean isFP = file instanceof FilePointer;
		OutputStream os = null;

		if(isFP)
		{
			try
			{
				os = ((FilePointer) file).openOutputStream(context);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				os = new FileOutputStream(file);
			}
			catch(Exception ignored) { }
		}

		if(os == null && context != null && !isFP)
		{
			try
			{
				// An existing file is opened through its own document in "wt" mode.
				if(file.exists())
				{
					DocumentFile df = DocFileFetcher.getSafe(context, file, false);

					if(df != null)
					{
						ContentResolver cr = context.getContentResolver();

						// "wt" truncates, so shorter new content leaves no trailing old bytes.
						os = cr.openOutputStream(df.getUri(), "wt");
					}
				}
				else
				{
					// A missing file has no document yet, so its parent directory's document is
					// fetched and the file is created inside it.
					DocumentFile df = DocFileFetcher.getSafe(context, file.getParentFile(), true);

					if(df != null)
					{
						String name = file.getName();
						df = df.createFile(getMimeOf(file), name);

						if(df != null)
						{
							// Document providers may alter the requested name, for example by
							// adding an extension for the MIME type; renaming restores the exact
							// File name.
							if(!name.equals(df.getName()))
								df.renameTo(name);

							ContentResolver cr = context.getContentResolver();

							os = cr.openOutputStream(df.getUri(), "w");
						}
					}
				}
			}
			catch(Exception ignored) { }
		}

		return os;
	}
	private static String getMimeOf(File file)
	{
		try
		{
			return IntentTools.getMimeTypeByFile(file);
		}
		catch(Exception ignored) { }

		// Falls back to the wildcard MIME type when the lookup throws.
		return "*/*";
	}
}
