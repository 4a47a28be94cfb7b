/*
 * Error codes that each add one distinct bit to Result's ERROR bit; none sets the highest bit, so
 * Result.isFailed and Result.isError hold for every code.
 */
package com.dorrelor.utility.flags;

/**
 * Imports:<br>
 * <pre>{@code
 * import static com.dorrelor.utility.flags.{Result,ErrorResult}.*;
 * }</pre>
 *
 * @see Result
 */
public final class ErrorResult
{
	/**
	 * Throwing here blocks instances even when the constructor is reached by reflection.
	 */
	private ErrorResult()
	{
		throw new UnsupportedOperationException();
	}


	public static final int ERROR 					= Result.ERROR;
	/**
	 * Codes can be ORed: NO_OPEN_ENTRY|NOT_WRITABLE passes hasFailFlag for either code.
	 */
	public static final int NO_OPEN_ENTRY 			= 1<<20 | ERROR;
	public static final int NOT_WRITABLE 			= 1<<21 | ERROR;
	public static final int NOT_READABLE 			= 1<<22 | ERROR;
	public static final int ALREADY_EXISTS 			= 1<<18 | ERROR;
	public static final int DOES_NOT_EXIST 			= 1<<19 | ERROR;
	public static final int NOT_REMOVED				= 1<<23 | ERROR;
	public static final int NOT_CREATED 			= 1<<24 | ERROR;
	public static final int OUT_OF_SPACE_ERROR 		= 1<<26 | ERROR;
	public static final int ITERATOR_REMOVE_ERROR	= 1<<25 | ERROR;
	public static final int OUT_OF_MEMORY_ERROR		= 1<<27 | ERROR;

	public static final int WTF_ERROR = 1<<28 | ERROR;

	public static final int CLOSED = 1<<29 | ERROR;
}
