package com.dorrelor.explorer.interfaces.fetcher;

import java.io.InputStream;

/**
 * Copy of an {@link InputStreamFetcher}, which forwards every stream request to the original fetcher.
 */
class DelegatingInputStreamFetcher implements InputStreamFetcher
{
	final InputStreamFetcher delegate;

	DelegatingInputStreamFetcher(InputStreamFetcher delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public InputStream openInputStream()
	{
		return delegate.openInputStream();
	}

	@Override
	public InputStreamFetcher copy()
	{
		// Copying a copy wraps this wrapper, so each copy adds one forwarding level instead of
		// unwrapping to the original.
		return InputStreamFetcherDefaults.defaultCopyInputStream(this);
	}
}
