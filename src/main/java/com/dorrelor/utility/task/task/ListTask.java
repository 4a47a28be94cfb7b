package com.dorrelor.utility.task.task;

import android.util.Log;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.task.Task;
import com.dorrelor.utility.task.TaskException;

import java.util.Collection;
import java.util.Vector;

/**
 List task - A task which handles values from a Collection and which also allows the addition of values
 that are handled next.
 */
public abstract class ListTask<V> extends Task<Collection<? extends V>, V> {

  //FINAL VARIABLES
  /**
   The log tag for this class
   */
  private static final String TAG = "ListTask";


  //Values
  /**
   List which caches all the values
   */
  private Vector<V> list;


  /**
   The value currently being handled - This should be retrieved via getValue.
   */
  protected V mValue;

  /**
   Application side - Flag which can be set while handling to specify whether the current value has been handled.
   If this value is set to false, the value is neither published nor counted.
   If this value is null or true, the value is counted.
   */
  protected Boolean mHandled;


  //Constructor
  /**
   @see Task#Task(Object, Long)

   @param collection    The collection to iterate
   @param expectedCount The expected value count
   */
  public ListTask(Collection<? extends V> collection, Long expectedCount){
    super(collection, expectedCount);
  }

  /**
   @see Task#Task()
   */
  public ListTask(){
    super();
  }


  //Runnable
  @Override
  protected boolean handleTask(Collection<? extends V> collection) throws Throwable{
    boolean result = true;

    try{
      //Create a list and caches the given value
      list = new Vector<>(collection);

      try{
        int listSize;
        int retCode;
        boolean success;
        boolean skipped;
        Throwable error;
        V value;

        while(!isClosed() && (listSize = list.size()) > 0){
          // Values are taken from the end, so the collection is handled last element first. For
          // [a, b, c] the order is c, b, a.
          value = list.remove(listSize - 1);

          if(value == null){
            //Count the value even though it can not be handled
            mHandled = null;
            if(value != null){
              try{
                postHandle(value);
              }catch(Throwable t){
                Log.wtf(TAG, "An error occurred while post processing a value", t);
              }
            }
            if(mHandled == null ? true : mHandled){
              //Increment count
              incCount();
            }
            updateState();
            continue;
          }

          retCode = 0;
          success = false;
          skipped = false;
          error = null;

          try{
            //Set the value
            mValue = value;
            // This is reset before each handle call. A subclass sets it to false to keep the
            // current value out of publishing and out of the count.
            mHandled = null;

            try{
              //Handle
              retCode = handle(value);

              // Only an explicit false skips the value. Its result code is then ignored and
              // nothing is published.
              if((mHandled != null) && !mHandled){
                //The value has not been handled, so it is neither published nor counted
                skipped = true;
              }else{
                success = Result.isSuccess(retCode);
              }
            }catch(TaskException e){
              Log.e(TAG, "Value failed", e);
              success = false;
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
              try{
                postHandle(value);
              }catch(Throwable tt){
                Log.wtf(TAG, "An error occurred while post processing a value", tt);
              }
            }
            if(mHandled == null ? true : mHandled){
              //Increment count
              incCount();
            }
            updateState();
            throw t;
          }


          //Publish the result
          if(!skipped){
            if(success){
              try{
                publishFinishedValue(value, retCode);
              }catch(Throwable ignored){ }
            }else{
              try{
                result&= !publishFailedValue(value, retCode, error);
              }catch(Throwable t){
                result = false;
              }
            }
          }

          if(value != null){
            try{
              postHandle(value);
            }catch(Throwable t){
              Log.wtf(TAG, "An error occurred while post processing a value", t);
            }
          }
          // Null or true counts the value. Only a false set during handle leaves the count
          // unchanged.
          if(mHandled == null ? true : mHandled){
            //Increment count
            incCount();
          }
          updateState();
        }
      }finally{
        //Free the cache list
        list = null;
      }
    }finally{
      // Cleared on every exit, so getValue returns null once the task has stopped handling values.
      mValue = null;
      mHandled = null;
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


  //Next
  /**
   Add an object to do the first
   @param object The object to do first
   */
  protected final <T extends V> void addNext(T object){
    // The list exists only while handleTask runs, so values can be added only while the task is
    // running.
    throwIfNotRunning();

    // Appending to the end makes this object the next one taken.
    list.addElement(object);
  }

  /**
   Add multiple objects as the first to do and as the first added
   @param objects The objects to do first
   */
  protected final <T extends V> void addNext(T[] objects){
    throwIfNotRunning();

    if(objects == null){
      return;
    }

    // Adding from last to first leaves objects[0] at the end, so the array is handled in its own
    // order. For [x, y] the order is x, then y.
    for(int i = objects.length - 1 ; i>=0 ; i--){
      list.addElement(objects[i]);
    }
  }

  /**
   Add multiple objects as the first to do
   @param objects The objects to do first
   */
  protected final <T extends V> void addNext(Collection<T> objects){
    throwIfNotRunning();

    if(objects == null){
      return;
    }

    // Each insert at the same old size pushes the earlier inserts to the right, so the first
    // element ends up last and is taken first. For {x, y} the list becomes [..., y, x] and is
    // handled x, then y.
    final int index = list.size();
    for(T t : objects){
      list.insertElementAt(t, index);
    }
  }


  //Getters & Setters
  /**
   Get the collected value.
   This value is set prior to value processing to the value that should be handled.
   This value gets reset when the task finishes
   */
  public final V getValue(){
    return mValue;
  }

}
