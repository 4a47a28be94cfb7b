/*
 * Builds tap-target views over an Activity's window. provide uses the target and listener last
 * passed to set, creates the view, and attaches it to the window's decor view so it fills the
 * whole area. The provider can be made from an Activity or from a Fragment, whose hosting activity
 * must exist at construction.
 */
package com.dorrelor.showcase.helper.provider;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.dorrelor.showcase.helper.interfaces.TapShowcaseProvider;

public class TapActivityShowcaseProvider implements TapShowcaseProvider {
    private final Activity activity;
    private TapTarget tapTarget;
    private TapTargetView.Listener listener;

    public TapActivityShowcaseProvider(Activity activity) {
        if(activity == null)
            throw new NullPointerException("No activity attached");

        this.activity = activity;
    }

    public TapActivityShowcaseProvider(Fragment fragment) {
        if(fragment == null)
            throw new NullPointerException("No fragment attached");

        // The fragment's activity is read once here, so the fragment must already be attached, and
        // a later change of activity is not followed.
        FragmentActivity activity = fragment.getActivity();
        if(activity == null)
            throw new IllegalArgumentException("No activity found");

        this.activity = activity;
    }

    @Override
    public synchronized void set(TapTarget t, TapTargetView.Listener l) {
        tapTarget = t;
        listener = l;
    }

    @Override
    public synchronized TapTargetView provide() {
        if(activity == null)
            throw new IllegalArgumentException("Activity is null");

        // The decor view is the window's top-level view, so an overlay added to it covers the
        // whole window and not just the content area.
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TapTargetView temp = new TapTargetView(activity, viewGroup, null, tapTarget, listener);
        viewGroup.addView(temp, layoutParams);
        return temp;
    }
}
