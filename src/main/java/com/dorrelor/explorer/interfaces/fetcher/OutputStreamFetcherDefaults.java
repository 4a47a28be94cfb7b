package com.dorrelor.explorer.interfaces.fetcher;

public final class OutputStreamFetcherDefaults
{
	/**
	 * Default implementation of {@link Fetcher#copy()} for {@link OutputStreamFetcher}, which delegates the call to {@link OutputStreamFetcher#copy()}
	 * @param _this {@link OutputStreamFetcher}
	 * @return copy()
	 */
	public static Fetcher defaultCopy(OutputStreamFetcher _this)
	{
		// Dispatches virtually to _this.copy. An OutputStreamFetcher whose copy calls this method
		// would recurse endlessly.
		return _this.copy();
	}

	/**
	 * Default implementation of {@link OutputStreamFetcher#copy()}, which returns a 'referencing'-{@link DelegatingOutputStreamFetcher}
	 * @param _this {@link OutputStreamFetcher}
	 * @return A 'referencing'-{@link DelegatingOutputStreamFetcher} with the given {@link OutputStreamFetcher} as delegate
	 */
	public static OutputStreamFetcher defaultCopyOutputStream(OutputStreamFetcher _this)
	{
		// The copy keeps _this by reference, so any state _this holds is shared.
		return new DelegatingOutputStreamFetcher(_this);
	}
}
