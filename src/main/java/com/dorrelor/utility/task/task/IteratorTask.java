package com.dorrelor.utility.task.task;

import android.util.Log;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.task.Task;
import com.dorrelor.utility.task.TaskException;

import java.util.Iterator;

/**
 Iterator task - A task which iterates values from an Iterator
 */
public abstract class IteratorTask<V> extends Task<Iterator<? extends V>, V> {

  //FINAL VARIABLES
  /**
   The log tag for this class
   */
  private static final String TAG = "IteratorTask";


  //Values
  /**
   The iterated value - This should be retrieved via getValue
   */
  protected V mValue;

  /**
   Remove the value from the iterator.
   This value is reset before each value is handled.
   */
  protected Boolean mRemove;

  /**
   Remove the value from the iterator when it has been handled successfully.
   This value is reset before each value is handled.
   */
  protected Boolean mRemoveOnSuccess;

  /**
   Whether a failed removal marks the value as failed. Null or true marks it as failed, false keeps the result.
   This value is reset before each value is handled.
   */
  protected Boolean mApplyRemoveResult;


  //Constructor
  /**
   @see Task#Task(Object, Long)

   @param iterator   The iterator to iterate
   @param expectedCount The expected value count
   */
  public IteratorTask(Iterator<? extends V> iterator, Long expectedCount){
    super(iterator, expectedCount);
  }

  /**
   @see Task#Task()
   */
  public IteratorTask(){
    super();
  }


  //Runnable
  @Override
  protected boolean handleTask(Iterator<? extends V> iterator) throws Throwable{
    // Stays true unless a failed value is reported through publishFailedValue as failing the task.
    // Published successes never change it.
    boolean result = true;

    try{
      int retCode;
      boolean success;
      boolean closed;
      Throwable error;
      V value;

      // A close request stops the loop before the next value is taken. A value already taken still
      // goes through the closed branch below.
      while(!isClosed() && iterator.hasNext()){
        value = iterator.next();

        if(value == null){
          //Count the value even though it can not be handled
          if(value != null){
            try{
              postHandle(value);
            }catch(Throwable t){
              Log.wtf(TAG, "An error occurred while post processing a value", t);
            }
          }
          incCount();
          updateState();
          continue;
        }

        // These are reset for each value so that a code, error or closed flag from the previous
        // value never carries over to this one.
        retCode = 0;
        success = false;
        closed = false;
        error = null;

        //Handle the value
        try{
          //Set the value
          mValue = value;
          // The flags are cleared before each handle call, so a subclass must set them again for
          // every value it wants removed.
          mRemove = null;
          mRemoveOnSuccess = null;
          mApplyRemoveResult = null;

          try{
            // Closing is checked again just before handle, because it may happen between hasNext
            // and this point.
            closed = isClosed();
            if(!closed){
              try{
                //Try to process the value
                retCode = handle(value);
              }catch(Throwable t){
                //Remove the value from the iterator if requested, then pass the throwable on
                if(((mRemove != null) && mRemove) || (Result.isSuccess(0) && (mRemoveOnSuccess != null) && mRemoveOnSuccess)){
                  try{
                    iterator.remove();
                  }catch(Exception e){
                    Log.e(TAG, "An error occurred during removal", e);
                  }catch(Throwable tt){
                    Log.wtf(TAG, "An error occurred during removal", tt);
                    try{
                      System.gc();
                    }catch(Throwable ignored){ }
                  }
                }
                // The rethrown handle error is caught by the catches below and becomes a failed
                // value, after any requested removal.
                throw t;
              }

              //Remove the value from the iterator if requested
              success = Result.isSuccess(retCode);
              // mRemove removes the value whatever the result. mRemoveOnSuccess removes it only
              // when the code counts as success.
              if(((mRemove != null) && mRemove) || (success && (mRemoveOnSuccess != null) && mRemoveOnSuccess)){
                try{
                  iterator.remove();
                }catch(Exception e){
                  Log.e(TAG, "An error occurred during removal", e);
                  error = e;
                }catch(Throwable t){
                  Log.wtf(TAG, "An error occurred during removal", t);
                  error = t;
                  try{
                    System.gc();
                  }catch(Throwable tt){ }
                }

                //Mark the value as failed when it could not be removed, unless disabled
                if((error != null) && ((mApplyRemoveResult == null) || mApplyRemoveResult)){
                  // A success code is replaced by ITERATOR_REMOVE_ERROR outright. A failing code such as
                  // ERROR is OR'd with ITERATOR_REMOVE_ERROR, so its own bits are kept.
                  if(success){
                    retCode = ErrorResult.ITERATOR_REMOVE_ERROR;
                  }else{
                    retCode |= ErrorResult.ITERATOR_REMOVE_ERROR;
                  }
                  success = false;
                }
              }
            }
          }catch(TaskException e){
            Log.e(TAG, "Value failed", e);
            success = false;
            // A TaskException carries its own result code, which is published unchanged.
            retCode = e.resultCode;
            error = e;
          }catch(Exception e){
            //Catch all so that the handling of all values continues
            Log.e(TAG, "Value failed", e);
            success = false;
            error = e;
            retCode = ErrorResult.ERROR;
          }catch(OutOfMemoryError e){
            Log.e(TAG, "Value failed due to no more memory", e);
            try{
              // The collector is asked to run so that later values have a chance of getting
              // memory.
              System.gc();
            }catch(Throwable t){ }
            success = false;
            error = e;
            retCode = ErrorResult.OUT_OF_MEMORY_ERROR;
          }catch(Throwable t){
            //Java error or fatal java error, try to handle anyway
            Log.wtf(TAG, "Value failed", t);
            try{
              System.gc();
            }catch(Throwable tt){ }
            success = false;
            error = t;
            retCode = ErrorResult.WTF_ERROR;
          }
        }catch(Throwable t){
          //Count the value and pass the throwable on
          if(value != null){
            // Anything escaping the handling is still post-handled and counted before it is
            // rethrown, so the count stays in step with the values taken.
            try{
              postHandle(value);
            }catch(Throwable tt){
              Log.wtf(TAG, "An error occurred while post processing a value", tt);
            }
          }
          incCount();
          updateState();
          throw t;
        }

        // A value seen after closing is counted and post-handled but never published, and the loop
        // then ends.
        if(closed){
          //Count the value without handling it
          if(value != null){
            try{
              postHandle(value);
            }catch(Throwable t){
              Log.wtf(TAG, "An error occurred while post processing a value", t);
            }
          }
          incCount();
          updateState();
          break;
        }

        //Publish the result
        if(success){
          try{
            publishFinishedValue(value, retCode);
          }catch(Throwable ignored){ }
        }else{
          try{
            // The task result becomes false when publishFailedValue returns true or throws. Errors
            // while publishing a success are ignored.
            result&= !publishFailedValue(value, retCode, error);
          }catch(Throwable t){
            result = false;
          }
        }

        // postHandle runs once for every taken value on every path, so subclasses can release
        // per-value resources there.
        if(value != null){
          try{
            postHandle(value);
          }catch(Throwable t){
            Log.wtf(TAG, "An error occurred while post processing a value", t);
          }
        }
        incCount();
        updateState();
      }
    }finally{
      // The fields are cleared on every exit, so getValue returns null once iteration is over.
      mValue = null;
      mRemove = null;
      mRemoveOnSuccess = null;
      mApplyRemoveResult = null;
    }

    return result;
  }

  /**
   Called after a value has been processed
   */
  protected void postHandle(V value){}

  /**
   Handle a value.
   The value is also available via getValue.
   @return The result code
   */
  protected abstract int handle(V value) throws Throwable;


  //Getters & Setters
  /**
   Get the iterated value.
   This value is set prior to value processing to the value that should be handled.
   This value gets reset when the task finishes
   */
  public final V getValue(){
    return mValue;
  }

}
