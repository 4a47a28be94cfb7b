/*
 * Gives ViewPager pages a depth effect: a page moving right fades, shrinks toward MIN_SCALE and is
 * shifted back so it seems to sink in place, the page at or left of centre shows normally, and
 * pages more than one width away are hidden.
 */
package com.dorrelor.utility.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int w = view.getWidth();
        if(position < -1){
            view.setAlpha(0);
        }else if(position > 0){
            if(position <= 1){
                view.setAlpha(1 - position);
                view.setTranslationX(w * -position);
                // Scale falls linearly from 1 at position 0 to 0.75 at 1; at 0.5 it is 0.5 * 0.25
                // + 0.75 = 0.875, with alpha 0.5 and translation -w/2.
                float scale = (1 - Math.abs(position)) * 0.25f + MIN_SCALE;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }else{
                view.setAlpha(0);
            }
        }else{
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }
    }
}
