package com.zenvitec;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base fragment: inflates its layout, then calls create. It is visible while resumed, or, with
 * willResumeOnlyCurrentFragment false (a host that resumes every page), while resumed and the
 * user-visible page. On becoming visible it sets its title, subtitle and back button at the
 * activity if overrideActivityDefaults is set; its options menu shows only while visible.
 */
public abstract class SimpleFragment extends Fragment {

    public boolean overrideActivityDefaults;
    public boolean willResumeOnlyCurrentFragment = true;

    private boolean visibility;
    private int menuRes;
    private String title;
    private String subtitle;
    private Boolean backButton;

    public SimpleFragment(@LayoutRes int layoutRes) {
        super(layoutRes);
    }

    public abstract void create(View contentView, Bundle savedInstanceState);

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        create(view, savedInstanceState);
    }

    public View getContentView() {
        return getView();
    }

    public <T extends View> T findViewById(@IdRes int id) {
        return getView().findViewById(id);
    }

    public void enableOptionsMenu(@MenuRes int menuRes) {
        this.menuRes = menuRes;
        setHasOptionsMenu(true);
        setMenuVisibility(visibility);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(menuRes, menu);
    }

    public void setTitle(String title) {
        this.title = title;
        if (visibility)
            applyActivityDefaults();
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        if (visibility)
            applyActivityDefaults();
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton = enabled;
        if (visibility)
            applyActivityDefaults();
    }

    public boolean getVisibility() {
        return visibility;
    }

    /**
     * Called whenever the visibility is set, changed or not.
     */
    public void onVisibilitySet(boolean visibility) {
        if (visibility)
            applyActivityDefaults();
    }

    /**
     * Called after onVisibilitySet when the visibility changed.
     */
    public void onVisibilityChanged(boolean visibility) {
        setMenuVisibility(visibility);
    }

    /**
     * Reaches the hosting SimpleActivity's onReceiveCall.
     */
    public void callActivity(int code, Object... params) {
        Activity activity = getActivity();
        if (activity instanceof SimpleActivity)
            ((SimpleActivity) activity).onReceiveCall(code, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVisibility(willResumeOnlyCurrentFragment || getUserVisibleHint());
    }

    @Override
    public void onPause() {
        super.onPause();
        updateVisibility(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!willResumeOnlyCurrentFragment && isResumed())
            updateVisibility(isVisibleToUser);
    }

    private void updateVisibility(boolean visibility) {
        boolean changed = this.visibility != visibility;
        this.visibility = visibility;
        onVisibilitySet(visibility);
        if (changed)
            onVisibilityChanged(visibility);
    }

    private void applyActivityDefaults() {
        if (overrideActivityDefaults)
            callActivity(SimpleActivity.CALL_TOOLBAR, title, subtitle, backButton);
    }
}
