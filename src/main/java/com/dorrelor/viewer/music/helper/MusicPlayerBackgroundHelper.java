/*
 * Drives the music player activity's backdrop: the window background, system bar colors and task
 * color follow the palette from MusicPlayerDesignHelper, and a blurred copy of the current cover
 * fades into a FadeImageView. The design helper first calls onSetup to hand over itself and its
 * ColorHelper, then calls onUpdateDesign on each change; before onSetup the image path does
 * nothing and colors use the default. Color changes animate through a SimpleColorAnimator once one
 * exists, and blurring runs in a single reused BackgroundTask that is stopped and restarted for
 * each new cover.
 */
package com.dorrelor.viewer.music.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.helper.ColorHelper;
import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.dorrelor.utility.tools.BackgroundTask;
import com.dorrelor.utility.tools.Blur;
import com.zenvitec.animator.SimpleColorAnimator;
import com.zenvitec.views.FadeImageView;

import java.util.ArrayList;

public class MusicPlayerBackgroundHelper extends MusicListener implements MusicPlayerDesignHelper.OnUpdateListener {

    /**
     * All view and window work goes through this activity; when it is null those updates are
     * skipped.
     */
    private Activity activity;

    private FadeImageView backgroundView;
    private SimpleColorAnimator colorAnimator;
    private MusicPlayerDesignHelper designHelper;
    private ColorHelper colorHelper;

    private BackgroundTask<Bitmap> backgroundLoader;

    /**
     * Starts true; flipping it through setBackgroundEnabled immediately shows or hides the blurred
     * cover.
     */
    private boolean backgroundEnabled = true;

    public MusicPlayerBackgroundHelper(Activity activity) {
        this.activity = activity;
        // Failures during view lookup are swallowed, leaving backgroundView null if the view is
        // missing or of another type, so the image path later does nothing.
        try {
            create();
        } catch (Exception e) {}
    }

    @Override
    public void onSetup(MusicPlayerDesignHelper designHelper, ColorHelper colorHelper) {
        this.designHelper = designHelper;
        this.colorHelper = colorHelper;
    }

    private View findViewById(@IdRes int id) {
        if (activity != null)
            return activity.findViewById(id);
        return null;
    }

    public void create() {
        backgroundView = (FadeImageView) findViewById(R.id.activity_music_player_background_fade);
        // Cross-fades between background images take 500 ms.
        backgroundView.setDuration(500);
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public void setBackgroundEnabled(boolean backgroundEnabled) {
        // Setting the same value returns early, so no redundant fade or blur is started.
        if (this.backgroundEnabled == backgroundEnabled)
            return;

        this.backgroundEnabled = backgroundEnabled;
        updateBackgroundImage(backgroundEnabled, true);
    }

    @Override
    public void onUpdateDesign(ColorHelper colorHelper, boolean full) {
        updateColors(full);
        // The cover is shown only when enabled and the controller has a current track; with no
        // controller, the enabled flag alone decides.
        boolean show = backgroundEnabled;
        if(show) {
            MusicController controller = getMusicController();
            if(controller != null) {
                show = controller.getCurrentMusic() != null;
            }
        }
        updateBackgroundImage(show, full);
    }

    private int getDefaultColor() {
        try {
            Context context = activity;
            if(context != null) {
                return ContextCompat.getColor(context, R.color.colorDefault);
            }
        }catch (Exception e) {}
        // Opaque black is used when there is no activity or the resource lookup throws.
        return 0xff000000;
    }

    private void updateColors() {
        updateColors(true);
    }

    private void updateColors(boolean full) {
        // The palette's dark primary, or the default color until onSetup supplies a ColorHelper.
        int backgroundColor = colorHelper != null ? colorHelper.colorPrimaryDark : getDefaultColor();

        // The first call, or any call with full false, jumps straight to the color and seeds a new
        // animator with it. Later full updates animate from that seeded color: frames repaint
        // without touching the task color, and the final frame also updates it.
        if (colorAnimator != null && full) {
            final int color = backgroundColor;
            colorAnimator.setListener(new SimpleColorAnimator.Listener() {
                @Override
                public void update(int currentColor) {
                    setColor(currentColor, false, false);
                }

                @Override
                public void finish() {
                    setColor(color, true, true);
                }
            });
            colorAnimator.animateTo(backgroundColor);
        } else {
            setColor(backgroundColor, true, true);
            colorAnimator = new SimpleColorAnimator(1000, backgroundColor);
        }

    }

    /**
     * Each step has its own try so one failing window call does not stop the others. The status
     * bar is set to 0 and the navigation bar to black whatever color is given; changeStatusBar
     * decides whether the recents task color follows it.
     */
    public void setColor(int color, boolean changeStatusBar, boolean changeNavigationBar) {

        try {
            setBackgroundColor(color);
        }catch (Exception e) {}

        try {
            setStatusBarColor(0);
        }catch (Exception e) {}

        try {
            setNavigationBarColor(Color.BLACK);
        }catch (Exception e) {}

        try {
            if (changeStatusBar)
                setTaskColor(color);
        }catch (Exception e) {}

    }

    public void setBackgroundColor(int color) {
        try {
            if (activity != null)
                activity.getWindow().getDecorView().getRootView().setBackgroundColor(color);
        } catch (Exception e) {}
    }

    public void setStatusBarColor(int color) {
        try {
            if (activity != null && Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                // Flags are touched only when the color differs; clearing translucency and
                // enabling system bar backgrounds lets setStatusBarColor take effect.
                if (window.getStatusBarColor() != color) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                }
            }
        } catch (Exception e) {}
    }

    public void setNavigationBarColor(int color) {
        try {
            if (activity != null && Build.VERSION.SDK_INT >= 21) {
                if (activity.getWindow().getNavigationBarColor() != color)
                    activity.getWindow().setNavigationBarColor(color);
            }
        } catch (Exception e) {}
    }

    public void setTaskColor(int color) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                // No label or icon, only the color shown for this task in the recents screen.
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, color);
                activity.setTaskDescription(taskDescription);
            }
        } catch (Exception e) {}
    }

    private void updateBackgroundImage(boolean enabled, boolean full) {

        // Before onSetup there is no design helper to read the cover from, so nothing changes.
        if(designHelper == null)
            return;

        try {

            Bitmap currentMusicCoverImage = designHelper.getCoverImage();

            if (backgroundView != null) {

                if (enabled && currentMusicCoverImage != null) {

                    // A blur still running for an older cover is stopped, and the same task object
                    // is reused for the new cover.
                    if (backgroundLoader != null)
                        backgroundLoader.stop();

                    if (backgroundLoader == null) {
                        backgroundLoader = new BackgroundTask<Bitmap>() {

                            @Override
                            protected void onLoad(ArrayList<Bitmap> bitmaps) {

                                // A missing or recycled input bitmap ends the load with nothing
                                // displayed.
                                if (bitmaps == null || bitmaps.size() <= 0)
                                    return;

                                Bitmap bitmap = bitmaps.get(0);
                                if (bitmap == null || bitmap.isRecycled())
                                    return;

                                // Cancellation is checked before and after the blur, so a run
                                // stopped for a newer cover never publishes its result.
                                if (isCancelled())
                                    return;

                                Bitmap result = null;

                                result = new Blur(activity,25, 3, 400f).render(bitmap, true, true);

                                if (isCancelled())
                                    return;

                                // Stores the blurred bitmap as the task's values; onFinish then
                                // shows the first bitmap it receives.
                                setValues(result);

                            }

                            @Override
                            protected void onFinish(int result, ArrayList<Bitmap> bitmaps) {

                                if (isCancelled())
                                    return;

                                if (bitmaps == null || bitmaps.size() <= 0)
                                    return;

                                Bitmap resultBitmap = bitmaps.get(0);
                                if (resultBitmap == null || resultBitmap.isRecycled())
                                    return;

                                // Runs only for a run that was not cancelled and produced a usable
                                // bitmap.
                                backgroundView.setImageBitmap(resultBitmap, false, true);

                            }
                        };
                    }

                    backgroundLoader.setValues(currentMusicCoverImage);
                    // Starts after 500 ms; a newer cover arriving within that time stops this run
                    // through the stop call above.
                    backgroundLoader.startDelayed(500);

                } else {

                    // Disabled, or no cover: the current image fades out to nothing.
                    backgroundView.animateTo(null);

                }
            }

        } catch (Exception e) {}

    }

}
