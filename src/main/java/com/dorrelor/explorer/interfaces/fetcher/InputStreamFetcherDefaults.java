package com.dorrelor.explorer.interfaces.fetcher;

public final class InputStreamFetcherDefaults
{
	/**
	 * Default implementation of {@link Fetcher#copy()} for {@link InputStreamFetcher}, which delegates the call to {@link InputStreamFetcher#copy()}
	 * @param _this {@link InputStreamFetcher}
	 * @return copy()
	 */
	public static Fetcher defaultCopy(InputStreamFetcher _this)
	{
		// Dispatches virtually to _this.copy. An InputStreamFetcher whose copy calls this method
		// would recurse endlessly.
		return _this.copy();
	}

	/**
	 * Default implementation of {@link InputStreamFetcher#copy()}, which returns a 'referencing'-{@link DelegatingInputStreamFetcher}
	 * @param _this {@link InputStreamFetcher}
	 * @return A 'referencing'-{@link DelegatingInputStreamFetcher} with the given {@link InputStreamFetcher} as delegate
	 */
	public static InputStreamFetcher defaultCopyInputStream(InputStreamFetcher _this)
	{
		// The copy keeps _this by reference, so any state _this holds is shared.
		return new DelegatingInputStreamFetcher(_this);
	}
}
