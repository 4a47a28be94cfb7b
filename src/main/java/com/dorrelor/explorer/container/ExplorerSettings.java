/*
 * Holds the display and navigation options of one explorer view, plus callbacks that supply a
 * description, icon and color for each item. applyTo copies every option onto another
 * ExplorerSettings, and newInstanceFallback gives a fresh default instance to copy into. Callers
 * change options through setters and then call update, which runs the single registered listener
 * so the view can read them again. The image callbacks form a chain that subclasses can override
 * at any step: a resource id first, then a bitmap, then a drawable.
 */
package com.dorrelor.explorer.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.dorrelor.explorer.helper.StorageLoadingHelper;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.interfaces.Applicable;

import java.io.File;

public class ExplorerSettings implements Applicable {

    /**
     * This is the single listener run by update. applyTo does not copy it, so a target keeps its
     * own listener.
     */
    private Runnable updateListener;

    //Settings
    private String type = null;
    /**
     * Every boolean option defaults to the permissive value, and type and title start as null.
     */
    private boolean hasBackstack = true;
    private boolean canEnterFolder = true;
    private boolean canEnterFile = true;
    private boolean dynamicTitle = true;
    private String title = null;
    private boolean hasCertainPath = true;
    private String homeText = "/";
    private boolean canSwitchStorage = true;
    private boolean hasActionButton = true;

    public ExplorerSettings() {

    }

    @Override
    public void applyTo(Object o) {
        // Any other object, including null, is left untouched and no error is raised.
        if(!(o instanceof ExplorerSettings))
            return;
        ExplorerSettings e = (ExplorerSettings)o;

        e.type = type;
        e.hasBackstack = hasBackstack;
        e.canEnterFolder = canEnterFolder;
        e.canEnterFile = canEnterFile;
        e.dynamicTitle = dynamicTitle;
        e.title = title;
        e.hasCertainPath = hasCertainPath;
        e.homeText = homeText;
        e.canSwitchStorage = canSwitchStorage;
        e.hasActionButton = hasActionButton;
    }

    @Override
    public Object newInstanceFallback() {
        return new ExplorerSettings();
    }

    public void update() {
        // The field is read once into a local, so a setUpdateListener(null) that races in between
        // the check and the call cannot cause a NullPointerException.
        Runnable updateListener = this.updateListener;
        if(updateListener != null)
            updateListener.run();
    }

    public void setUpdateListener(Runnable updateListener) {
        this.updateListener = updateListener;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean hasBackstack() {
        return hasBackstack;
    }

    public void setHasBackstack(boolean hasBackstack) {
        this.hasBackstack = hasBackstack;
    }

    public boolean isCanEnterFolder() {
        return canEnterFolder;
    }

    public void setCanEnterFolder(boolean canEnterFolder) {
        this.canEnterFolder = canEnterFolder;
    }

    public boolean canEnterFile() {
        return canEnterFile;
    }

    public void setCanEnterFile(boolean canEnterFile) {
        this.canEnterFile = canEnterFile;
    }

    public boolean isDynamicTitle() {
        return dynamicTitle;
    }

    public void setDynamicTitle(boolean dynamicTitle) {
        this.dynamicTitle = dynamicTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasCertainPath() {
        return hasCertainPath;
    }

    public void setHasCertainPath(boolean hasCertainPath) {
        this.hasCertainPath = hasCertainPath;
    }

    public String getHomeText() {
        return homeText;
    }

    public void setHomeText(String homeText) {
        this.homeText = homeText;
    }

    public boolean canSwitchStorage() {
        return canSwitchStorage;
    }

    public void setCanSwitchStorage(boolean canSwitchStorage) {
        this.canSwitchStorage = canSwitchStorage;
    }

    public boolean hasActionButton() {
        return hasActionButton;
    }

    public void setHasActionButton(boolean hasActionButton) {
        this.hasActionButton = hasActionButton;
    }

    /**
     * Will be called by adapter to fetch the description
     */
    public String getDescription(Context c, File path, int id) {
        // Returns the path string as given: new File("/sdcard/Music") gives "/sdcard/Music". A
        // null path, or one whose path string is empty, gives null.
        if(path != null){
            String name = path.getPath();
            if(name != null && name.length() > 0)
                return name;
        }
        return null;
    }

    /**
     * Will be called by adapter to fetch the resource ID
     */
    @DrawableRes
    public int getImageId(Context c, File path, int id) {
        // Any exception from the helper becomes 0, which sends the adapter on to the bitmap and
        // drawable fallbacks.
        try{
            return StorageLoadingHelper.getStorageImage(c, path, id);
        }catch (Exception e){
            int sdkVersion = Build.VERSION.SDK_INT;
        }

        return 0;
    }

    /**
     * Will be called by adapter to fetch the image color
     */
    @ColorInt
    public int getImageColor(Context c, File path, int id) {
        // The context, path and id are ignored, so every item gets the same color. On an exception
        // 0 is returned, which as a ColorInt is fully transparent.
        try{
            return ColorManager.getColor();
        }catch (Exception e){}

        return 0;
    }

    /**
     * Will be called by adapter to fetch the image if getImageId returns 0
     */
    public Bitmap getImageBitmap(Context c, File path, int id) {
        // The base implementation supplies no bitmap, so a subclass must override this for the
        // second step of the chain to yield anything.
        return null;
    }

    /**
     * Will be called by adapter to fetch the image if getImageId returns 0 and getImageBitmap too
     */
    public Drawable getImageDrawable(Context c, File path, int id) {
        // The base implementation supplies no drawable either, so unless a subclass overrides a
        // step, nothing in the chain follows a failed getImageId.
        return null;
    }

}
