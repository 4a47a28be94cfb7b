/*
 * Shows an ImageDialog for a DrawableAdapter and, on Lollipop and later, grows it out of a circle
 * centred on an anchor view and shrinks it back into that circle. show() builds and shows the
 * dialog, and the dialog's onShow callback starts the reveal. hide() starts the shrinking circle,
 * whose listener destroys the dialog when it stops; when no animation could start, hide() destroys
 * the dialog at once. The showing flag, the dialog and the animator fields are shared by these
 * paths, and a dialog clears them only while it is still the current one.
 */
package com.dorrelor.explorer.dialogs.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.ImageDialog;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.zenvitec.tools.MathTools;

public class ShowcaseHelper {

    /**
     * Holds the most recently started reveal or conceal; stopAnimation ends it.
     */
    private Animator animator;
    private ImageDialog dialog;

    /**
     * True from a successful show() until hide() runs or the current dialog is dismissed; show()
     * does nothing while it is set.
     */
    private boolean showing;

    private final int IMAGE_DIALOG_CONTENT_ID = R.id.image_dialog_content_layout;

    public ImageDialog getDialog(){
        return dialog;
    }

    public boolean isShowing(){
        return showing;
    }

    public void show(Context context, DrawableAdapter drawableAdapter, boolean animate){
        show(context, null, drawableAdapter, animate);
    }

    public void show(Context context, View anchor, DrawableAdapter drawableAdapter, boolean animate){
        show(context, anchor, drawableAdapter, null, animate);
    }

    public void show(Context context, DrawableAdapter drawableAdapter, Drawable def, boolean animate){
        show(context, null, drawableAdapter, def, animate);
    }

    public void show(Context context, View anchor, DrawableAdapter drawableAdapter, Drawable def, boolean animate){
        if(context == null) throw new NullPointerException("Context cannot be null");

        if(showing) return;

        try{
            hide(anchor, false);
        }catch (Exception e){}

        try{
            dialog = new ImageDialog(context, drawableAdapter, def){

                @Override
                protected void onShow(DialogInterface dialog)
                {
                    super.onShow(dialog);

                    try{
                        // Runs once the dialog is shown; the content's width, height and screen
                        // position feed the circle.
                        if(animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ShowcaseHelper.this.startAnimation(anchor, true);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onDismissDialog()
                {
                    super.onDismissDialog();

                    // A stale dialog dismissed after a newer one was shown must not reset the
                    // newer one's state.
                    if(ShowcaseHelper.this.dialog == this){
                        ShowcaseHelper.this.showing = false;
                        ShowcaseHelper.this.dialog = null;
                    }
                }
            };

            dialog.show();

            // Set only after dialog.show() returns; if construction or show throws, the flag stays
            // false and a later call can try again.
            showing = true;
        }catch (Exception e){}
    }

    public void hide(View anchor, boolean animate){
        if(!showing) return;

        try{
            // Cleared first, so a repeated hide() during a running conceal returns at once.
            showing = false;

            boolean result = false;

            try{
                if(animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) result = startAnimation(anchor, false);
            }catch (Exception e){
                e.printStackTrace();
            }

            // result is true only when a conceal started. Its listener then destroys the dialog,
            // so destroying it here is skipped.
            if(!result && dialog != null){
                stopAnimation();

                try{
                    dialog.destroy();
                }catch (Exception e){}

                dialog = null;
            }
        }catch (Exception e){}
    }

    private boolean startAnimation(View anchor, boolean reveal){
        if(dialog == null) return false;

        stopAnimation();

        // Captured so the conceal listener destroys the dialog it was started for, even if the
        // field has been replaced in the meantime.
        final ImageDialog target = dialog;
        View content;
        try{
            content = dialog.findViewById(IMAGE_DIALOG_CONTENT_ID);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        if(content == null) return false;

        int centerX, centerY;

        int radius;

        try{
            int width = content.getWidth();
            int height = content.getHeight();

            if(anchor != null){
                int[] loc = new int[2];

                anchor.getLocationOnScreen(loc);

                // The anchor's centre in screen coordinates, then shifted by the content's screen
                // origin into the content's own coordinates, which createCircularReveal expects.
                centerX = loc[0] + anchor.getWidth() / 2;
                centerY = loc[1] + anchor.getHeight() / 2;

                loc = new int[2];

                content.getLocationOnScreen(loc);

                centerX -= loc[0];
                centerY -= loc[1];

                int contentCenterX, contentCenterY;

                contentCenterX = width / 2;
                contentCenterY = height / 2;

                // The distance from the circle centre to the content centre, plus half the
                // diagonal, reaches every corner wherever the anchor sits. If getDistance gives
                // the axis gaps, an anchor at the top-left of 400 by 300 content gives 250 + 250 =
                // 500.
                radius = (int)Math.hypot(MathTools.getDistance(centerX, contentCenterX), MathTools.getDistance(centerY, contentCenterY)) + (int)Math.hypot(width, height) / 2;
            }else{
                centerX = width / 2;
                centerY = height / 2;

                // Without an anchor the circle starts at the content centre; the full diagonal,
                // 500 for 400 by 300 content, is twice what reaching the corners needs.
                radius = (int)Math.hypot(width, height);
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        try{
            if(reveal){
                // Made visible before the reveal so the growing circle has content to uncover.
                content.setVisibility(View.VISIBLE);

                animator = ViewAnimationUtils.createCircularReveal(
                        content,
                        centerX,
                        centerY,
                        0,
                        radius
                );

                animator.addListener(new AnimatorListenerAdapter()
                {

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        super.onAnimationCancel(animation);

                        try{
                            content.clearAnimation();
                        }catch (Exception e){}
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        try{
                            content.clearAnimation();
                        }catch (Exception e){}
                    }
                });

                // Reveal and conceal both take 300 ms with the shared interpolator from Config.
                animator.setDuration(300);
                animator.setInterpolator(Config.imageRevealAnimationInterpolator);
                animator.start();
            }else{
                animator = ViewAnimationUtils.createCircularReveal(
                        content,
                        centerX,
                        centerY,
                        radius,
                        0
                );

                animator.addListener(new AnimatorListenerAdapter()
                {
                    // Guards against destroying the dialog twice, since a cancelled Animator
                    // reports a cancel and then an end.
                    private boolean finished;
                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        super.onAnimationCancel(animation);

                        try{
                            content.clearAnimation();
                        }catch (Exception e){}

                        finishAnimation();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        try{
                            content.clearAnimation();
                        }catch (Exception e){}

                        finishAnimation();
                    }

                    private void finishAnimation(){
                        if(finished) return;
                        finished = true;

                        try{
                            content.setVisibility(View.INVISIBLE);
                        }catch (Exception e){}

                        try{
                            if(target != null) target.destroy();
                        }catch (Exception e){}

                        // Clears the field only if no newer dialog has taken its place.
                        if(dialog == target) dialog = null;
                    }
                });
                animator.setDuration(300);
                animator.setInterpolator(Config.imageRevealAnimationInterpolator);
                animator.start();
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void stopAnimation(){
        try{
            // end() jumps to the final frame and fires onAnimationEnd, so stopping a running
            // conceal still destroys its dialog.
            if(animator != null && animator.isRunning()) animator.end();
        }catch (Exception e){}
        animator = null;
    }

}
