package com.dorrelor.explorer.interfaces;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.dorrelor.utility.interfaces.Applicable;

import java.io.File;

/**
 * Action run on a target file (e.g. paste into a folder). Actions without state have nothing to
 * apply onto a copy.
 */
public interface Executable extends Applicable {

    Drawable getImageDrawable();

    boolean willModify();

    boolean switchOnClick();

    boolean execute(File file, Bundle extra);

    @Override
    default void applyTo(Object target) {}
}
