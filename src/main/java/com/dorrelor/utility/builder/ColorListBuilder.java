/*
 * Collects pairs of state sets and colors, then turns them into a ColorStateList. Colors come from
 * literal values, from functions given the inner ColorBuilder, from two colors joined by
 * ColorUtils.layer, or from theme attributes resolved through the ColorBuilder. An add call whose
 * color ends up null adds nothing, so entries exist only for real colors. The build methods then
 * copy the pairs out in insertion order. The ColorBuilder holds the theme and the attribute cache,
 * and it may be shared with other code.
 */
package com.dorrelor.utility.builder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;

import com.dorrelor.utility.interfaces.IFunction;
import com.dorrelor.utility.tools.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public final class ColorListBuilder {
    
    public static ColorListBuilder create() {
        return new ColorListBuilder();
    }
    
    public static ColorListBuilder of(ColorListBuilder builder) {
        return new ColorListBuilder(builder);
    }

    /**
     * The given builder is used directly, not copied. A null builder gets a fresh one.
     */
    public static ColorListBuilder withBuilder(ColorBuilder builder) {
        return new ColorListBuilder(builder);
    }

    public static ColorListBuilder withTheme(Resources.Theme theme) {
        return new ColorListBuilder(theme);
    }

    public static ColorListBuilder withContext(Context context) {
        return new ColorListBuilder(context);
    }
    
    /**
     * mStates and mColors are parallel lists: every add appends to both or to neither, so index i
     * in one always pairs with index i in the other.
     */
    private final List<int[]> mStates;
    private final List<Integer> mColors;
    /**
     * Never null. It may be an instance passed in from outside, in which case its theme and cache
     * are shared with other users.
     */
    private final ColorBuilder mColorBuilder;

    private ColorListBuilder() {
        mStates = new ArrayList<>(3);
        mColors = new ArrayList<>(3);
        mColorBuilder = ColorBuilder.create();
    }

    private ColorListBuilder(ColorBuilder builder) {
        mStates = new ArrayList<>(3);
        mColors = new ArrayList<>(3);
        mColorBuilder = builder == null ? ColorBuilder.create() : builder;
    }

    private ColorListBuilder(ColorListBuilder builder) {
        this();
        if(builder != null)
            builder.applyTo(this);
    }
    
    private ColorListBuilder(Resources.Theme theme) {
        this();
        mColorBuilder.setTheme(theme);
    }
    
    private ColorListBuilder(Context context) {
        this();
        mColorBuilder.setThemeViaContext(context);
    }
    
    /**
     * Copies the state and color lists by snapshot under this lock and writes them under the
     * target's lock. The int[] state arrays themselves are shared, not duplicated.
     */
    public ColorListBuilder applyTo(ColorListBuilder builder) {
        if(builder != null && builder != this) {
            List<int[]> states;
            List<Integer> colors;
            synchronized(this) {
                states = new ArrayList<>(mStates);
                colors = new ArrayList<>(mColors);
            }
            synchronized(builder) {
                // If both list builders share one ColorBuilder, this call does nothing, because
                // ColorBuilder.applyTo ignores copying into itself.
                mColorBuilder.applyTo(builder.mColorBuilder);
                builder.mStates.clear();
                builder.mColors.clear();
                builder.mStates.addAll(states);
                builder.mColors.addAll(colors);
                return this;
            }
        }
        return this;
    }

    /**
     * Returns the live instance, so changing its theme affects every later addAttr call.
     */
    public ColorBuilder getColorBuilder() {
        return mColorBuilder;
    }

    /**
     * Only the inner cache is cleared. Entries already added keep the colors they resolved to.
     */
    public synchronized ColorListBuilder setTheme(Resources.Theme theme) {
        mColorBuilder.setTheme(theme);
        return this;
    }

    public synchronized ColorListBuilder setThemeViaContext(Context context) {
        mColorBuilder.setThemeViaContext(context);
        return this;
    }

    public synchronized ColorListBuilder clear() {
        mStates.clear();
        mColors.clear();
        return this;
    }

    /**
     * If the function is null or throws, the error is printed and def is used. With a null def,
     * nothing is added.
     */
    public synchronized ColorListBuilder add(int state, IFunction<ColorBuilder, Integer> modifier, Integer def) {
        Integer color = null;
        try {
            color = modifier.apply(mColorBuilder);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(color == null){
            color = def;
        }
        if(color != null) {
            mStates.add(new int[]{ state });
            mColors.add(color);
        }
        return this;
    }

    public synchronized ColorListBuilder add(int[] states, IFunction<ColorBuilder, Integer> modifier, Integer def) {
        // A null state set becomes an empty array, which ColorStateList treats as matching any
        // state.
        if(states == null)
            states = new int[0];

        Integer color = null;
        try {
            color = modifier.apply(mColorBuilder);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(color == null){
            color = def;
        }
        if(color != null) {
            // The caller's array is stored by reference, so changing it later changes what
            // buildStates returns.
            mStates.add(states);
            mColors.add(color);
        }
        return this;
    }
    
    /**
     * Always adds an entry, since a primitive color can't be null.
     */
    public synchronized ColorListBuilder add(int state, int color) {
        mStates.add(new int[] { state } );
        mColors.add(color);
        return this;
    }
    
    public synchronized ColorListBuilder add(int state, Integer A, Integer B, float alpha, Integer def) {
        return add(state, A, B, alpha, def, null);
    }
    
    /**
     * The layer is used only when both colors are present; otherwise def is used. The modifier
     * then applies to either result. Example: A null with def 7 adds modifier(7).
     */
    public synchronized ColorListBuilder add(int state, Integer A, Integer B, float alpha, Integer def, IFunction<Integer, Integer> modifier) {
        Integer color;
        if (A != null && B != null)
            color = ColorUtils.layer(A, B, alpha);
        else 
            color = def;
        if (color != null && modifier != null)
            color = modifier.apply(color);
        if(color != null) {
            mStates.add(new int[]{ state });
            mColors.add(color);
        }
        return this;
    }

    public synchronized ColorListBuilder add(int[] states, int color) {
        if(states == null)
            states = new int[0];
        mStates.add(states);
        mColors.add(color);
        return this;
    }

    public synchronized ColorListBuilder add(int[] states, Integer A, Integer B, float alpha, Integer def) {
        return add(states, A, B, alpha, def, null);
    }

    public synchronized ColorListBuilder add(int[] states, Integer A, Integer B, float alpha, Integer def, IFunction<Integer, Integer> modifier) {
        if(states == null)
            states = new int[0];
        Integer color;
        if (A != null && B != null)
            color = ColorUtils.layer(A, B, alpha);
        else
            color = def;
        if (color != null && modifier != null)
            color = modifier.apply(color);
        if(color != null) {
            mStates.add(states);
            mColors.add(color);
        }
        return this;
    }
    
    public synchronized ColorListBuilder addAttr(int state, int attr, Integer def) {
        return addAttr(state, attr, def, null);
    }
    /**
     * Def is passed into ColorBuilder.getColor, so the modifier also applies to the default.
     */
    public synchronized ColorListBuilder addAttr(int state, int attr, Integer def, IFunction<Integer, Integer> modifier) {
        Integer color = mColorBuilder.getColor(attr, def, modifier);
        if(color != null) {
            mStates.add(new int[]{ state });
            mColors.add(color);
        }
        return this;
    }
    
    public synchronized ColorListBuilder addAttr(int state, int attrA, int attrB, float alpha, Integer def) {
        return addAttr(state, attrA, attrB, alpha, def, null);
    }
    
    /**
     * Each attribute is looked up without a default. If either one is unresolved, def replaces the
     * whole layered color rather than just the missing part.
     */
    public synchronized ColorListBuilder addAttr(int state, int attrA, int attrB, float alpha, Integer def, IFunction<Integer, Integer> modifier) {
        Integer A = mColorBuilder.getColor(attrA);
        Integer B = mColorBuilder.getColor(attrB);
        Integer color;
        if (A != null && B != null)
            color = ColorUtils.layer(A, B, alpha);
        else 
            color = def;
        if (color != null && modifier != null)
            color = modifier.apply(color);
        if(color != null) {
            mStates.add(new int[]{ state });
            mColors.add(color);
        }
        return this;
    }

    public synchronized ColorListBuilder addAttr(int[] states, int attr, Integer def) {
        return addAttr(states, attr, def, null);
    }
    public synchronized ColorListBuilder addAttr(int[] states, int attr, Integer def, IFunction<Integer, Integer> modifier) {
        if(states == null)
            states = new int[0];
        Integer color = mColorBuilder.getColor(attr, def, modifier);
        if(color != null) {
            mStates.add(states);
            mColors.add(color);
        }
        return this;
    }

    public synchronized ColorListBuilder addAttr(int[] states, int attrA, int attrB, float alpha, Integer def) {
        return addAttr(states, attrA, attrB, alpha, def, null);
    }

    public synchronized ColorListBuilder addAttr(int[] states, int attrA, int attrB, float alpha, Integer def, IFunction<Integer, Integer> modifier) {
        if(states == null)
            states = new int[0];
        Integer A = mColorBuilder.getColor(attrA);
        Integer B = mColorBuilder.getColor(attrB);
        Integer color;
        if (A != null && B != null)
            color = ColorUtils.layer(A, B, alpha);
        else
            color = def;
        if (color != null && modifier != null)
            color = modifier.apply(color);
        if(color != null) {
            mStates.add(states);
            mColors.add(color);
        }
        return this;
    }
    
    /**
     * The outer array is new, but each inner array is the same instance that was added.
     */
    public synchronized int[][] buildStates() {
        int size = mStates.size();
        int states[][] = new int[size][];
        for(int a = 0; a < size; a++)
            states[a] = mStates.get(a);
        return states;
    }
    
    public synchronized int[] buildColors() {
        int size = mColors.size();
        int colors[] = new int[size];
        for(int a = 0; a < size; a++)
            colors[a] = mColors.get(a);
        return colors;
    }
    
    /**
     * ColorStateList picks the first state set that matches, so insertion order matters: an empty
     * set added early hides every later entry.
     */
    public synchronized ColorStateList buildList() {
        return new ColorStateList(buildStates(), buildColors());
    }
    
}
