/*
 * Opens input streams; by default copy wraps this fetcher in a forwarding
 * DelegatingInputStreamFetcher.
 */
package com.dorrelor.explorer.interfaces.fetcher;

import java.io.InputStream;

public interface InputStreamFetcher extends Fetcher
{
	InputStream openInputStream();

	default InputStreamFetcher copy()
	{
		return InputStreamFetcherDefaults.defaultCopyInputStream(this);
	}
}
