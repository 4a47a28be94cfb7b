/*
 * Shows a screen with a toolbar, a tab strip and a two-page view pager, all laid over an animated
 * gradient background. onCreateApp makes the status and navigation bars see-through and wires the
 * views. onStartApp posts the background build and adds the About and Privacy pages once.
 * cycleHelper is shared by loadAndShowBackground, which replaces it on each start, and onDestroy,
 * which stops it.
 */
package com.dorrelor.details;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.dorrelor.details.fragments.AboutPageFragment;
import com.dorrelor.details.fragments.PrivacyPageFragment;
import com.dorrelor.details.helper.GradientCycleHelper;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.general.views.AdvancedTabLayout;
import com.dorrelor.utility.interfaces.WindowInsetsListener;
import com.dorrelor.utility.tools.Blur;
import com.dorrelor.utility.transformer.DepthPageTransformer;
import com.zenvitec.pager.SimpleFragmentPagerAdapter;
import com.zenvitec.views.FadeImageView;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.ViewPagerOverScrollDecorAdapter;

public class DetailsActivity extends AppActivity
{
    private FadeImageView fadeBackgroundView;
    private GradientCycleHelper cycleHelper;

    private ViewPager viewPager;
    private ViewGroup contentLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private AdvancedTabLayout tabIndicator;
    private SimpleFragmentPagerAdapter pageAdapter;

    public DetailsActivity()
    {
        super();
        requestPermissions = false;
        needsAllPermissions = false;
        useBackCheck = false;
        applyColors = false;
    }

    @Override
    protected int onApplyTheme(boolean beforeColors)
    {
        // The dark style is returned when beforeColors is true, and the light style otherwise.
        return beforeColors ? R.style.ExplorerThemeDark : R.style.ExplorerThemeLight;
    }

    @Override
    protected void onCreateApp(Bundle savedInstanceState)
    {
        super.onCreateApp(savedInstanceState);
        setContentView(R.layout.activity_details);

        setTransparentStatusBar(this);
        setTransparentNavigationBar(this);

        fadeBackgroundView = findViewById(R.id.activity_details_background_fade);

        appBarLayout = findViewById(R.id.activity_details_toolbar_layout);
        // The content is laid out behind the status bar, so the app bar gets the top inset. This
        // is applied only on API 20 and above, where views receive window insets.
        if(Build.VERSION.SDK_INT >= 20) WindowInsetsListener.apply(appBarLayout, false, false, WindowInsetsListener.MARGIN_TOP);
        setSupportActionBar(toolbar = findViewById(R.id.activity_details_toolbar));

        contentLayout = findViewById(R.id.activity_details_content_layout);
        // For the same reason, the content layout takes the bottom inset, which keeps it clear of
        // the navigation bar.
        if(Build.VERSION.SDK_INT >= 20) WindowInsetsListener.apply(contentLayout, false, false, WindowInsetsListener.MARGIN_BOTTOM);

        viewPager = findViewById(R.id.activity_details_view_pager);
        // With two pages and a limit of six on each side, neither page is ever destroyed when the
        // user swipes.
        viewPager.setOffscreenPageLimit(6);

        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pageAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
        pageAdapter.withSecuredExecution = true;
        pageAdapter.withAdapterState = true;
        pageAdapter.withFragmentManagerState = true;
        viewPager.setAdapter(pageAdapter);

        try
        {
            // The decorator adds bounce overscroll to the pager. If it throws, the pager still
            // works, only without the effect.
            new HorizontalOverScrollBounceEffectDecorator(new ViewPagerOverScrollDecorAdapter(viewPager));

        }catch(Exception ex) {}

        tabIndicator = (AdvancedTabLayout) findViewById(R.id.toolbar_tab_layout);
        tabIndicator.setViewPager(viewPager);
    }

    /**
     * API 19 alone gets the translucent-status flag. API 19 and above draws the layout behind the
     * bar. API 21 and above clears that flag again, because setStatusBarColor has no effect while
     * it is set, and then makes the bar colour transparent.
     */
    private void setTransparentStatusBar(Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void setTransparentNavigationBar(Activity activity)
    {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the navigation bar. It is set at
        // every API level.
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, true);
    }

    /**
     * Reads the window's attributes, changes only the given bits and writes them back, since the
     * change takes effect only through setAttributes. For example, with flags 0x3, bits 0x1 and on
     * false, the flags become 0x2.
     */
    private void setWindowFlag(Activity activity, final int bits, boolean on)
    {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();

        if(on)
        {
            winParams.flags |= bits;
        }else
        {
            winParams.flags &= ~bits;
        }

        win.setAttributes(winParams);
    }

    @Override
    protected void onStartApp()
    {
        super.onStartApp();

        try
        {
            // Loading is moved to a later message on this thread's looper, so onStartApp returns
            // first. Errors are printed rather than thrown.
            new Handler().post(new Runnable()
            {
                @Override
                public void run() {
                    try
                    {
                        loadAndShowBackground();

                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        }catch(Exception ex) {}

        try
        {
            // Any failure here is swallowed, which leaves the pager without pages.
            setupTabs();
            
        }catch(Exception ex) {}
    }

    private void loadAndShowBackground()
    {
        // Returns if onCreateApp has not set the view.
        if(fadeBackgroundView == null) return;

        int currentColor = ColorManager.get().getCurrentColor();
        int[] colors = null;

        try
        {
            colors = DetailsConfig.generateColors(currentColor);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // If the colours could not be generated, the current background is kept and no cycle
        // starts.
        if(colors == null) return;

        // The old cycle is stopped before a new one replaces it. Without this, a restart would
        // leave two cycles drawing into the same view.
        if(cycleHelper != null)
            cycleHelper.stopCycle();

        cycleHelper = new GradientCycleHelper(this, 2)
        {
            @Override
            public void onUpdate(GradientDrawable gradient, Blur blur)
            {
                super.onUpdate(gradient, blur);
                // Each update sizes the helper to half the view's size; a 1080×1920 view gives
                // 540×960.
                setSize(fadeBackgroundView.getWidth() / 2, fadeBackgroundView.getHeight() / 2);
            }

            @Override
            public void onUpdateImage(Bitmap newImage)
            {
                if(fadeBackgroundView != null)
                {
                    // Each new image fades in over 8000 ms, while a new cycle step comes every
                    // 15000 ms.
                    fadeBackgroundView.getAnimator().setDuration(DetailsConfig.backgroundUpdateDuration);
                    fadeBackgroundView.setImageBitmap(newImage, false, true);
                }
            }
        };

        cycleHelper.setCycleColors(colors);
        cycleHelper.setRange(DetailsConfig.backgroundRange);
        cycleHelper.setInterval(DetailsConfig.backgroundUpdateInterval);

        // shiftBuffer is called once per range step, 10 times in all, before startCycle.
        for(int i = 0; i < DetailsConfig.backgroundRange; i++)
        {
            cycleHelper.shiftBuffer();
        }

        cycleHelper.startCycle();
    }

    private void setupTabs()
    {
        // Prevents the pages from being added again when onStartApp repeats.
        if(pageAdapter.getPageCount() > 0) return;

        AboutPageFragment fragment = new AboutPageFragment();
        String title = getString(R.string.details_category_about);

        // add fragment
        pageAdapter.add(fragment, title);
        // Pages are added in order, so About is page 0 and Privacy is page 1.
        pageAdapter.add(new PrivacyPageFragment(), getString(R.string.details_category_privacy));

        // Shows the first page without a scroll animation.
        viewPager.setCurrentItem(0, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops the cycle so that it no longer updates fadeBackgroundView after the activity is
        // gone.
        if(cycleHelper != null)
            cycleHelper.stopCycle();
    }
}
