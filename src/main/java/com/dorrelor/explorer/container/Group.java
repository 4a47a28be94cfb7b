/*
 * Base class for a selectable group that carries a name and an image, each given either as a
 * resource id or as a direct value, and that reports changes. The constructors store these values
 * and then run the create and load hooks, while the copy constructor copies another group and runs
 * only create. Each setter compares the old and new value and calls update only on a change.
 * update runs onUpdate and then notifies the lazily created Listener on the main thread. Hook
 * Exceptions are printed and do not reach the caller.
 */
package com.dorrelor.explorer.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.dorrelor.utility.interfaces.Listener;
import com.zenvitec.tools.ImageTools;

public abstract class Group {

    /**
     * -1 marks an unset resource id, because getName and getImage only resolve ids of 0 or more.
     */
    private int nameId = -1;
    private String name;
    private int imageId = -1;
    private Drawable image;
    private Bitmap bitmap;

    private Context context;
    private boolean selected;

    private Listener updateListener;

    /**
     * create and load run from the superclass constructor. So when onCreate and onLoad fire,
     * subclass field initializers and constructor bodies have not run yet.
     */
    public Group(@NonNull Context context){
        this.context = context;

        create();
        load();
    }

    public Group(Context context, @StringRes int nameId, @DrawableRes int imageId){
        this.context = context;
        this.nameId = nameId;
        this.imageId = imageId;

        create();
        load();
    }

    public Group(Context context, String name, Drawable image){
        this.context = context;
        this.name = name;
        this.image = image;

        create();
        load();
    }

    public Group(Group g){
        // With a null source the new group keeps its defaults. load is not called here, so onLoad
        // does not run for copies.
        if(g != null)
            g.applyTo(this);
        create();
    }

    public void applyTo(Group g){
        applyTo(g, true);
    }

    public void applyTo(Group g, boolean apply_image){
        if(g == null)
            return;

        // The update listener is not copied, so the target keeps its own.
        g.context = context;
        g.selected = selected;
        g.nameId = nameId;
        g.name = name;

        if(apply_image){
            g.imageId = imageId;
            // The drawable goes through ImageTools.copyDrawable, but the bitmap reference is
            // assigned directly, so both groups point at the same Bitmap.
            g.image = ImageTools.copyDrawable(image);
            g.bitmap = bitmap;
        }
    }

    public Context getContext(){
        return context;
    }

    public void setContext(Context c){
        context = c;
    }

    /**
     * @return if this is the active group
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Set the selected status of this group
     * @param selected is selected
     */
    public void setSelected(boolean selected){
        // The hooks run before the field changes. Going from false to true calls onSelect, then
        // stores true, then calls update. Setting the value it already has does nothing.
        boolean request = this.selected != selected;
        if(!this.selected && selected)
            select();
        if(this.selected && !selected)
            unselect();
        this.selected = selected;
        if(request)
            update();
    }

    /**
     * @param nameId updates the name resource ID
     */
    public void setNameId(@StringRes int nameId){
        boolean request = this.nameId != nameId;
        this.nameId = nameId;
        if(request)
            update();
    }

    public void setName(String text) {
        // The comparison is by reference, so a different String with equal content still triggers
        // update.
        boolean request = this.name != text;
        this.name = text;
        if(request)
            update();
    }

    /**
     * @param imageId updates the image resource ID
     */
    public void setImageId(@DrawableRes int imageId){
        boolean request = this.imageId != imageId;
        this.imageId = imageId;
        if(request)
            update();
    }

    public void setImage(Drawable d){
        boolean request = image != d;
        image = d;
        if(request)
            update();
    }

    public void setBitmap(Bitmap bmp) {
        boolean request = bitmap != bmp;
        bitmap = bmp;
        if(request)
            update();
    }

    /**
     * @param c the used context for getting the name
     * @return the name of this group loaded by its id
     */
    public String getName(Context c){
        // A non-null context replaces the stored one and is reused by later calls.
        if(c != null)
            context = c;
        return getName();
    }

    public String getName(){
        try{
            // A direct name wins over nameId. With neither set, or when the lookup throws, the
            // result is "".
            if(name != null && name.length() > 0)
                return name;
            if(context != null && nameId >= 0)
                return context.getString(nameId);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param c the used context for getting the image
     * @return the image of this group loaded by its id
     */
    public Drawable getImage(Context c){
        if(c != null)
            context = c;
        return getImage();
    }

    public Drawable getImage(){
        try{
            // A direct drawable wins over imageId. The result is null when neither is set or when
            // the lookup throws.
            if(image != null)
                return image;
            if(context != null && imageId >= 0)
                return ContextCompat.getDrawable(context, imageId);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean hasDrawableImage() {
        // The bitmap is ignored, so a group that has only a bitmap reports false.
        return imageId >= 0 || image != null;
    }

    /**
     * Called when this group will be selected
     */
    private void select(){
        try{
            onSelect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when this group was unselected
     */
    private void unselect(){
        try{
            onUnselect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when this group will be created
     */
    public void create(){
        try{
            onCreate();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when this group will be loaded
     */
    public void load(){
        try{
            onLoad();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when this group will be updated
     */
    public void update(){
        try{
            onUpdate();
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            if(updateListener != null){
                // On the main looper the listener runs inline; on any other thread it is handed to
                // Listener.runOnUiThread.
                boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
                if(mainThread)
                    updateListener.run();
                else
                    updateListener.runOnUiThread();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Listener getUpdateListener() {
        // The listener is created on first request, so callers can attach to it before any update.
        // After removeUpdateListener, the next call creates a new one.
        if(updateListener == null)
            updateListener = new Listener();
        return updateListener;
    }

    public void removeUpdateListener(){
        updateListener = null;
    }

    /**
     * Optional hooks that do nothing by default; setSelected calls them before it stores the new
     * state.
     */
    public void onSelect(){
    }

    public void onUnselect(){
    }

    public abstract void onCreate();
    public abstract void onLoad();
    public abstract void onUpdate();

}
