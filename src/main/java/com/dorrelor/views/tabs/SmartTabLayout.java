/*
 * Tabs live in a LinearLayout strip inside a horizontal scroll view, one TextView per adapter
 * page. setViewPager registers a page listener and an adapter observer; the observer rebuilds the
 * tabs through updateTabStrip. During a swipe, onPageScrolled feeds position and fractional offset
 * both to the strip's indicator and to scrollToTab, so both slide between tabs. onPageSelected
 * only toggles the selected state, which the shared ColorStateList turns into the tab colour.
 */
package com.dorrelor.views.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Horizontal strip with one tab per page of a ViewPager. A tap selects the page, and the indicator
 * under the tabs and the scroll position follow the pager.
 */
public class SmartTabLayout extends HorizontalScrollView {

    /**
     * Sole child of the scroll view; its child index equals the page position.
     */
    private final TabStrip tabStrip;
    private final ColorStateList textColors;
    private ViewPager viewPager;

    /**
     * During a swipe position is the left page and offset runs from 0 to 1 toward the next.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.setPosition(position, positionOffset);
            scrollToTab(position, positionOffset, false);
        }

        @Override
        public void onPageSelected(int position) {
            updateSelection(position);
        }
    };

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateTabStrip();
        }
    };

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the view's width when the tabs are narrower.
        setFillViewport(true);

        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0xFF000000);
        a.recycle();
        // Selected tabs get the theme colour; the others get the same RGB at alpha 0xA0. The
        // selected entry must come first because the empty state set matches everything.
        textColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{color, (color & 0x00FFFFFF) | 0xA0000000});

        tabStrip = new TabStrip(context, color);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** The tabs follow the pages the pager's adapter holds when it is set, and its changes. */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the old pager and adapter so they stop driving this view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
            if (this.viewPager.getAdapter() != null)
                this.viewPager.getAdapter().unregisterDataSetObserver(adapterObserver);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            if (viewPager.getAdapter() != null)
                viewPager.getAdapter().registerDataSetObserver(adapterObserver);
        }
        // Also runs for a null pager, which leaves the strip empty.
        updateTabStrip();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    protected void updateTabStrip() {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter == null)
            return;

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        TypedValue background = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);

        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(textColors);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setSingleLine(true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            // resourceId is 0 when the attribute resolves to a plain value, and the tab then keeps
            // no background.
            if (background.resourceId != 0)
                tab.setBackgroundResource(background.resourceId);
            final int position = i;
            // The click reads the viewPager field when tapped; position is captured per tab.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The selection and indicator follow the current item; the scroll position is left
        // unchanged.
        int current = viewPager.getCurrentItem();
        updateSelection(current);
        tabStrip.setPosition(current, 0f);
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++)
            tabStrip.getChildAt(i).setSelected(i == position);
    }

    /** Scrolls to the pager's current tab. */
    public void scrollNeeded() {
        if (viewPager != null)
            scrollNeeded(viewPager.getCurrentItem());
    }

    /** Smoothly scrolls so that the tab at position is centred. */
    public void scrollNeeded(int position) {
        scrollToTab(position, 0f, true);
    }

    /** Lays the strip out again and then moves indicator and scroll to the current page. */
    public void layoutUpdateNeeded() {
        tabStrip.requestLayout();
        // Posted so the tab left edges and widths are read after the requested layout has run.
        post(() -> {
            if (viewPager != null)
                tabStrip.setPosition(viewPager.getCurrentItem(), 0f);
            scrollNeeded();
        });
    }

    /**
     * Centres the interpolated tab centre. Example: a tab at left 100, width 80 (centre 140), next
     * tab centre 240, offset 0.5 gives 190; in a 300-wide view x = 40. The scroll view keeps x
     * within its scroll range.
     */
    private void scrollToTab(int position, float offset, boolean smooth) {
        View tab = tabStrip.getChildAt(position);
        // A position with no tab, such as before a rebuild, is ignored.
        if (tab == null)
            return;
        View next = tabStrip.getChildAt(position + 1);
        float center = tab.getLeft() + tab.getWidth() / 2f;
        if (next != null)
            center += offset * (next.getLeft() + next.getWidth() / 2f - center);
        int x = (int) (center - getWidth() / 2f);
        if (smooth)
            smoothScrollTo(x, 0);
        else
            scrollTo(x, 0);
    }

    /** Tab container that draws the indicator under the selected tab, moving with the pager. */
    private static class TabStrip extends LinearLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int thickness;
        /**
         * Page and fractional offset last given by setPosition; the indicator is drawn from these.
         */
        private int position;
        private float offset;

        TabStrip(Context context, int color) {
            super(context);
            // Without this a LinearLayout with no background skips onDraw, and the indicator would
            // never appear.
            setWillNotDraw(false);
            paint.setColor(color);
            thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        }

        void setPosition(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null)
                return;
            float left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(position + 1);
            // Both edges slide toward the next tab; left 0–100 moving to 100–250 at offset 0.4
            // gives 40–160.
            if (next != null && offset > 0f) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
