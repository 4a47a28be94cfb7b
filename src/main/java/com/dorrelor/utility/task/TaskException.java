/*
 * An exception that carries a result code. Constructors without a code store 0. Constructors with
 * a code keep it only when Result.isFailed accepts it and otherwise store 0, so a success code can
 * never be stored.
 */
package com.dorrelor.utility.task;

import com.dorrelor.utility.flags.Result;

public class TaskException extends Exception{

    public final int resultCode;

    public TaskException(){
        this.resultCode = 0;
    }

    public TaskException(String message){
        super(message);
        this.resultCode = 0;
    }

    public TaskException(String message, Throwable cause){
        super(message, cause);
        this.resultCode = 0;
    }

    public TaskException(Throwable cause){
        super(cause);
        this.resultCode = 0;
    }

    public TaskException(int resultCode){
        this.resultCode = checkAndGet(resultCode);
    }

    public TaskException(int resultCode, String message){
        super(message);
        this.resultCode = checkAndGet(resultCode);
    }

    public TaskException(int resultCode, String message, Throwable cause){
        super(message, cause);
        this.resultCode = checkAndGet(resultCode);
    }

    public TaskException(int resultCode, Throwable cause){
        super(cause);
        this.resultCode = checkAndGet(resultCode);
    }

    /**
     * Example: a code for which Result.isFailed returns false is replaced by 0.
     */
    private int checkAndGet(int resultCode){
        if(!Result.isFailed(resultCode))
            resultCode = 0;

        return resultCode;
    }

    /**
     * Delegates to Result.isError, so a code of 0 counts as an error only if that method says so.
     */
    public final boolean isError(){
        return Result.isError(resultCode);
    }
}
