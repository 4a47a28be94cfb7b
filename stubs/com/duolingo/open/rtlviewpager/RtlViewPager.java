// Stands in for RtlViewPager (com.duolingo.open:rtl-viewpager): a ViewPager whose pages run from right to left in an RTL layout.
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

/** In RTL the adapter is shown reversed; positions seen from outside stay those of the caller's adapter. */
public class RtlViewPager extends ViewPager {
    private final Map<OnPageChangeListener, OnPageChangeListener> listeners = new HashMap<>();
    // Set while ViewPager's own code reads or sets the current item in shown positions.
    private boolean raw;

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isRtl() {
        return (isLayoutDirectionResolved() ? getLayoutDirection() : getResources().getConfiguration().getLayoutDirection()) == LAYOUT_DIRECTION_RTL;
    }

    private int mirror(int position) {
        PagerAdapter shown = super.getAdapter();
        return shown instanceof Reversed ? shown.getCount() - 1 - position : position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        boolean mirrored = adapter != null && isRtl();
        super.setAdapter(mirrored ? new Reversed(adapter) : adapter);
        if (mirrored)
            setCurrentItem(0, false);
    }

    @Override
    public PagerAdapter getAdapter() {
        PagerAdapter shown = super.getAdapter();
        return shown instanceof Reversed ? ((Reversed) shown).adapter : shown;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        PagerAdapter adapter = getAdapter();
        if (adapter != null && super.getAdapter() instanceof Reversed != isRtl()) {
            int current = getCurrentItem();
            setAdapter(adapter);
            setCurrentItem(current, false);
        }
    }

    @Override
    public int getCurrentItem() {
        return raw ? super.getCurrentItem() : mirror(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(raw ? item : mirror(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(raw ? item : mirror(item), smoothScroll);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        raw = true;
        super.onSizeChanged(w, h, oldw, oldh);
        raw = false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        raw = true;
        try {
            return super.executeKeyEvent(event);
        } finally {
            raw = false;
        }
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        OnPageChangeListener mirrored = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // In RTL this stub works out the neighbour's pixels as offsetPixels * (1 - offset)
                // / offset, which assumes that page is as wide as the reported one. The library
                // instead steps through each page's getPageWidth, so the two can report different
                // numbers when pages differ in width.
                if (!(RtlViewPager.super.getAdapter() instanceof Reversed))
                    listener.onPageScrolled(position, offset, offsetPixels);
                else if (offset > 0)
                    listener.onPageScrolled(mirror(position) - 1, 1 - offset, (int) (offsetPixels * (1 - offset) / offset));
                else
                    listener.onPageScrolled(mirror(position), 0, 0);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(mirror(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        listeners.put(listener, mirrored);
        super.addOnPageChangeListener(mirrored);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener mirrored = listeners.remove(listener);
        if (mirrored != null)
            super.removeOnPageChangeListener(mirrored);
    }

    /** The caller's adapter with its positions reversed. */
    private static class Reversed extends PagerAdapter {
        final PagerAdapter adapter;
        // Position in the caller's adapter of each page object shown.
        private final Map<Object, Integer> positions = new HashMap<>();

        Reversed(PagerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        private int flip(int position) {
            return getCount() - 1 - position;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = adapter.instantiateItem(container, flip(position));
            positions.put(object, flip(position));
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Integer original = positions.remove(object);
            adapter.destroyItem(container, original != null ? original : flip(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, flip(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        /** A page that keeps its place in the caller's adapter still moves here when the count changes. */
        @Override
        public int getItemPosition(Object object) {
            int position = adapter.getItemPosition(object);
            if (position == POSITION_UNCHANGED && positions.containsKey(object))
                position = positions.get(object);
            if (position < 0)
                return position;
            positions.put(object, position);
            return flip(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapter.getPageTitle(flip(position));
        }

        @Override
        public float getPageWidth(int position) {
            return adapter.getPageWidth(flip(position));
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            adapter.restoreState(state, loader);
        }
    }
}
