/*
 * Carries a helper, context and object so a resume check can run later; run passes them to
 * onResumeCheck.
 */
package com.dorrelor.general.security;

import android.content.Context;

class AreaResumeRunnable implements Runnable {

    final AreaHelper helper;
    final Context context;
    final Object obj;

    AreaResumeRunnable(AreaHelper helper, Context context, Object obj) {
        this.helper = helper;
        this.context = context;
        this.obj = obj;
    }

    @Override
    public void run() {
        helper.onResumeCheck(context, obj);
    }
}
