package com.dorrelor.explorer.interfaces.fetcher;

import java.io.OutputStream;

/**
 * Copy of an {@link OutputStreamFetcher}, which forwards every stream request to the original fetcher.
 */
class DelegatingOutputStreamFetcher implements OutputStreamFetcher
{
	final OutputStreamFetcher delegate;

	DelegatingOutputStreamFetcher(OutputStreamFetcher delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public OutputStream openOutputStream()
	{
		return delegate.openOutputStream();
	}

	@Override
	public OutputStreamFetcher copy()
	{
		// Copying a copy wraps this wrapper, so each copy adds one forwarding level instead of
		// unwrapping to the original.
		return OutputStreamFetcherDefaults.defaultCopyOutputStream(this);
	}
}
