/*
 * SwitchPreferenceCompat that on each bind lets PreferenceHelper build its shared tints once and
 * then hands itself to PreferenceHelper.apply, which chooses appliers by preference type, so the
 * thumb and track colors follow the helper's current lists.
 */
package com.dorrelor.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Customized {@link SwitchPreferenceCompat}
 * <br>
 * <br>
 * Sets the switch colors based on {@link com.dorrelor.explorer.manager.ColorManager}'s current colors
 */
public class AdvancedSwitchPreference extends SwitchPreferenceCompat implements PreferenceListener {


    private PreferenceViewHolder holder;



    public AdvancedSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdvancedSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvancedSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedSwitchPreference(Context context) {
        super(context);
    }



    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        PreferenceHelper.init(this, false);
        PreferenceHelper.apply(this, holder);
        // Kept so reapply can repaint this switch without waiting for the list to rebind it.
        this.holder = holder;
    }

    @Override
    public void reapply() {
        // A call before the first bind is ignored.
        if (holder == null)
            return;
        PreferenceHelper.apply(this, holder);
    }

}
