// Stands in for overscroll-decor's ViewPagerOverScrollDecorAdapter (me.everything:overscroll-decor-android).
package me.everything.android.ui.overscroll.adapters;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerOverScrollDecorAdapter extends OverScrollDecorAdapter {
    public ViewPagerOverScrollDecorAdapter(ViewPager viewPager) {
        super(viewPager);
    }
}
