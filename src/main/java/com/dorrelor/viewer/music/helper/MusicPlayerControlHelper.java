/*
 * Binds the play/pause, previous and next buttons of the player's control bar to the
 * MusicController and keeps their look in step with playback and the palette. Clicks go to the
 * controller; the onStateChanged, onSkipToPrevious and onSkipToNext callbacks refresh the
 * play/pause icon and give the matching control a short pulse. Colors arrive through onSetup and
 * onUpdateDesign from MusicPlayerDesignHelper and tint the content layout background, the
 * play/pause circle and its icon, with a SimpleColorAnimator smoothing background changes after
 * the first update.
 */
package com.dorrelor.viewer.music.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.helper.ColorHelper;
import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.zenvitec.animator.SimpleColorAnimator;

public class MusicPlayerControlHelper extends MusicListener implements MusicPlayerDesignHelper.OnUpdateListener {

    private Context context;
    private View contentView;

    private ConstraintLayout contentLayout;

    private ViewGroup playPauseLayout;
    private ImageView playPauseButton;

    private ViewGroup skipToPreviousLayout;
    private ImageView skipToPreviousButton;

    private ViewGroup skipToNextLayout;
    private ImageView skipToNextButton;

    private MusicPlayerDesignHelper designHelper;
    private ColorHelper colorHelper;
    private SimpleColorAnimator colorAnimator;

    /**
     * Takes the context from the view itself; a null view reaches the other constructor and
     * throws.
     */
    public MusicPlayerControlHelper(View view) {
        this(view != null ? view.getContext() : null, view);
    }

    public MusicPlayerControlHelper(Context context, View content) {
        // Every control is looked up inside this view, so it must be present.
        if(content == null)
            throw new NullPointerException("No content view");

        // Falls back to the content view's context when none is given.
        this.context = context != null ? context : content.getContext();

        contentView = content;

        // Failures while binding are swallowed; a missing button stops binding at that point and
        // leaves the later click handlers unset.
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
        View view = contentView;
        if(view != null)
            return view.findViewById(id);
        return null;
    }

    public void create() {

        contentLayout = (ConstraintLayout) findViewById(R.id.music_player_controller_content_layout);

        playPauseLayout = (ViewGroup) findViewById(R.id.music_player_controller_play_pause_layout);
        playPauseButton = (ImageView) findViewById(R.id.music_player_controller_play_pause);

        skipToPreviousLayout = (ViewGroup) findViewById(R.id.music_player_controller_skip_to_previous_layout);
        skipToPreviousButton = (ImageView) findViewById(R.id.music_player_controller_skip_to_previous);

        skipToNextLayout = (ViewGroup) findViewById(R.id.music_player_controller_skip_to_next_layout);
        skipToNextButton = (ImageView) findViewById(R.id.music_player_controller_skip_to_next);


        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MusicController controller = getMusicController();
                if(controller == null)
                    return;

                // Only the PLAYING state pauses; any other state starts playback.
                if(controller.getState() == MusicController.MediaState.PLAYING)
                    controller.setState(MusicController.MediaState.PAUSED);
                else
                    controller.setState(MusicController.MediaState.PLAYING);

            }
        });

        skipToPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MusicController controller = getMusicController();
                if(controller == null)
                    return;

                controller.skipToPrevious();

            }
        });

        skipToNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MusicController controller = getMusicController();
                if(controller == null)
                    return;

                controller.skipToNext();

            }
        });

    }

    /**
     * Pulses the view: its scale grows by 0.1 over 200 ms, then drops by 0.1 over 200 ms, ending
     * where it began. A null view or an animator error is ignored.
     */
    private void animateView(View view) {

        if(view == null)
            return;

        try {

            new AdditiveAnimator()
                    .target(view)
                    .scaleBy(0.1f).setDuration(200).then().scaleBy(-0.1f).setDuration(200)
                    .start();

        } catch (Exception e) {}

    }

    @Override
    public void onUpdateDesign(ColorHelper colorHelper, boolean full) {
        updateColors(full);
        updateUIElements();
    }

    @Override
    public void onStateChanged(MusicController.MediaState state) {
        super.onStateChanged(state);
        // Updates the icon for the new state before pulsing the play/pause circle.
        updateUIElements();
        animateView(playPauseLayout);
    }

    @Override
    public boolean onSkipToPrevious() {
        animateView(skipToPreviousLayout);
        // The pulse plays before the call is passed up, and the parent's return value is kept.
        return super.onSkipToPrevious();
    }

    @Override
    public boolean onSkipToNext() {
        animateView(skipToNextLayout);
        return super.onSkipToNext();
    }

    private int getDefaultColor() {
        try {
            Context context = this.context;
            if(context != null) {
                return ContextCompat.getColor(context, R.color.colorDefault);
            }
        }catch (Exception e) {}
        // Opaque black is used when there is no context or the resource lookup throws.
        return 0xff000000;
    }

    private void updateColors() {
        updateColors(true);
    }

    private void updateColors(boolean full) {
        int backgroundColor = colorHelper != null ? colorHelper.colorPrimaryDark : getDefaultColor();

        // The first call, or any call with full false, sets the color directly and seeds a new
        // 1000 ms animator; later full updates animate from that color, and both the frames and
        // the final frame only repaint the layout background.
        if (colorAnimator != null && full) {
            final int color = backgroundColor;
            colorAnimator.setListener(new SimpleColorAnimator.Listener() {
                @Override
                public void update(int currentColor) {
                    setColor(currentColor, false);
                }

                @Override
                public void finish() {
                    setColor(color, true);
                }
            });
            colorAnimator.animateTo(backgroundColor);
        } else {
            setColor(backgroundColor, true);
            colorAnimator = new SimpleColorAnimator(1000, backgroundColor);
        }

        // Icons and tints are refreshed after every color change, so the circle and icon pick up
        // the new palette.
        updateUIElements();

    }

    public void updateUIElements() {

        try {
            MusicController controller = getMusicController();
            if (controller != null) {
                // The icon follows the controller's state; with no controller the current icon is
                // kept.
                if(controller.getMediaState() == MusicController.MediaState.PLAYING) {
                    playPauseButton.setImageResource(R.mipmap.ic_pause);
                } else {
                    playPauseButton.setImageResource(R.mipmap.ic_play);
                }
            }
        }catch (Exception e) {}

        // Without a palette the circle is white and the icon uses the default color.
        int playPause = colorHelper != null ? colorHelper.colorPrimary : 0xffffffff;
        int skipToNext = colorHelper != null ? colorHelper.colorPrimaryDark : getDefaultColor();
        int skipToPrevious = colorHelper != null ? colorHelper.colorAccent : getDefaultColor();

        try {
            if(playPauseButton != null) {
                // SRC_IN keeps each drawable's shape and replaces its color: the circle background
                // takes colorPrimary and the icon takes colorAccent.
                playPauseLayout.getBackground().setColorFilter(playPause, PorterDuff.Mode.SRC_IN);
                playPauseButton.getDrawable().setColorFilter(skipToPrevious, PorterDuff.Mode.SRC_IN);
            }
        }catch (Exception e) {}

    }

    /**
     * Only the content layout background is repainted, whatever the flag.
     */
    public void setColor(int color, boolean changeNavigationBar) {

        try {
            setBackgroundColor(color);
        } catch (Exception e) {}

    }

    public void setBackgroundColor(int color) {
        try {
            if (contentLayout != null)
                contentLayout.setBackgroundColor(color);
        } catch (Exception e) {}
    }

}
