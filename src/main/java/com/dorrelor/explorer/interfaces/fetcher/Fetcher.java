/*
 * Base fetcher type; its default copy returns null unless overridden.
 */
package com.dorrelor.explorer.interfaces.fetcher;

public interface Fetcher
{
	default Fetcher copy()
	{
		return null;
	}
}
