/*
 * Holds one process-wide set of tint colors built from the current theme and the ColorManager
 * color, and paints preference rows with it. The init overloads narrow a Preference to its
 * Context, then to its Theme plus primary color, and the last one builds the thumb and track lists
 * and sets isSetup. apply then routes a bound view holder to the appliers matching the preference
 * type, and every applier does nothing until isSetup is true. Passing force to init rebuilds the
 * colors, after which callers can reapply.
 */
package com.dorrelor.settings.preferences;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.values.StateValue;
import androidx.preference.R;

public class PreferenceHelper {

    /**
     * Shared by every preference; once true, init calls without force return at once, so colors
     * change only through a forced init.
     */
    private static boolean isSetup;

    /**
     * Built in the last init and read by both switch appliers; applySwitch skips a list that is
     * null.
     */
    private static ColorStateList thumbTintList, trackTintList;

    private static int primColor;


    /**
     * Any failure getting the context is printed and leaves the helper unchanged.
     */
    public static void init(Preference preference, boolean force){
        if (preference == null)
            return;
        if (isSetup && !force)
            return;
        Context c = null;
        try{
            c = preference.getContext();
        }catch (Throwable t){
            t.printStackTrace();
        }
        if (c == null)
            return;

        init(c, force);

    }

    public static void init(Context context, boolean force){
        if(context == null)
            return;

        if (isSetup && !force)
            return;

        Resources.Theme theme = null;

        try{
            theme = context.getTheme();
        }catch (Throwable t){
            t.printStackTrace();
        }

        if (theme == null)
            return;

        // If ColorManager throws, primCol stays 0 and the tints are still built from it.
        int primCol = 0;
        try{
            primCol = ColorManager.init(context).getCurrentColor();
        }catch (Throwable t){
            t.printStackTrace();
        }

        init(theme, primCol, force);
    }

    /**
     * Synchronized so concurrent forced inits do not interleave writes to the three shared fields.
     */
    public static synchronized void init(Resources.Theme theme, int primCol, boolean force){
        if (theme == null)
            return;

        if (isSetup && !force)
            return;

        try{
            primColor = primCol;
            ColorBuilder builder = ColorBuilder.withTheme(theme);

            thumbTintList = ColorListHelper.getThumbList(builder, primColor);
            trackTintList = ColorListHelper.getTrackList(builder, primColor);

            isSetup = true;
        } catch (Throwable t){
            t.printStackTrace();
            // On failure isSetup is cleared, so all appliers stop painting even if earlier colors
            // remain.
            isSetup = false;
        }
    }



    /**
     * A null preference runs every applier plus the icon tint, for holders whose type is unknown.
     */
    public static void apply(Preference preference, PreferenceViewHolder holder){
        if (holder == null)
            return;
        // another starts true only for a null preference and is set by each non-category branch
        // that runs; it is one way the icon step is reached.
        boolean another = preference == null;
        StateValue isDone = new StateValue(false);
        if (preference == null || isDone.passSetIfNot(true, preference instanceof PreferenceCategory)) {
            PreferenceHelper.applyTitle(holder);

        }
        if (preference == null || isDone.passSetIfNot(true, preference instanceof SwitchPreferenceCompat)) {
            PreferenceHelper.applySwitchCompat(holder);
            another = true;
        }
        if (preference == null || isDone.passSetIfNot(true, preference instanceof SwitchPreference)) {
            PreferenceHelper.applySwitch(holder);
            another = true;
        }
        if (preference == null || isDone.passSetIfNot(true, preference instanceof CheckBoxPreference)) {
            PreferenceHelper.applyCheckBox(holder);
            another = true;
        }
        if (preference == null || isDone.passSetIfNot(true, preference instanceof ListPreference)) {
            PreferenceHelper.applyList(holder);
            another = true;
        }
        // Categories only get their title tinted, not their icon
        if (another || !isDone.get()) {
            PreferenceHelper.applyIcon(holder);
        }
    }



    public static void applyIcon(PreferenceViewHolder holder) {
        if (holder == null)
            return;

        if (!isSetup)
            return;

        try{
            // The cast throws if the id names a view that is not an ImageView; that is caught and
            // printed like any other failure.
            ImageView iv = (ImageView) holder.findViewById(android.R.id.icon);

            if(iv == null)
                return;

            // SRC_ATOP paints primColor only where the icon has pixels, so its shape and alpha
            // stay while its colors become primColor.
            iv.setColorFilter(new PorterDuffColorFilter(primColor, PorterDuff.Mode.SRC_ATOP));
        }catch (Throwable t){
            t.printStackTrace();
        }

    }

    public static void applyTitle(PreferenceViewHolder holder){
        if (holder == null)
            return;

        if (!isSetup)
            return;

        try{
            TextView tv = (TextView) holder.findViewById(android.R.id.title);

            if(tv == null)
                return;

            // setTextColor with a single int uses that color for every state, so pressed or
            // disabled titles get the same color.
            tv.setTextColor(primColor);
        }catch (Throwable t){
            t.printStackTrace();
        }

    }

    public static void applySwitchCompat(PreferenceViewHolder holder){
        if (holder == null)
            return;

        if (!isSetup)
            return;

        try{
            // Looks up the androidx.preference switchWidget id; any other view type found there is
            // left alone.
            View v = holder.findViewById(R.id.switchWidget);

            if(v == null)
                return;

            if(v instanceof SwitchCompat){
                SwitchCompat sc = (SwitchCompat)v;

                ColorListHelper.apply(sc, thumbTintList, trackTintList);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    public static void applySwitch(PreferenceViewHolder holder){
        if (holder == null)
            return;

        if (!isSetup)
            return;

        try{
            View v = null;
            // The platform id switch_widget is looked up. Before API 24 the library's id is also
            // tried when that finds nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v = holder.findViewById(android.R.id.switch_widget);
            }else{
                v = holder.findViewById(android.R.id.switch_widget);
                if (v == null)
                    v = holder.findViewById(R.id.switchWidget);
            }
            if(v == null)
                return;

            if(v instanceof Switch){
                Switch s = (Switch)v;

                // Switch.setThumbTintList and setTrackTintList exist from API 23, so older devices
                // keep their default switch colors.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (thumbTintList != null)
                        s.setThumbTintList(thumbTintList);
                    if (trackTintList != null)
                        s.setTrackTintList(trackTintList);
                }
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    public static void applyList(PreferenceViewHolder holder){

    }
    public static void applyCheckBox(PreferenceViewHolder holder){

    }
}
