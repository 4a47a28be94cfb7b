/*
 * Keeps its running instance in a static field so settings pages can open and close pages and
 * report essential changes through static calls, without holding the activity. The keys of
 * essential changes survive recreation through the saved state, and leaving the first page while
 * any are recorded starts a fresh task of the app's launch activity.
 */
package com.dorrelor.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.settings.fragments.GeneralSettingsFragment;

import java.util.ArrayList;

/**
 * Hosts the settings pages, GeneralSettingsFragment first. Essential changes (values the app
 * reads only while it starts) restart the app when the settings are left.
 */
public class SettingsActivity extends AppActivity
{
    /**
     * Null when no instance is alive; the static methods then do nothing.
     */
    private static SettingsActivity activity = null;

    private ArrayList<String> essentialChanges = new ArrayList<>();
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;

    public SettingsActivity()
    {
        super();
        requestPermissions = false;
    }

    @Override
    protected int onApplyTheme(boolean darkTheme)
    {
        return darkTheme ? R.style.ExplorerThemeDark : R.style.ExplorerThemeLight;
    }

    @Override
    protected void onCreateApp(Bundle savedInstanceState)
    {
        super.onCreateApp(savedInstanceState);
        setContentView(R.layout.settings_activity);
        activity = this;

        appBarLayout = findViewById(R.id.settings_activity_toolbar_layout);
        setSupportActionBar(toolbar = findViewById(R.id.settings_activity_toolbar));

        // After recreation the fragment manager restores the pages itself, so only the list is
        // read back.
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.settings_activity_content, new GeneralSettingsFragment()).commit();
        else
            essentialChanges = savedInstanceState.getStringArrayList("essential_changes");
    }

    /**
     * Replacing and adding to the back stack lets back return to the previous page.
     */
    public static void openPage(Fragment fragment)
    {
        if(activity != null)
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_activity_content, fragment).addToBackStack(null).commit();
    }

    public static void closePage(Fragment fragment)
    {
        if(activity == null)
            return;
        FragmentManager manager = activity.getSupportFragmentManager();
        // Pops only if that fragment is the one shown, so a late call from a page no longer on top
        // leaves the others alone.
        if(manager.findFragmentById(R.id.settings_activity_content) == fragment)
            manager.popBackStack();
    }

    /**
     * Records whether the setting under key differs from the value the running app started with.
     */
    public static void setEssentialChange(String key, boolean changed)
    {
        if(activity == null)
            return;
        // Removing first keeps each key at most once: true twice leaves one entry, a later false
        // clears it.
        activity.essentialChanges.remove(key);
        if(changed)
            activity.essentialChanges.add(key);
    }

    @Override
    public void onBackPressed()
    {
        // Leaving the first page with essential changes starts the app anew in a fresh task.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0 && !essentialChanges.isEmpty())
            startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
        // The restart intent is sent first; super.onBackPressed then handles leaving or popping as
        // usual.
        super.onBackPressed();
    }

    @Override
    protected void onColorUpdated(int color)
    {
        super.onColorUpdated(color);
        appBarLayout.setBackgroundColor(color);
        toolbar.setBackgroundColor(color);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("essential_changes", essentialChanges);
    }

    @Override
    protected void onDestroy()
    {
        // Clears the field only if no newer instance has taken it.
        if(activity == this)
            activity = null;
        super.onDestroy();
    }
}
