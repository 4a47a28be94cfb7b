// Stands in for PageIndicatorView (com.rd): a row of dots, one per page, that follows a ViewPager and reports clicks.
package com.rd;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rd.animation.type.AnimationType;
import com.rd.draw.controller.DrawController;
import com.rd.draw.data.RtlMode;

public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {
    private static final float SCALE = 1.5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private final float radius, spacing;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            setCount(adapter != null ? adapter.getCount() : 0);
        }
    };
    private int selectedColor = Color.WHITE, unselectedColor = 0x66FFFFFF;
    private RtlMode rtlMode;
    private AnimationType animationType;
    private DrawController.ClickListener clickListener;
    private PagerAdapter adapter;
    private int count, selection, scrollPosition;
    private float scrollOffset;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes are ignored here, so the radius, spacing and colours take fixed values,
        // unlike PageIndicatorView, which reads its piv_ attributes.
        radius = 3 * getResources().getDisplayMetrics().density;
        spacing = 3 * radius;
    }

    public void setRtlMode(RtlMode mode) {
        rtlMode = mode;
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setClickListener(DrawController.ClickListener listener) {
        clickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(this);
        pager.addOnAdapterChangeListener((viewPager, oldAdapter, newAdapter) -> watch(viewPager.getAdapter()));
        watch(pager.getAdapter());
        setSelection(pager.getCurrentItem());
    }

    private void watch(PagerAdapter pagerAdapter) {
        if (adapter != null)
            adapter.unregisterDataSetObserver(observer);
        adapter = pagerAdapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }

    private void setCount(int dots) {
        if (dots == count)
            return;
        count = dots;
        selection = Math.max(0, Math.min(selection, count - 1));
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        selection = scrollPosition = Math.max(0, Math.min(position, count - 1));
        scrollOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        scrollOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        selection = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE)
            setSelection(selection);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row of dots, and room at both ends for the selected dot grown beyond its radius.
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing + 2 * radius * (SCALE - 1));
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius * SCALE);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private boolean isRtl() {
        return rtlMode == RtlMode.Auto && getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /** Centre x of the dot for a page. */
    private float dotX(int page) {
        float row = count * 2 * radius + (count - 1) * spacing;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - row) / 2;
        return left + radius + (isRtl() ? count - 1 - page : page) * (2 * radius + spacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int page = 0; page < count; page++) {
            // How far the pager is on this page: 1 when it shows it, falling to 0 as it leaves.
            float on = page == scrollPosition ? 1 - scrollOffset : page == scrollPosition + 1 ? scrollOffset : 0;
            paint.setColor((int) evaluator.evaluate(on, unselectedColor, selectedColor));
            canvas.drawCircle(dotX(page), y, radius * (animationType == AnimationType.SCALE ? 1 + (SCALE - 1) * on : 1), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener == null || !isClickable())
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int hit = -1;
            for (int page = 0; page < count; page++)
                if (Math.abs(event.getX() - dotX(page)) <= radius + spacing / 2)
                    hit = page;
            clickListener.onIndicatorClicked(hit);
        }
        return true;
    }
}
