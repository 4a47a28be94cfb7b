/*
 * Opens output streams; by default copy wraps this fetcher in a forwarding
 * DelegatingOutputStreamFetcher.
 */
package com.dorrelor.explorer.interfaces.fetcher;

import java.io.OutputStream;

public interface OutputStreamFetcher extends Fetcher
{
	OutputStream openOutputStream();

	default OutputStreamFetcher copy()
	{
		return OutputStreamFetcherDefaults.defaultCopyOutputStream(this);
	}
}
