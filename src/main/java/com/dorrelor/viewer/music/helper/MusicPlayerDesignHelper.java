/*
 * Derives the player's palette from the current track's cover and pushes it to the listeners
 * registered under it. When the set of sub-listeners changes, each one implementing
 * OnUpdateListener gets onSetup with this helper and the shared ColorHelper. On connect, listener
 * change or a newly loaded track, the cover is re-read, the ColorHelper recalculated and
 * onUpdateDesign sent to the same listeners. Only a loaded track triggers a full, animated update;
 * the other two pass full as false.
 */
package com.dorrelor.viewer.music.helper;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.helper.ColorHelper;
import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.container.Music;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.zenvitec.tools.ImageTools;

import java.util.ArrayList;

public class MusicPlayerDesignHelper extends MusicListener {

    private Context context;

    private ColorHelper colorHelper;
    /**
     * lightColor is fixed white and darkColor is the app default color; together they seed the
     * ColorHelper.
     */
    private int lightColor;
    private int darkColor;

    private Bitmap coverImage;

    public MusicPlayerDesignHelper(Context context) {
        this.context = context;
        init();
    }

    public MusicPlayerDesignHelper(Context context, MusicController subListener) {
        super(subListener);
        this.context = context;
        init();
    }

    public MusicPlayerDesignHelper(Context context, MusicListener subListener) {
        super(subListener);
        this.context = context;
        init();
    }

    private int getDefaultColor() {
        try {
            Context context = this.context;
            if(context != null) {
                return ContextCompat.getColor(context, R.color.colorDefault);
            }
        }catch (Exception e) {}
        return 0xff000000;
    }

    private void init() {
        lightColor = 0xffffffff;
        darkColor = getDefaultColor();

        // One ColorHelper for the helper's whole life; the instance handed out in onSetup is the
        // one recalculated later.
        colorHelper = new ColorHelper(lightColor, darkColor);
    }

    public int getLightColor() {
        return lightColor;
    }

    public int getDarkColor() {
        return darkColor;
    }

    public ColorHelper getColorHelper() {
        return colorHelper;
    }

    public Bitmap getCoverImage() {
        return coverImage;
    }

    @Override
    public void onSubListenersChanged() {
        super.onSubListenersChanged();

        ArrayList<MusicListener> subListeners = getSubListeners(true);
        if(subListeners == null)
            return;
        for(MusicListener subListener: subListeners) {
            if(subListener == null)
                continue;
            // An exception from one listener is printed and skipped, so the remaining listeners
            // still get set up.
            try {
                if(subListener instanceof OnUpdateListener)
                    ((OnUpdateListener) subListener).onSetup(this, colorHelper);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onListenerChanged() {
        super.onListenerChanged();
        updateColors(false);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        updateColors(false);
    }

    @Override
    public void onLoaded(Music currentMusic, boolean exists) {
        super.onLoaded(currentMusic, exists);

        // A load for a track that does not exist keeps the previous palette and cover.
        if(!exists)
            return;

        updateColors(true);
    }

    private void updateColors() {
        updateColors(true);
    }

    private void updateColors(boolean full) {

        if(colorHelper == null)
            return;

        // The cover is refreshed first so the palette matches the current track.
        updateCoverImage();

        Bitmap bitmap = coverImage;
        // With a cover the palette is calculated from it, otherwise from darkColor alone;
        // darkColor is passed in both cases.
        if(bitmap != null)
            colorHelper.calculateColors(bitmap, darkColor);
        else
            colorHelper.calculateColors(darkColor);

        ArrayList<MusicListener> subListeners = getSubListeners(true);
        if(subListeners == null)
            return;
        for(MusicListener subListener: subListeners) {
            if(subListener == null)
                continue;
            try {
                if(subListener instanceof OnUpdateListener) {
                    ((OnUpdateListener) subListener).onUpdateDesign(colorHelper, full);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void updateCoverImage() {
        try {
            Bitmap img = null;
            MusicController controller = getMusicController();
            // No controller or no current track leaves the cover null; a track without its own
            // cover gets the bundled placeholder, loaded only when this helper has a context.
            if(controller != null && controller.getCurrentMusic() != null) {
                img = controller.getCurrentMusic().cover;
                if(context != null && img == null)
                    try {
                        img = ImageTools.getBitmap(ContextCompat.getDrawable(controller, R.mipmap.ic_music_cover));
                    }catch (Exception e2) {}
            }
            coverImage = img;
        }catch (Exception e) {
            // Any failure clears the cover, so the palette is then calculated from darkColor
            // alone.
            coverImage = null;
        }
    }

    /**
     * onSetup arrives each time the sub-listener set changes, and onUpdateDesign on every palette
     * update.
     */
    public interface OnUpdateListener {

        void onSetup(MusicPlayerDesignHelper designHelper, ColorHelper colorHelper);

        void onUpdateDesign(ColorHelper colorHelper, boolean full);

    }

}
