/*
 * Extends Request with an optional activity class that can be opened to show the request, plus an
 * optional Context. getContentIntent builds an intent aimed at that class carrying the request id,
 * and getContentPendingIntent wraps it so it can be fired later, for example from a notification.
 */
package com.dorrelor.handler.request;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class AdvancedRequest<T, R> extends Request<T, R> {
    public static final String REQUEST_ID_KEY = "show-request-id";
    public static final String CONTENT_ACTION = "action_content";

    /**
     * FLAG_IMMUTABLE is only available from API 23. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching PendingIntent, so the request id stays current.
     */
    private static final int INTENT_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
            PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Null means the request has no content screen, and both intent getters return null.
     */
    protected Class<?> contentCls;
    private Context context;

    public AdvancedRequest() {
        contentCls = null;
    }

    public AdvancedRequest(T value) {
        super(value);
        contentCls = null;
    }

    public AdvancedRequest(Class<?> contentCls) {
        this.contentCls = contentCls;
    }

    public AdvancedRequest(T value, Class<?> contentCls) {
        super(value);
        this.contentCls = contentCls;
    }

    public Class<?> getContentCls() {
        return contentCls;
    }

    public void setContentCls(Class<?> contentCls) {
        this.contentCls = contentCls;
    }

    public Intent getContentIntent(Context context, int requestId){
        if(contentCls == null)
            return null;

        Intent intent = new Intent(context, contentCls);
        intent.setAction(CONTENT_ACTION);
        // SINGLE_TOP delivers the intent to an activity already on top of the stack instead of
        // creating another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(REQUEST_ID_KEY, requestId);

        return intent;
    }

    public PendingIntent getContentPendingIntent(Context context, int requestId){
        Intent intent = getContentIntent(context, requestId);
        if(intent == null)
            return null;
        // Using the request id as the request code keeps PendingIntents for different requests
        // distinct, because extras are not part of PendingIntent matching.
        return PendingIntent.getActivity(context, requestId, intent, INTENT_FLAGS);
    }

    /**
     * Prefers the stored context and falls back to the caller's, for example when setContext was
     * never called.
     */
    public final Context getContext(Context context){
        if(this.context == null)
            return context;
        return this.context;
    }

    public final Context getContext(){
        return context;
    }

    public void setContext(Context context){
        this.context = context;
    }
}
