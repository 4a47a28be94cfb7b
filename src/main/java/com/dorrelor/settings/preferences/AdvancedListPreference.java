/*
 * ListPreference that tints its bound view with the shared colors of PreferenceHelper and keeps
 * the last view holder, so reapply can repaint it after those colors change.
 */
package com.dorrelor.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class AdvancedListPreference extends ListPreference implements PreferenceListener {


    private PreferenceViewHolder holder;



    public AdvancedListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdvancedListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvancedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedListPreference(Context context) {
        super(context);
    }



    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Without force, init only builds the colors the first time; later binds reuse them.
        PreferenceHelper.init(this, false);
        PreferenceHelper.apply(this, holder);
        this.holder = holder;
    }

    @Override
    public void reapply() {
        // Null until the first bind, so a reapply before then does nothing.
        if (holder == null)
            return;
        PreferenceHelper.apply(this, holder);
    }
}
