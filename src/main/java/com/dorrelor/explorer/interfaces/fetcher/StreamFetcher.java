/*
 * Fetches both stream directions; copy replaces both inherited defaults with a
 * DelegatingStreamFetcher.
 */
package com.dorrelor.explorer.interfaces.fetcher;

public interface StreamFetcher extends Fetcher, InputStreamFetcher, OutputStreamFetcher
{
	default StreamFetcher copy()
	{
		return StreamFetcherDefaults.defaultCopyStream(this);
	}
}
