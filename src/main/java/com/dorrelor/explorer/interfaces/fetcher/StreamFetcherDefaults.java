package com.dorrelor.explorer.interfaces.fetcher;

public final class StreamFetcherDefaults
{
	/**
	 * Default implementation of {@link Fetcher#copy()} for {@link StreamFetcher}, which delegates the call to {@link StreamFetcher#copy()}
	 * @param _this {@link StreamFetcher}
	 * @return copy()
	 */
	public static Fetcher defaultCopy(StreamFetcher _this)
	{
		// All the copy variants here route through _this.copy. A StreamFetcher then copies to the
		// same kind of object whichever interface it is copied through.
		return _this.copy();
	}

	/**
	 * Default implementation of {@link InputStreamFetcher#copy()} for {@link StreamFetcher}, which delegates the call to {@link StreamFetcher#copy()}
	 * @param _this {@link StreamFetcher}
	 * @return copy()
	 */
	public static InputStreamFetcher defaultCopyInputStream(StreamFetcher _this)
	{
		// Same object as copy(), viewed as an input fetcher.
		return _this.copy();
	}

	/**
	 * Default implementation of {@link OutputStreamFetcher#copy()} for {@link StreamFetcher}, which delegates the call to {@link StreamFetcher#copy()}
	 * @param _this {@link StreamFetcher}
	 * @return copy()
	 */
	public static OutputStreamFetcher defaultCopyOutputStream(StreamFetcher _this)
	{
		// Same object as copy(), viewed as an output fetcher.
		return _this.copy();
	}

	/**
	 * Default implementation of {@link StreamFetcher#copy()}, which returns a 'referencing'-{@link DelegatingStreamFetcher}
	 * @param _this {@link StreamFetcher}
	 * @return A 'referencing'-{@link DelegatingStreamFetcher} with the given {@link StreamFetcher} as delegate
	 */
	public static StreamFetcher defaultCopyStream(StreamFetcher _this)
	{
		// The copy keeps _this by reference, so both directions forward to it.
		return new DelegatingStreamFetcher(_this);
	}
}
