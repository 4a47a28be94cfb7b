/*
 * Turns each Uri from the wrapped iterator into a packet: createHeader gathers a FileHeader, and
 * openPacket attaches a content stream for data entries. Each header attribute comes from an
 * overridable protected hook, and each hook call is guarded so that a failure yields null or a
 * default instead of aborting the whole header. The Context from the constructor or setContext is
 * shared by the document lookup, the display-name query and stream opening. Without a Context no
 * stream opens and the name query falls back to null.
 */
package com.dorrelor.explorer.iterator;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.tools.DocumentFetcher;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.SimplePacketIterator;
import com.dorrelor.utility.packets.file.FileHeader;

import java.io.InputStream;
import java.util.Iterator;

public class UriPacketIterator extends SimplePacketIterator<Uri, FileHeader>
{
	/**
	 * Last-resort name, used when neither the document nor the display-name query gives a
	 * non-empty name.
	 */
	private static final String DEFAULT_NAME = "unknown";

	private Context mContext;

	public UriPacketIterator(Context context)
	{
		mContext = context;
	}

	public UriPacketIterator(Context context, Iterator<Uri> iterator)
	{
		super(iterator);
		mContext = context;
	}

	public UriPacketIterator(Context context, Iterator<Uri> iterator, Long length)
	{
		super(iterator, length);
		mContext = context;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	@Nullable
	private DocumentFile getDocumentFileFromUri(final Uri uri)
	{
		try
		{
			return DocumentFetcher.fetchDocument(mContext, uri);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public FileHeader createHeader(Uri object)
	{
		if(object == null)
			return null;

		DocumentFile file;
		try
		{
			file = getDocumentFileFromUri(object);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			file = null;
		}

		FileHeader.Type type;
		try
		{
			type = type(object, file);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			type = null;
		}

		// A null or failing type hook falls back to UNDEFINED, which openPacket treats as having
		// no stream.
		if(type == null)
			type = FileHeader.Type.UNDEFINED;

		String path;
		try
		{
			path = path(object, file);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			path = null;
		}

		// The document-based name is tried only when a DocumentFile was found. A null or empty
		// result falls through to the content-resolver query, then to DEFAULT_NAME.
		String name = null;
		try
		{
			if(file != null)
				name = name(object, file);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		if(name == null)
		{
			try
			{
				name = name(object);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}

		if(name == null)
			name = DEFAULT_NAME;

		Long length;
		try
		{
			length = length(object, file);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			length = null;
		}

		Long lastModified;
		try
		{
			lastModified = lastModified(object, file);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			lastModified = null;
		}

		return new FileHeader(path, name, type, length, lastModified);
	}

	@Override
	public Packet<FileHeader> openPacket(Uri object, FileHeader header)
	{
		if(object == null)
			return null;

		InputStream stream = null;

		// Only DATA entries get a stream; any other type produces a packet whose stream is null.
		if(header.type == FileHeader.Type.DATA)
		{
			try { stream = openInputStream(object); }
			catch(Throwable e) { e.printStackTrace(); }
		}

		// Closability is only asked when a stream was opened, so a packet without a stream is
		// always marked non-closable.
		boolean streamClosable = false;
		if(stream != null)
		{
			try {  streamClosable = isStreamClosable(object); }
			catch(Throwable e) { e.printStackTrace(); }
		}

		return new Packet<>(header, stream, streamClosable);
	}

	@Nullable
	protected InputStream openInputStream(Uri u) throws Throwable
	{
		// Without a Context nothing is opened and the packet carries a null stream.
		return mContext != null ? mContext.getContentResolver().openInputStream(u) : null;
	}

	/**
	 * Check if the {@link InputStream} which will be opened, should be closed by the recipient or not
	 * @param u Uri which is about to be opened in the future
	 * @return If the stream should automatically be closed by the recipient
	 */
	protected boolean isStreamClosable(Uri u)
	{
		return true;
	}

	/**
	 * Get the type from an entry
	 * @param u Uri (Entry)
	 * @param d Document-file reference from the given uri (Can be null)
	 * @return Type (DATA if not specified)
	 */
	@NonNull
	protected FileHeader.Type type(Uri u, DocumentFile d)
	{
		// Default marks every Uri as data; subclasses override this to report other types.
		return FileHeader.Type.DATA;
	}

	@Nullable
	protected String path(Uri u, DocumentFile d) throws Throwable
	{
		return null;
	}

	@Nullable
	protected String name(Uri u, DocumentFile d) throws Throwable
	{
		final String name = d.getName();
		// Empty names count as missing, so the caller falls back to the display-name query.
		return name != null && name.length() > 0 ? name : null;
	}

	@Nullable
	protected String name(Uri u) throws Throwable
	{
		try
		{
			final Cursor c = mContext.getContentResolver().query(u, null, null, null, null);
			if(c != null)
			{
				final int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				// Only the first row is read. On an empty cursor or a missing DISPLAY_NAME column,
				// getString throws; the finally closes the cursor and the outer catch turns the
				// failure into null.
				c.moveToFirst();

				final String name;
				try
				{
					name = c.getString(nameIndex);
				}
				finally
				{
					c.close();
				}

				if(name != null && name.length() > 0)
					return name;
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	protected Long length(Uri u, DocumentFile d) throws Throwable
	{
		if(d != null)
		{
			try
			{
				// Negative sizes are clamped to 0, so any returned length is non-negative.
				return Math.max(d.length(), 0);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	@Nullable
	protected Long lastModified(Uri u, DocumentFile d) throws Throwable
	{
		if(d != null)
		{
			try
			{
				// Negative timestamps are clamped to 0; a null document gives null.
				return Math.max(d.lastModified(), 0);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
}
