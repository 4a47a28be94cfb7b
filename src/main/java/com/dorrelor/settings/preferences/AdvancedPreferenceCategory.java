/*
 * Category header that takes part in the shared tinting: on bind it initializes PreferenceHelper
 * if needed and passes itself to PreferenceHelper.apply, which picks the appliers by preference
 * type; reapply repeats this on the last bound holder.
 */
package com.dorrelor.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class AdvancedPreferenceCategory extends PreferenceCategory implements PreferenceListener {

    private PreferenceViewHolder holder;



    public AdvancedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdvancedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvancedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedPreferenceCategory(Context context) {
        super(context);
    }



    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        PreferenceHelper.init(this, false);
        // Each applier returns without changes while the helper is not set up, for example when
        // init found no theme.
        PreferenceHelper.apply(this, holder);
        this.holder = holder;
    }

    @Override
    public void reapply() {
        if(holder == null)
            return;

        PreferenceHelper.apply(this, holder);
    }
}
