/*
 * Shows a close control whose bubble background fades between fully transparent and the alpha of a
 * theme color, with its icon tinted by a second theme color. initialize reads both colors once,
 * bindHolder wires the views and applies the stored selection, and select/unselect animate the
 * background alpha from whatever is currently drawn. One ValueAnimator is reused for every fade,
 * and value always mirrors the alpha last pushed to the background drawable. Clicks on the root
 * view are forwarded to a listener that can be set at any time.
 */
package com.dorrelor.explorer.inflater;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.dorrelor.explorer.R;
import com.zenvitec.holder.ViewHolder;
import com.zenvitec.tools.ImageTools;
import com.zenvitec.views.BubbleCardView;
import com.zenvitec.views.drawable.BubbleCardDrawable;

public class CloseLayout extends ViewHolder{

    /**
     * Read at click time by the handler set in bindHolder, so it can be set before or after
     * binding; while null, clicks do nothing.
     */
    private View.OnClickListener onClickListener;

    private BubbleCardView backgroundView;
    private BubbleCardDrawable backgroundDrawable;

    private ImageView imageView;

    private ValueAnimator animator;

    /**
     * value is the alpha currently applied to the background; minValue and maxValue bound the
     * fade, e.g. 0 and 204 for a theme color of 0xCC123456.
     */
    private int value, minValue, maxValue;
    private @ColorInt int color;
    private @ColorInt int imageColor;

    /**
     * Kept even before the views exist, so bindHolder can apply it once backgroundDrawable is
     * available.
     */
    private boolean selected;

    public CloseLayout(Context context) {
        super(context);

        initialize();
    }

    public CloseLayout(ViewGroup parent) {
        super(parent);

        initialize();
    }

    private void initialize(){
        try{
            // Every color starts at 0, so if reading the theme throws, minValue and maxValue both
            // stay 0 and the background never becomes visible.
            @ColorInt int def  = 0;
            color = def;
            imageColor = def;
            minValue = Color.alpha(def);
            maxValue = minValue;

            int[] attrs = {
                    R.attr.colorOnPrimary,
                    R.attr.indicatorColorDarkenHard
            };
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
            // Indices follow the order of attrs: 1 is indicatorColorDarkenHard and 0 is
            // colorOnPrimary; the fallback maxValue is still 0 here.
            color = typedArray.getColor(1, maxValue);
            imageColor = typedArray.getColor(0, imageColor);
            typedArray.recycle();

            maxValue = Color.alpha(color);
        }catch (Exception ignored){
        }

    }

    @Override
    public View createHolder(ViewGroup parent) {
        return inflateLayout(R.layout.close_item, true, false);
    }

    @Override
    public void bindHolder(View view) {
        // The wrapper looks up onClickListener on each click instead of capturing it, so a later
        // setOnClickListener still takes effect.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });

        backgroundView = (BubbleCardView) findViewById(R.id.close_item_bubble_layout);
        backgroundDrawable = backgroundView.getDrawable();

        imageView = (ImageView) findViewById(R.id.close_item_image);
        try{
            Drawable drawable = imageView.getDrawable();
            // The image is replaced by the copy returned by ImageTools.copyDrawable before the
            // color filter is applied; any failure leaves the original drawable.
            if(drawable != null)drawable = ImageTools.copyDrawable(drawable);
            if(drawable != null)imageView.setImageDrawable(drawable);
        }catch (Exception ignored){
        }

        // An imageColor of 0 means the theme lookup gave nothing, so the icon keeps its own
        // colors.
        if(imageColor != 0)imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);

        // A setSelected call made before binding only stored the flag because backgroundDrawable
        // was null, so the state is applied here.
        setSelected(selected);
    }

    public void setSelected(boolean selected){
        this.selected = selected;
        try{
            if(backgroundDrawable != null) {
                // Jumps straight to minValue or maxValue without animating, and leaves any running
                // animator alone.
                if(!selected) {
                    value = minValue;
                    backgroundDrawable.setColor(getColor(color, value));
                }else {
                    value = maxValue;
                    backgroundDrawable.setColor(getColor(color, value));
                }
            }
        }catch (Exception ignored){
        }
    }

    public void select(boolean animate){
        if(selected)return;
        selected = true;

        try{
            // Starting from the drawn alpha lets a fade that is interrupted midway, e.g. at alpha
            // 90, continue from 90 instead of restarting from minValue.
            value = Color.alpha(backgroundDrawable.getColor());

            setupAnimator();
            if(animator == null)return;

            animator.setIntValues(value, maxValue);

            if(animate) {
                animator.start();
            }else{
                // end() drives the animator to its final value, so the update listener sets the
                // end alpha at once.
                animator.end();
            }
        }catch (Exception ignored){
        }
    }

    public void unselect(boolean animate){
        if(!selected)return;
        selected = false;

        try{
            value = Color.alpha(backgroundDrawable.getColor());

            setupAnimator();
            if(animator == null)return;

            animator.setIntValues(value, minValue);

            if(animate){
                animator.start();
            }else{
                animator.end();
            }
        }catch (Exception ignored){
        }
    }

    private void setupAnimator(){
        // Cancelling first stops an opposite fade that is still running from overwriting value and
        // the color.
        if(animator != null && animator.isRunning())animator.cancel();

        if(animator == null)animator = ValueAnimator.ofInt();
        animator.setDuration(150);
        // Listeners are cleared before one is added, so the reused animator never runs several
        // listeners per frame.
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(animation == null)return;
                try{
                    value = (int) animation.getAnimatedValue();

                    @ColorInt int color = getColor(CloseLayout.this.color, value);
                    if(backgroundDrawable != null)backgroundDrawable.setColor(color);
                }catch (Exception ignored){
                }

            }
        });
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.onClickListener = listener;
    }

    /**
     * Keeps the RGB of color and replaces only its alpha, e.g. 0xCC336699 with alpha 0 gives
     * 0x00336699.
     */
    private static @ColorInt int getColor(@ColorInt int color, int alpha){
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

}
