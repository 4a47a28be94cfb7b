/*
 * Builds its screen from a preferences xml in onCreatePreferences and then calls create with the
 * view. visibility is true from onResume until onPause. On resume, or when the title or back
 * button is set while visible, it pushes title and back button to a hosting SimpleActivity if
 * overrideActivityDefaults is set.
 */
package com.zenvitec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.XmlRes;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The preferences twin of SimpleFragment: builds its screen from a preferences xml, calls create
 * once the view exists, and is visible while resumed.
 */
public abstract class SimplePreferencesFragment extends PreferenceFragmentCompat {

    public boolean overrideActivityDefaults;

    private final int preferencesRes;
    private boolean visibility;
    private String title;
    /**
     * A null title or backButton leaves that toolbar setting unchanged at the activity.
     */
    private Boolean backButton;

    public SimplePreferencesFragment(@XmlRes int preferencesRes) {
        this.preferencesRes = preferencesRes;
    }

    public abstract void create(View view, Bundle savedInstanceState);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(preferencesRes, rootKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        create(view, savedInstanceState);
    }

    public View getContentView() {
        return getView();
    }

    public void setTitle(String title) {
        this.title = title;
        if (visibility)
            applyActivityDefaults();
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton = enabled;
        if (visibility)
            applyActivityDefaults();
    }

    /**
     * Called on every resume (true) and pause (false).
     */
    public void onVisibilitySet(boolean visibility) {
        if (visibility)
            applyActivityDefaults();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before the callback, so setters called from onVisibilitySet push
        // immediately.
        onVisibilitySet(visibility = true);
    }

    @Override
    public void onPause() {
        super.onPause();
        onVisibilitySet(visibility = false);
    }

    private void applyActivityDefaults() {
        Activity activity = getActivity();
        // Without an activity, or with a host that is not a SimpleActivity, nothing happens. The
        // subtitle is always sent as null, which clears it.
        if (overrideActivityDefaults && activity instanceof SimpleActivity)
            ((SimpleActivity) activity).onReceiveCall(SimpleActivity.CALL_TOOLBAR, new Object[]{title, null, backButton});
    }
}
