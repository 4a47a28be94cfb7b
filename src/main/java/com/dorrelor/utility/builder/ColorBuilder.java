/*
 * Resolves color values from theme attributes and caches them per builder. The getColor and
 * getColors overloads all go through the synchronized variants, which check the cache first and
 * then ask the current theme. Only lookups that are not reported unresolved are stored. Defaults
 * and the optional modifier are applied on each call and are never cached. Changing the theme
 * clears the cache, and applyTo copies the theme and a snapshot of the cache into another builder.
 */
package com.dorrelor.utility.builder;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.dorrelor.utility.interfaces.IFunction;

import java.util.HashMap;
import java.util.Map;

public final class ColorBuilder {
    
    public static ColorBuilder create() {
        return new ColorBuilder();
    }
    
    public static ColorBuilder of(ColorBuilder builder) {
        return new ColorBuilder(builder);
    }
    
    public static ColorBuilder withTheme(Resources.Theme theme) {
        return new ColorBuilder(theme);
    }

    public static ColorBuilder withContext(Context context) {
        return new ColorBuilder(context);
    }
    
    /**
     * Maps attribute id to the raw resolved value. It is read and written only inside synchronized
     * methods or blocks, and it is emptied whenever the theme changes, so stale colors from an
     * earlier theme are never returned.
     */
    private final Map<Integer, Integer> mColors;
    private Resources.Theme mTheme;
    /**
     * Scratch value reused by every lookup, so lookups rely on the instance lock. If creating it
     * fails here, it stays null and the getColor methods create it on first use.
     */
    private TypedValue mValue;
    
    private ColorBuilder() {
        mColors = new HashMap<>(3);
        mTheme = null;
        try {
            mValue = new TypedValue();
        }catch(Throwable ignored){ }
    }
    
    private ColorBuilder(ColorBuilder builder) {
        this();
        if(builder != null)
            builder.applyTo(this);
    }
    
    private ColorBuilder(Resources.Theme theme) {
        this();
        mTheme = theme;
    }
    
    private ColorBuilder(Context context) {
        this();
        mTheme = context != null ? context.getTheme() : null;
    }
    
    /**
     * Takes a snapshot of the cache under this builder's lock and then writes it under the
     * target's lock, so only one lock is held at a time. The target's previous cache is replaced,
     * not merged. The source is returned, not the target.
     */
    public ColorBuilder applyTo(ColorBuilder builder) {
        if(builder != null && builder != this) {
            Map<Integer, Integer> colors;
            synchronized(this) {
                colors = new HashMap<>(mColors);
            }
            synchronized(builder) {
                builder.mTheme = mTheme;
                builder.mColors.clear();
                builder.mColors.putAll(colors);
                return this;
            }
        }
        return this;
    }
    
    /**
     * Clears the cache because its entries were resolved against the previous theme. A null theme
     * leaves later lookups returning only defaults.
     */
    public ColorBuilder setTheme(Resources.Theme theme) {
        mTheme = theme;
        clear();
        return this;
    }
    
    public ColorBuilder setThemeViaContext(Context context) {
        mTheme = context != null ? context.getTheme() : null;
        clear();
        return this;
    }
    
    public synchronized ColorBuilder clear() {
        mColors.clear();
        return this;
    }

    /**
     * Because a non-null default is always passed, this returns 0 only when the modifier gives
     * null.
     */
    public int getColor(int attr, int def) {
        Integer color = getColor(attr, Integer.valueOf(def), null);
        return color != null ? color : 0;
    }
    public int getColor(int attr, int def, IFunction<Integer, Integer> modifier ) {
        Integer color = getColor(attr, Integer.valueOf(def), modifier);
        return color != null ? color : 0;
    }

    public Integer getColor(int attr) {
        return getColor(attr, null, null);
    }
    public Integer getColor(int attr, Integer def) {
        return getColor(attr, def, null);
    }
    /**
     * The order is cache, then theme, then def, then modifier. Example: an attribute missing from
     * a theme with def 5 returns 5, or modifier(5), and is looked up again on the next call.
     */
    public synchronized Integer getColor(int attr, Integer def, IFunction<Integer, Integer> modifier) {
        Integer color = mColors.get(attr);
        if(color == null && mTheme != null ) {
            // only an unresolved attribute skips caching; a failed lookup still caches the current value
            boolean resolved = true;
            try {
                if(mValue == null)
                    mValue = new TypedValue();
                resolved = mTheme.resolveAttribute(attr, mValue, true);
            }catch(Exception ignored){
            }catch (Throwable e) {
                e.printStackTrace();
            }
            if (resolved) {
                // With resolveRefs set to true, references are followed, and data is stored as is,
                // whatever the resolved type.
                color = mValue.data;
                mColors.put(attr, color);
            }
        }
        color = color != null ? color : def;
        if( color != null && modifier != null )
            color = modifier.apply(color);
        return color;
    }
    
    /**
     * With no defaults, unresolved attributes leave null entries in the result.
     */
    public Integer[] getColors(int[] attr) {
        return getColors(attr, (Integer[]) null, null);
    }
    public Integer[] getColors(int[] attr, Integer def) {
        // A single default is wrapped into a one-element array, so under the carry-forward rule it
        // fills every unresolved slot.
        return getColors(attr, def != null ? new Integer[] { def } : null, null);
    }
    public Integer[] getColors(int[] attr, Integer[] def) {
        return getColors(attr, def, null);
    }
    
    public Integer[] getColors(int[] attr, Integer def, IFunction<Integer[], Integer> modifier) {
        return getColors(attr, def != null ? new Integer[] { def } : null, modifier);
    }
    public synchronized Integer[] getColors(int[] attr, Integer[] def, IFunction<Integer[], Integer> modifier) {
        if(attr == null)
            throw new NullPointerException("No attributes attached");
        int attrs = attr.length;
        Integer[] colors = new Integer[attrs];
        int defs = def != null ? def.length : 0;
        // the last given default also applies to all following attributes
        Integer find = null;
        // One two-element array is reused for every call: slot 0 holds the color and slot 1 holds
        // its position in attr. The modifier must read it at once and not keep it.
        Integer[] arguments = modifier != null ? new Integer[2] : null;
        for(int a = 0; a < attrs; a++) {
            int index = attr[a];
            if(a < defs)
                find = def[a];
            Integer value = mColors.get(index);
            if(value == null && mTheme != null ) {
                boolean resolved = true;
                try {
                    if(mValue == null)
                        mValue = new TypedValue();
                    resolved = mTheme.resolveAttribute(index, mValue, true);
                }catch(Exception ignored){
                }catch (Throwable e) {
                    e.printStackTrace();
                }
                if (resolved) {
                    value = mValue.data;
                    mColors.put(index, value);
                }
            }
            if(value == null)
                value = find;
            if(value != null && modifier != null){
                arguments[0] = value;
                arguments[1] = a;
                value = modifier.apply(arguments);
            }
            colors[a] = value;
        }
        // The result has the same length and order as attr. A slot is null only when it is
        // unresolved, has no default and no modifier result.
        return colors;
    }
    
}
