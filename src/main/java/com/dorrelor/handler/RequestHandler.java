package com.dorrelor.handler;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.dorrelor.handler.request.Request;
import com.dorrelor.utility.interfaces.Callable;
import com.zenvitec.ids.ID;

/**
 * This class is used to handle multiple {@link Request}s creating new threads.<br>
 * Runs an background task with an {@link RequestHandlerService} to ensure that
 * the request and the thread will not be killed
 */
@SuppressWarnings("WeakerAccess")
public final class RequestHandler {

    /**
     * Marker value for "no request id". No shown method returns it.
     */
    public static final int NO_ID = -1;

    /*
     * ================= *
     *        Pool       *
     * ================= *
     */

    static final ID.Pool<Object> REQUESTS;
    static {

        //Create the request id-pool
        REQUESTS = new ID.Pool<>();
    }

    /*
     * ================================= *
     *        Request registration       *
     * ================================= *
     */

    public static <T, R> int runRequest(Context context, Request<T, R> request) {

        //Initialize the id
        int requestId = request(request);

        //Run the service
        runService(context);

        //Return the request id
        return requestId;
    }

    /**
     * Registers the request before starting the service, so the service's check pass already finds
     * it in the pool. finishHandler may be null.
     */
    @SuppressWarnings("SameParameterValue")
    public static <T, R> int runRequest(Context context, Request<T, R> request, Callable<Request<T, R>> finishHandler) {

        //Initialize the id
        int requestId = request(request, finishHandler);

        //Run the service
        runService(context);

        //Return the request id
        return requestId;
    }

    /**
     * Only registers the request under a new pool id. Nothing executes until the service runs its
     * check pass. A null request throws NullPointerException.
     */
    public static <T, R> int request(Request<T, R> request) {
        //noinspection ConstantConditions
        if(request == null) throw new NullPointerException("request can not be null");

        //Initialize the id
        return REQUESTS.next(request);
    }

    @SuppressWarnings("SameParameterValue")
    public static <T, R> int request(Request<T, R> request, Callable<Request<T, R>> finishHandler) {
        //noinspection ConstantConditions
        if(request == null) throw new NullPointerException("request can not be null");

        //Initialize the id
        return REQUESTS.next(request, (requestId, raw) -> {
            // A null handler is skipped. Exceptions from the handler are printed and swallowed so
            // they never reach whoever invokes the pool entry.
            if(finishHandler != null)
                try {
                    finishHandler.call(request);
                } catch (Throwable e) { e.printStackTrace(); }
        });
    }

    /**
     * Returns null for unknown ids and for holders that were already dispatched, because dispatch
     * clears the holder's request.
     */
    public static Request<?, ?> getRequest(int id) {
        synchronized(REQUESTS) {
            //The pool holds either the raw request or its holder once it was started
            Object data = REQUESTS.get(id);
            if(data instanceof Request)
                return (Request<?, ?>) data;
            else if(data instanceof RequestHandlerService.RequestHolder)
                return ((RequestHandlerService.RequestHolder) data).getRequest();
            else return null;
        }
    }

    public static boolean hasRequest(int id) {
        synchronized(REQUESTS) {
            //Check if the id is registered in the pool
            return REQUESTS.hasId(id);
        }
    }

    /**
     * Returns false for an unknown id, an empty entry, data of another type, or a raw request
     * whose cancel() refuses. In that last case the id has already been removed from the pool.
     */
    public static boolean cancel(int id) {
        synchronized(REQUESTS) {
            //Remove the request from the pool
            ID.Pool.Entry<Object> entry = REQUESTS.removeEntry(id);
            if(entry != null && !entry.isEmpty()) {
                Object data = entry.getArg();

                //Check if the data is valid
                if(data != null) {
                    if(data instanceof Request) {

                        //Try to cancel the request
                        if(!((Request<?, ?>) data).cancel()) return false;
                    } else if(data instanceof RequestHandlerService.RequestHolder) {

                        //Try to cancel the request holder
                        ((RequestHandlerService.RequestHolder) data).destroy();
                    } else return false;

                    //Call the finish handler
                    try {
                        // Runs the finish callback only after a successful cancel or destroy, and
                        // still under the pool lock.
                        entry.invoke(id);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
            return false;

        }
    }

    //Run the RequestHandlerService
    public static void runService(Context context) {
        //noinspection ConstantConditions
        if(context == null) return;

        // Every failure here is only printed, so callers get no signal that the service did not
        // start.
        try {
            //Create the service intent
            Intent intent = new Intent(context, RequestHandlerService.class);
            // If starting as a foreground service throws, a plain start is tried instead.
            try {
                //Compat method to access foreground service under o sdk
                ContextCompat.startForegroundService(context, intent);
            } catch (Throwable ec) {
                ec.printStackTrace();

                //Start the service runner
                context.startService(intent);
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }

    //Stops the RequestHandlerService
    public static void stopService(Context context) {
        //noinspection ConstantConditions
        if(context == null) return;

        // Stopping leads to onDestroy, which dispatches every started holder.
        try {

            //Stop the service
            context.stopService(new Intent(context, RequestHandlerService.class));
        } catch (Throwable e) { e.printStackTrace(); }
    }

}
