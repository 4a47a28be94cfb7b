package com.dorrelor.utility.flags;

/**
 * <pre>{@code
 * import static com.dorrelor.utility.flags.Result.*;
 * }</pre>
 *
 * @see ErrorResult
 */
public final class Result
{
	private Result()
	{
		throw new UnsupportedOperationException();
	}


	private static final int LEN = 1;

	/**
	 * Success means the sign bit alone; SUCCESS combined with any other bit, ERROR included,
	 * counts as failed.
	 */
	public static final int SUCCESS_MASK = Integer.MIN_VALUE;
	public static final int FAILED_MASK = Integer.MAX_VALUE;
	public static final int SUCCESS = SUCCESS_MASK;
	public static final int FAILED = 0;

	public static final int ERROR = 1<<30;


	/**
	 * @param value A valid flag or combination of multiple flags, not exceeding {@link Integer#SIZE} bits.
	 *
	 * @return {@code true} if the highest bit is {@code 0} or any other bit is set to {@code 1}; {@code false} otherwise.
	 */
	public static boolean isFailed(int value)
	{
		// Exact negation of isSuccess: FAILED (0) fails because its sign bit is clear, SUCCESS|1
		// fails because a low bit is set.
		return (value&SUCCESS_MASK)==0 || (value&FAILED_MASK)!=0;
	}

	/**
	 * @param value A valid flag or combination of multiple flags, not exceeding {@link Integer#SIZE} bits.
	 *
	 * @return {@code true} if at least the highest bit is set to {@code 1} and all others are {@code 0}; {@code false} otherwise.
	 */
	public static boolean isSuccess(int value)
	{
		return (value&SUCCESS_MASK)!=0 && (value&FAILED_MASK)==0;
	}

	/**
	 * @return {@code true} if the value has failed and all bits of {@code flag} are set; {@code false} otherwise.
	 *
	 * @see ErrorResult
	 */
	public static boolean hasFailFlag(int value, int flag)
	{
		// With flag 0 this reduces to isFailed, since value&0 is always 0.
		return isFailed(value) && (value&flag)==flag;
	}

	/**
	 * Imports:<br>
	 * <pre>{@code
	 * import static com.dorrelor.utility.flags.Result.*;
	 * }</pre>
	 *
	 * @param value A valid flag or combination of multiple flags, not exceeding {@link Integer#SIZE} bits.
	 *
	 * @return {@code true} if the value has failed and the {@link #ERROR} bit is set to {@code 1}; {@code false} otherwise.
	 */
	public static boolean isError(int value)
	{
		// FAILED itself is not an error: it fails but lacks the ERROR bit.
		return hasFailFlag(value, ERROR);
	}
}
