/*
 * Keeps one app-wide tint color, read from the theme's colorPrimary, and paints it onto drawables
 * and image views with a SRC_ATOP color filter. Static helpers forward to the singleton made by
 * init and fall back to the untouched input or transparent when it is missing. When dynamically
 * changeable, tinted objects and listeners are kept in lists and retinted by callUpdate after
 * setColor; otherwise those lists are cleared and tinting is one-shot. init switches that mode
 * off, so the lists stay empty unless setDynamicallyChangeable(true) is called afterwards.
 */
package com.dorrelor.explorer.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;

import java.util.ArrayList;

public class ColorManager {
    private static ColorManager manager;

    /**
     * The first call creates the manager and turns tracking off; later calls only swap the context
     * used for loading resources and reading the theme, leaving color and mode unchanged.
     */
    public static ColorManager init(Context context){
        if(manager == null){
            manager = new ColorManager(context);
            manager.setDynamicallyChangeable(false);
        }
        else manager.setContext(context);
        return manager;
    }
    public static ColorManager get(){return manager;}
    public static void update(){
        if(manager != null) manager.callUpdate();
    }
    public static int getColor(){
        try {
            if(manager != null) return manager.getCurrentColor();
        }
        catch (Exception e){}
        return Color.TRANSPARENT;
    }
    public static int getColor(int fallback){
        try {
            if(manager != null) return manager.getCurrentColor();
        }
        catch (Exception e){}
        return fallback;
    }

    /**
     * Returns null without a manager because loading a resource needs its context.
     */
    public static Drawable apply(int res){
        if(manager != null) return manager.applyTo(res);
        return null;
    }
    public static Drawable apply(Drawable drawable){
        if(manager != null) return manager.applyTo(drawable);
        return drawable;
    }
    public static ImageView apply(ImageView imageView){
        if(manager != null) return manager.applyTo(imageView);
        return imageView;
    }

    public static Drawable clear(Drawable drawable){
        if(manager != null) return manager.clearFrom(drawable);
        return drawable;
    }
    public static ImageView clear(ImageView imageView){
        if(manager != null) return manager.clearFrom(imageView);
        return imageView;
    }



    private Context context;
    private int color;
    private boolean dynamicallyChangeable;
    private ArrayList<OnUpdateColors> colorListeners;
    private ArrayList<Drawable> drawables;
    private ArrayList<ImageView> imageViews;

    public ColorManager(Context context) {
        setContext(context);
        resetColors();
        colorListeners = new ArrayList<>();
        drawables = new ArrayList<>();
        imageViews = new ArrayList<>();
    }
    public void setContext(Context context){this.context = context;}
    public Context getContext(){return this.context;}
    public int getCurrentColor(){return color;}
    public void setColor(int color){
        this.color = color;
        this.callUpdate();
    }
    /**
     * Only index 0, colorPrimary, is read; on any failure, such as a null context, the color keeps
     * its earlier value, which starts at 0, the same int as Color.TRANSPARENT.
     */
    public void resetColors(){
        try {
            TypedArray themeColor = context.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
            this.color = themeColor.getColor(0, Color.TRANSPARENT);
            themeColor.recycle();
        }
        catch (Exception e){}
        callUpdate();
    }
    /**
     * Turning tracking off clears every registered listener, drawable and image view, so none of
     * them follows later color changes.
     */
    public synchronized void setDynamicallyChangeable(boolean state){
        dynamicallyChangeable = state;
        if(!dynamicallyChangeable){
            dispatch();
        }
    }

    /**
     * Each group is pushed in its own try, so an exception stops only the rest of that group.
     * Re-applying goes through applyTo, whose add step finds the object already listed and adds
     * nothing, so the list being looped over does not grow.
     */
    public synchronized void callUpdate(){
        if(!dynamicallyChangeable){
            dispatch();
            return;
        }
        try {
            for (OnUpdateColors colorListener : colorListeners) {
                colorListener.onUpdateColor(this.color);
            }
        }
        catch (Exception e){}
        try {
            for (Drawable each : drawables){
                applyTo(each);
            }
        }
        catch (Exception e){}
        try {
            for (ImageView each : imageViews){
                applyTo(each);
            }
        }
        catch (Exception e){}
    }
    public synchronized void dispatch(){
        try {
            colorListeners.clear();
            drawables.clear();
            imageViews.clear();
        }
        catch (Exception e){}
    }

    /**
     * Mutating the freshly loaded drawable gives it its own state, so the filter does not tint
     * other drawables loaded from the same resource.
     */
    public Drawable applyTo(int res){
        Drawable drawable = null;
        try {
            drawable = ContextCompat.getDrawable(context, res);
            if(drawable != null) try {
                drawable = drawable.mutate();
            }
            catch (Exception e){}
            return applyTo(drawable);
        }
        catch (Exception e){}
        return null;
    }
    /**
     * SRC_ATOP draws the color only over the drawable's non-transparent pixels, keeping its shape;
     * the mutated instance is returned and, in tracking mode, stored for later updates.
     */
    public Drawable applyTo(Drawable drawable){
        if(drawable == null) return null;

        try {
            drawable = drawable.mutate();
        }
        catch (Exception e){}
        try {
            if(dynamicallyChangeable) addDrawable(drawable);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        catch (Exception e){}
        return drawable;
    }
    public ImageView applyTo(ImageView imageView){
        try {
            if(dynamicallyChangeable) addImageView(imageView);
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        catch (Exception e){}
        return imageView;
    }

    /**
     * Removes the filter entirely rather than restoring an earlier one; a null input is caught and
     * returned as null.
     */
    public Drawable clearFrom(Drawable drawable){
        try {
            if(dynamicallyChangeable) removeDrawable(drawable);
            drawable.clearColorFilter();
        }
        catch (Exception e){}
        return drawable;
    }
    public ImageView clearFrom(ImageView imageView){
        try {
            if(dynamicallyChangeable) removeImageView(imageView);
            imageView.clearColorFilter();
        }
        catch (Exception e){}
        return imageView;
    }

    /**
     * The listener always receives the current color at once, but is kept for later updates only
     * in tracking mode, and never twice.
     */
    public synchronized void addOnUpdateListener(OnUpdateColors listener){
        try {
            if(listener != null) listener.onUpdateColor(color);
        }
        catch (Exception e){}
        if(!dynamicallyChangeable) return;
        try {
            if(listener != null && !colorListeners.contains(listener)) colorListeners.add(listener);
        }
        catch (Exception e){}
    }
    public synchronized void removeOnUpdateListener(OnUpdateColors listener){
        if(!dynamicallyChangeable) return;
        try {
            if(listener != null && colorListeners.contains(listener)) colorListeners.remove(listener);
        }
        catch (Exception e){}
    }

    /**
     * Works only in tracking mode; the contains check keeps each drawable listed once.
     */
    public synchronized void addDrawable(Drawable drawable){
        if(!dynamicallyChangeable) return;
        try {
            if(drawable != null && !drawables.contains(drawable)) drawables.add(drawable);
        }
        catch (Exception e){}
    }
    public synchronized void removeDrawable(Drawable drawable){
        if(!dynamicallyChangeable) return;
        try {
            if(drawable != null && drawables.contains(drawable)) drawables.remove(drawable);
        }
        catch (Exception e){}
    }
    public synchronized void removeImageView(ImageView imageView){
        if(!dynamicallyChangeable) return;
        try {
            if(imageView != null && imageViews.contains(imageView)) imageViews.remove(imageView);
        }
        catch (Exception e){}
    }
    public synchronized void addImageView(ImageView imageView){
        if(!dynamicallyChangeable) return;
        try {
            if(imageView != null && !imageViews.contains(imageView)) imageViews.add(imageView);
        }
        catch (Exception e){}
    }



    /**
     * Callback for tracked color changes, given the new color int.
     */
    public interface OnUpdateColors{
        public void onUpdateColor(int newColor);
    }
}
