/*
 * Plain Preference that, on every bind, makes sure PreferenceHelper's colors exist, applies them
 * to the row and remembers the holder; reapply paints that same holder again, for example after
 * the helper is re-initialized with force.
 */
package com.dorrelor.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class AdvancedPreference extends Preference implements PreferenceListener {

    private PreferenceViewHolder holder;

    public AdvancedPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdvancedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvancedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedPreference(Context context) {
        super(context);
    }




    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        PreferenceHelper.init(this, false);
        PreferenceHelper.apply(this, holder);
        // Stored after apply so reapply targets the row from the most recent bind.
        this.holder = holder;
    }

    @Override
    public void reapply() {
        // Before the first bind there is no view to paint, so the call is ignored.
        if (holder == null)
            return;
        PreferenceHelper.apply(this, holder);
    }
}
