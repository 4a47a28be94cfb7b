package com.dorrelor.explorer.interfaces.fetcher;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copy of a {@link StreamFetcher}, which forwards every stream request to the original fetcher.
 */
class DelegatingStreamFetcher implements StreamFetcher
{
	final StreamFetcher delegate;

	DelegatingStreamFetcher(StreamFetcher delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public InputStream openInputStream()
	{
		return delegate.openInputStream();
	}

	@Override
	public OutputStream openOutputStream()
	{
		return delegate.openOutputStream();
	}

	@Override
	public StreamFetcher copy()
	{
		// Returning StreamFetcher keeps the copy usable as both input and output fetcher. It wraps
		// this wrapper, adding one forwarding level.
		return StreamFetcherDefaults.defaultCopyStream(this);
	}
}
