/*
 * Keeps a single process-wide broadcast receiver for the "event_action" action and forwards each
 * received intent to Event.handleActionIntent. attach and detach are synchronized static calls
 * that register or unregister that one instance on a given Context, and getInstance returns it or
 * null.
 */
package com.dorrelor.handler.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class EventReceiver extends BroadcastReceiver {

    private static EventReceiver receiver = null;

    /**
     * Idempotent: returns true if a receiver is registered now, whether by this call or an earlier
     * one. A failed registration resets the field to null and returns false.
     */
    public static synchronized boolean attach(Context context){
        if(receiver == null && context != null){
            try{
                receiver = new EventReceiver();

                IntentFilter filter = new IntentFilter("event_action");

                context.registerReceiver(receiver, filter);
            }catch (Throwable e){
                e.printStackTrace();
                receiver = null;
            }
        }
        return receiver != null;
    }

    /**
     * If unregistering throws, the instance is kept and false is returned, so a later call can
     * retry with another context.
     */
    public static synchronized boolean detach(Context context){
        if(receiver != null && context != null){
            try{
                context.unregisterReceiver(receiver);

                receiver = null;
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        return receiver == null;
    }

    public static synchronized EventReceiver getInstance(){
        return receiver;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;
        try {
            // Exceptions from the handler are logged so they do not escape onReceive.
            Event.handleActionIntent(context, intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
