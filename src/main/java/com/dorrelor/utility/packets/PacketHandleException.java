package com.dorrelor.utility.packets;

import com.dorrelor.utility.flags.Result;

/**
 * Thrown when errors occurred in packet handling process.
 *
 * @see Result
 */
public class PacketHandleException extends Exception {


    /** Result code arrived */
    public final int resultCode;



    /** Create empty {@link PacketHandleException} without result code set. */
    public PacketHandleException() {
        // 0 stands for no result code. The result-code constructors also store 0 for any code that
        // Result does not report as failed.
        resultCode = 0;
    }

    //resultCode not set

    /**
     * Create {@link PacketHandleException} with message without result code set.
     *
     * @param message the detailed message
     */
    public PacketHandleException(String message) {
        super(message);
        resultCode = 0;
    }

    //resultCode not set

    /**
     * Create {@link PacketHandleException} with message and cause without result code set.
     *
     * @param message the detailed message
     * @param cause   the cause of exception
     *
     * @see #initCause(Throwable)
     */
    public PacketHandleException(String message, Throwable cause) {
        super(message, cause);
        resultCode = 0;
    }

    //resultCode not set

    /**
     * Create {@link PacketHandleException} with cause without result code set.
     *
     * @param cause the cause of exception
     *
     * @see #initCause(Throwable)
     */
    public PacketHandleException(Throwable cause) {
        super(cause);
        resultCode = 0;
    }


    /**
     * Create empty {@link PacketHandleException} with result code set.
     *
     * @param resultCode the result code
     */
    public PacketHandleException(int resultCode) {
        // The code is filtered through checkAndGet, so resultCode holds either a failed code or 0.
        this.resultCode = checkAndGet(resultCode);
    }

    /**
     * Create {@link PacketHandleException} with message and result code set.
     *
     * @param resultCode the result code
     * @param message the detailed message
     */
    public PacketHandleException(int resultCode, String message) {
        super(message);
        this.resultCode = checkAndGet(resultCode);
    }

    /**
     * Create {@link PacketHandleException} with message, cause and result code set.
     *
     * @param resultCode the result code
     * @param message the detailed message
     * @param cause the cause of exception
     *
     * @see #initCause(Throwable)
     */
    public PacketHandleException(int resultCode, String message, Throwable cause) {
        super(message, cause);
        this.resultCode = checkAndGet(resultCode);
    }

    /**
     * Create {@link PacketHandleException} with cause and result code set.
     *
     * @param resultCode the result code
     * @param cause the cause of exception
     *
     * @see #initCause(Throwable)
     */
    public PacketHandleException(int resultCode, Throwable cause) {
        super(cause);
        this.resultCode = checkAndGet(resultCode);
    }


    /** Keeps only failed result codes, anything else becomes {@code 0}. */
    private int checkAndGet(int resultCode) {
        // A code that Result.isFailed rejects is stored as 0. That makes it indistinguishable from
        // the constructors that take no code.
        return !Result.isFailed(resultCode) ? 0 : resultCode;
    }


    /** @return {@code true} if {@link #resultCode} is an error code and {@code false} else */
    public final boolean isError() {
        // A code kept because Result.isFailed accepted it gives true here only if Result.isError
        // also accepts it.
        return Result.isError(resultCode);
    }
}
