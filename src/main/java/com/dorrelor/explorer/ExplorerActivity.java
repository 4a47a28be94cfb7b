/*
 * Runs the explorer's main screen: a ViewPager of fragment pages with a dot indicator and an
 * optional tab strip, a start-side drawer built with the MaterialDrawer library, an optional
 * end-side quick drawer that lists the open pages, and a splash layout it animates to and from
 * through ConstraintSets. onCreateApp wires the views and listeners, and onStartApp reloads
 * content, builds the drawer and, if the pager is still empty, fills it with startup or default
 * pages. The live instance is kept in a static field so the static helpers (openPage, showDots,
 * callPageRefresh and others) can reach it from anywhere; they do nothing while no instance is
 * registered. Window insets caught by a layout listener are stored and spread by updateInsets as
 * padding on the content, toolbar, pager pages and both drawers. Most page additions pass an
 * AreaHelper access check before the adapter changes, and adapter changes hold the adapter's
 * monitor.
 */
package com.dorrelor.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialize.util.UIUtils;
import com.mikepenz.materialize.view.ScrimInsetsRelativeLayout;
import com.dorrelor.explorer.drawer.MainDrawerCreator;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.fragments.NavigationFragment;
import com.dorrelor.explorer.helper.AdvancedAccessHelper;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.inflater.QuickDrawerLayout;
import com.dorrelor.explorer.init.Page;
import com.dorrelor.explorer.interfaces.Interactable;
import com.dorrelor.explorer.interfaces.Refreshable;
import com.dorrelor.explorer.interfaces.Updatable;
import com.dorrelor.explorer.loader.ContentLoader;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.storages.StateStorage;
import com.dorrelor.explorer.storages.ext.StartupPageStorage;
import com.dorrelor.explorer.tools.DrawerTools;
import com.dorrelor.explorer.tools.ViewTools;
import com.dorrelor.general.activities.InsetsAppActivity;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.general.security.AreaHelper;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.general.views.AdvancedDrawerLayout;
import com.dorrelor.general.views.AdvancedExtensionDrawerLayout;
import com.dorrelor.general.views.AdvancedTabLayout;
import com.dorrelor.general.views.AdvancedViewPager;
import com.dorrelor.utility.helper.AnimationHelper;
import com.dorrelor.utility.helper.ExecHelper;
import com.dorrelor.utility.helper.ViewHelper;
import com.dorrelor.utility.transformer.DepthPageTransformer;
import com.rd.PageIndicatorView;
import com.rd.draw.controller.DrawController;
import com.rd.draw.data.RtlMode;
import com.zenvitec.animator.SimpleValueAnimator;
import com.zenvitec.interfaces.OnEvent;
import com.zenvitec.pager.FragmentPagerAdapter;
import com.zenvitec.pager.SimpleFragmentPagerAdapter;
import com.zenvitec.tools.ColorTools;

import java.util.List;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.ViewPagerOverScrollDecorAdapter;

@SuppressWarnings("deprecation")
public class ExplorerActivity extends InsetsAppActivity
{
    /**
     * Sets flags that the InsetsAppActivity base reads; the constructor runs before any lifecycle
     * hook, so the flags are in place when the base class starts its setup.
     */
    public ExplorerActivity()
    {
        requestPermissions = true;
        needsAllPermissions = false;
        useBackCheck = true;

        applyColors = true;
        applyStatusColors = true;
        applyNavigationColors = true;
        applyTaskColor = true;

        useStatusBarInsets = true;
        useNavigationBarInsets = true;
        consumeInsets = false;
    }

    /**
     * Request code: when a result with this code comes back as RESULT_OK, onActivityResult calls
     * onCallUpdate on the current page if that page is Updatable.
     */
    public static final int UPDATE_CODE = 2314;
    /**
     * The quick drawer sits on the END edge; the same gravity is used for its layout params, its
     * open checks and closeDrawer, so those three always agree.
     */
    private static final int QUICK_DRAWER_GRAVITY = Gravity.END;

    /**
     * Created in onPreSetupApp and may stay null if both creation attempts fail, so every use is
     * null-checked, and some callers fall back to calling tabIndicator directly.
     */
    private ExecHelper execHelper;
    /**
     * The registered instance, set in onCreateApp and cleared in onDestroy only while it still
     * points at that instance, so destroying an older instance does not unset a newer one.
     */
    private static ExplorerActivity activity = null;
    /**
     * Set from the intent extras "path" or "shortcut"; null means no explicit folder, and the
     * explorer page then opens without a path.
     */
    private String startupPath;

    private PageIndicatorView pageIndicator;
    private AdvancedTabLayout tabIndicator;

    private Drawer drawer;
    private AccountHeader header;
    private DrawerLayout drawerLayout;
    /**
     * Last unconsumed insets from the main layout listener; while null, updateInsets treats every
     * side as 0.
     */
    private WindowInsets insets;
    private QuickDrawerLayout quickDrawerLayout;
    private View quickDrawerView;

    /**
     * Drives progressBar smoothly toward the values given to setLoadingProgress; null if
     * construction failed, in which case progress is set directly.
     */
    private SimpleValueAnimator progressAnimator;

    private ConstraintLayout layout;
    private ImageView imageView;
    private ProgressBar progressBar;
    private ViewGroup extraLayout;
    private ViewPager viewPager;
    private ViewGroup viewPagerLayout;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private MainDrawerCreator drawerCreator;
    private ViewGroup innerContentLayout;

    private SimpleFragmentPagerAdapter pageAdapter;

    /**
     * Three layouts for the main ConstraintLayout: normal shows the dots, noDots is normal with
     * the dots guideline pushed off-screen, and splash comes from its own layout file.
     */
    private ConstraintSet normal;
    private ConstraintSet noDots;
    private ConstraintSet splash;
    /**
     * Both flags are saved in onSaveInstanceState and read back in onCreateApp, so a recreated
     * activity does not return to the splash once the app view was shown.
     */
    private boolean showingAppView = false;
    private boolean showingDots = true;

    @Override
    protected int onApplyTheme(boolean darkTheme) {
        return darkTheme ? R.style.ExplorerThemeDark : R.style.ExplorerThemeLight;
    }

    /**
     * Prepares the startup page storage and execHelper; each failure is only logged, so the
     * activity still starts without them.
     */
    @Override
    protected void onPreSetupApp(Bundle savedInstanceState) {
        super.onPreSetupApp(savedInstanceState);

        // init startup page storage
        try {
            // Called for its side effect only; addStartupPages later reaches the storage through
            // hasStorage and get.
            StartupPageStorage.get(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // init exec helper
        try {
            // The main looper is tried first; if that throws, the no-argument form is tried, and
            // if that also fails execHelper stays null.
            execHelper = ExecHelper.create(Looper.getMainLooper());
        } catch (Throwable t) {
            t.printStackTrace();

            try {
                execHelper = ExecHelper.create();
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    /**
     * Builds the view tree and every listener in a fixed order: drawer layout styling, toolbar,
     * splash or app layout, progress, pager and adapter, dot indicator, tab strip, insets
     * listeners, and finally the quick drawer, which needs both drawerLayout and pageAdapter to
     * exist.
     */
    @Override
    protected void onCreateApp(Bundle savedInstanceState)
    {
        super.onCreateApp(savedInstanceState);

        setContentView(R.layout.activity_explorer);

        setStatusInsetViewId(R.id.explorer_activity_status_inset_layout);

        // Registered before any listener is attached, so static helpers triggered during setup
        // already see this instance.
        activity = this;

        // Restores the splash and dots state saved by onSaveInstanceState; the keys must match the
        // ones written there.
        if(savedInstanceState != null)
        {
            showingAppView = savedInstanceState.getBoolean("showing_app_view", showingAppView);
            showingDots = savedInstanceState.getBoolean("showing_dots", showingDots);
        }

        setSendBackEvent(false);

        // Intent extras are read once here; onStartApp uses startupPath only when the adapter
        // starts out empty.
        findStartupPath(getIntent().getExtras());

        innerContentLayout = findViewById(R.id.inner_content_layout);

        drawerLayout = findViewById(R.id.explorer_activity_drawer_layout);

        // Clears the drawer layout's own status bar background; if passing null throws, a color of
        // 0 is used to get the same transparent result.
        try {
            drawerLayout.setStatusBarBackground(null);
        } catch (Exception e) {
            drawerLayout.setStatusBarBackgroundColor(0);
        }
        // drawer_style defaults to 1. Styles 1 and 2 turn on the card-like custom behaviour, style
        // 2 also tilts both drawers by 10 degrees when the layout supports it, and any other value
        // keeps plain DrawerLayout behaviour. startDrawer reads the same key to style the header
        // and width.
        int drawerStyle = 1;
        try {
            drawerStyle = GlobalStorage.get().getInteger("drawer_style", 1);
        } catch (Exception e) {}
        if(drawerLayout instanceof AdvancedDrawerLayout)
        {
            // This local shadows the field with the cast type; both refer to the same view.
            AdvancedDrawerLayout drawerLayout = (AdvancedDrawerLayout) this.drawerLayout;
            drawerLayout.setChangeBackgroundColor(false);
            drawerLayout.setChangeStatusBarColor(false);
            drawerLayout.setInvertContrast(false);
            drawerLayout.setChangeContrast(true);
            drawerLayout.setContrastThreshold(3f);

            try {
                // Reads the theme's backgroundColor; a result of 0 (unset) leaves the card colour
                // unchanged.
                TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{R.attr.backgroundColor});
                int color = typedArray.getColor(0, 0);
                if (color != 0)
                    drawerLayout.setCardBackgroundColor(color);
                typedArray.recycle();
            } catch (Exception e) {}

            try {
                drawerLayout.setViewOffsetRes(R.dimen.drawer_offset);
            } catch (Exception e) {}

            // Both edges get the same setup: content scaled to 0.9, elevation 20, no scrim and a
            // 25 radius, so opening either drawer shrinks the content to 90% as a rounded card.
            if(drawerStyle == 1 || drawerStyle == 2) {
                if(drawerStyle == 2 && drawerLayout instanceof AdvancedExtensionDrawerLayout) {
                    AdvancedExtensionDrawerLayout extensionDrawerLayout = (AdvancedExtensionDrawerLayout) drawerLayout;
                    extensionDrawerLayout.setViewRotation(Gravity.START, 10f);
                    extensionDrawerLayout.setViewRotation(Gravity.END, 10f);
                }
                drawerLayout.useCustomBehavior(Gravity.START);
                drawerLayout.useCustomBehavior(Gravity.END);
                drawerLayout.setViewScale(Gravity.START, 0.9f);
                drawerLayout.setViewElevation(Gravity.START, 20f);
                drawerLayout.setViewScrimColor(Gravity.START, 0);
                drawerLayout.setRadius(Gravity.START, 25f);

                drawerLayout.setViewScale(Gravity.END, 0.9f);
                drawerLayout.setViewElevation(Gravity.END, 20f);
                drawerLayout.setViewScrimColor(Gravity.END, 0);
                drawerLayout.setRadius(Gravity.END, 25f);
            }
        }

        appBarLayout = findViewById(R.id.explorer_activity_toolbar_layout);
        setSupportActionBar(toolbar = findViewById(R.id.explorer_activity_toolbar));

        // A tap on the toolbar is forwarded to the current page only when that page is active and
        // its fragment implements Interactable; any exception is swallowed so a tap never crashes
        // the activity.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentPagerAdapter.Page page = pageAdapter.getPageSafelyAt(viewPager.getCurrentItem());
                    if (page == null || !page.isActive())
                        return;
                    Fragment f = page.getFragment();
                    if (f == null || !(f instanceof Interactable))
                        return;
                    ((Interactable) f).onInteract(v);
                } catch (Exception e) {}
            }
        });

        extraLayout = findViewById(R.id.explorer_activity_toolbar_extra_layout);

        // The splash is used only while the app view has not been shown yet, and then the
        // use_splash setting can still turn it off. Example: after recreation with showingAppView
        // true, useSplash is false and the setting is not read.
        boolean useSplash = !showingAppView;
        if(useSplash)
            try
            {
                useSplash = GlobalStorage.get().getBoolean("use_splash", useSplash);
            }
            catch (Exception e) {}

        layout = findViewById(R.id.explorer_activity_layout);

        // The fields start null on each new instance, so the three sets are built on the first
        // onCreateApp and reused on later calls.
        if(normal == null || noDots == null || splash == null)
        {
            normal = new ConstraintSet();
            normal.clone(this, R.layout.activity_explorer_content);

            noDots = new ConstraintSet();
            noDots.clone(normal);
            // A guideline percent of 1.5 puts the dots guideline at 150% of the layout height,
            // below the visible bottom, so the dots area is hidden; normal and noDots differ only
            // in this guideline.
            noDots.setGuidelinePercent(R.id.explorer_activity_dots_guideline, 1.5f);

            splash = new ConstraintSet();
            splash.clone(this, R.layout.activity_explorer_content_splash);
        }

        // Applies the first layout without animation; later changes go through switchTo, which can
        // animate.
        if(useSplash)
            splash.applyTo(layout);
        else if(showingDots)
            normal.applyTo(layout);
        else noDots.applyTo(layout);

        imageView = findViewById(R.id.explorer_activity_image);

        progressBar = findViewById(R.id.explorer_activity_progress);

        try
        {
            // Progress runs on a 0 to 100 scale, which is the range setLoadingProgress callers
            // work in.
            progressBar.setMax(100);
        }
        catch (Throwable t) {}

        try
        {
            ColorManager.apply(imageView.getDrawable());
            // The progress drawable is mutated before tinting so ColorManager.apply changes only
            // this bar's copy and not the state shared with other users of the same resource.
            Drawable drawable = progressBar.getProgressDrawable();
            if (drawable != null) {
                drawable = drawable.mutate();
                progressBar.setProgressDrawable(drawable);
            }
            if(drawable != null)
                ColorManager.apply(drawable);
        }
        catch (Exception e) {}

        try {
            // Starts at 0 and is moved by animateTo in setLoadingProgress; each animated value is
            // written into progressBar, guarded for a missing bar.
            progressAnimator = new SimpleValueAnimator(0, 0);
            progressAnimator.setDuration((int) Math.max(700, 600));
            progressAnimator.setListener(new SimpleValueAnimator.Listener() {
                @Override
                public void update(int value)
                {
                    if(progressBar != null)
                        try {
                            progressBar.setProgress(value);
                        } catch (Throwable t) {}
                }

                @Override
                public void finish()
                {

                }
            });
        }
        catch (Throwable t) {
            t.printStackTrace();
            progressAnimator = null;
        }
        // init viewPager
        viewPagerLayout = findViewById(R.id.explorer_activity_view_pager_layout);

        viewPager = findViewById(R.id.explorer_activity_view_pager);
        // Keeps up to three pages on each side of the current one attached, so nearby tabs keep
        // their fragments while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // The adapter is built on the support fragment manager and is the single source of pages
        // for the pager, the dot indicator, the tab strip and the quick drawer list.
        pageAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
        pageAdapter.withSecuredExecution = true;
        pageAdapter.withAdapterState = true;
        pageAdapter.withFragmentManagerState = true;
        viewPager.setAdapter(pageAdapter);

        // init page dots view
        pageIndicator = findViewById(R.id.explorer_activity_page_indicator);
        // The indicator is bound to the pager and follows layout direction; its click listener
        // turns a tap on a dot into a smooth page change.
        pageIndicator.setRtlMode(RtlMode.Auto);
        pageIndicator.setAnimationType(Config.dotsAnimationType);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setClickListener(new DrawController.ClickListener() {
            @Override
            public void onIndicatorClicked(int position)
            {
                // Negative positions are ignored. After the page change the tab strip is refreshed
                // through the update_tabs_and_scroll task with a delay of 150, or scrolled
                // directly when execHelper is missing.
                if(position < 0)
                    return;
                try {
                    viewPager.setCurrentItem(position, true);

                    if(execHelper != null)
                        execHelper.execExisting("update_tabs_and_scroll", 150L);
                    else if(tabIndicator != null)
                        tabIndicator.scrollNeeded(position);
                } catch (Exception e) {}
            }
        });
        try
        {
            pageIndicator.setClickable(true);
        } catch (Exception e) {}

        // Keeps the selected dot in step with swipes; scroll offsets and scroll states are not
        // used.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Swiping past the first page opens the start drawer and swiping past the last page opens
        // the end drawer. This works only when the view is an AdvancedViewPager; without
        // drawerLayout the start swipe falls back to the drawer object.
        if(viewPager != null && viewPager instanceof AdvancedViewPager)
        {
            AdvancedViewPager advancedViewPager = (AdvancedViewPager) viewPager;

            advancedViewPager.setOnGestureListener(new AdvancedViewPager.OnGestureListener() {
                @Override
                public void onSwipeOutAtStart() {
                    try {
                        if(drawerLayout != null)
                            drawerLayout.openDrawer(Gravity.START);
                        else if(drawer != null && !drawer.isDrawerOpen())
                            drawer.openDrawer();
                    } catch (Exception e) {}
                }

                @Override
                public void onSwipeOutAtEnd() {
                    try {
                        if(drawerLayout != null)
                            drawerLayout.openDrawer(Gravity.END);
                    } catch (Exception e) {}
                }
            });
        }

        // The decorator is created only for its effect on the pager, a bounce when over-scrolling
        // horizontally; the reference itself is not kept.
        try
        {
            //noinspection unused,FieldCanBeLocal
            HorizontalOverScrollBounceEffectDecorator overScrollDecorator = new HorizontalOverScrollBounceEffectDecorator(new ViewPagerOverScrollDecorAdapter(viewPager));
        }
        catch (Exception e) {}

        // Must run after the pager and adapter exist, because it binds the new tab indicator to
        // viewPager.
        try {
            setupExtraLayout();
        } catch (Exception e) {}

        // set w.inset listener for main layout
        if(layout != null && Build.VERSION.SDK_INT >= 20)
            layout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if(v == null || insets == null)
                        return insets;
                    // Insets that are not already consumed are stored and spread by updateInsets;
                    // the same insets are returned unchanged so children still receive them. Below
                    // API 21 isConsumed cannot be called, so the insets count as not consumed.
                    boolean consume = (Build.VERSION.SDK_INT >= 21 && insets.isConsumed());
                    if(!consume)
                    {
                        ExplorerActivity.this.insets = insets;
                        updateInsets();
                    }
                    return insets;
                }
            });

        // set w.inset listener and change hierarchy events for pager layout
        if(viewPager != null && Build.VERSION.SDK_INT >= 20)
        {

            // Each page view added to the pager triggers requestApplyInsets, so a freshly added
            // fragment view also gets the current insets.
            viewPager.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child)
                {
                    if(parent == null)
                        return;
                    if(Build.VERSION.SDK_INT >= 20)
                        parent.requestApplyInsets();
                }

                @Override
                public void onChildViewRemoved(View parent, View child)
                {

                }
            });

            // Returning consumed insets stops the pager from passing them to its children; that
            // happens only for a non-ViewGroup view or insets that were already consumed,
            // otherwise the insets pass through unchanged.
            viewPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if(v == null || insets == null)
                        return insets;

                    boolean consume = !(v instanceof ViewGroup);
                    consume |= (Build.VERSION.SDK_INT >= 21 && insets.isConsumed());
                    if(consume)
                        return insets.consumeSystemWindowInsets();

                    return insets;
                }
            });
        }

        // init quick drawer
        try {
            // Set up last, because it needs drawerLayout, viewPager, pageAdapter and execHelper to
            // be in place.
            setupQuickDrawerLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a fresh inset dispatch and reapplies the stored insets at once; when the new insets
     * arrive, the main layout listener calls updateInsets again with them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(Build.VERSION.SDK_INT >= 20)
        {
            try
            {
                ViewCompat.requestApplyInsets(layout);
            }
            catch (Exception e) {}
            updateInsets();
        }
    }

    /**
     * Turns the stored insets into padding on every inset-aware view. With no stored insets, or
     * below API 20, all four sides are 0, which resets padding set earlier. Each block is wrapped
     * on its own so one failing view does not stop the rest.
     */
    private void updateInsets()
    {
        int insetLeft = (Build.VERSION.SDK_INT >= 20 && insets != null) ? insets.getSystemWindowInsetLeft() : 0;
        int insetTop = (Build.VERSION.SDK_INT >= 20 && insets != null) ? insets.getSystemWindowInsetTop() : 0;
        int insetRight = (Build.VERSION.SDK_INT >= 20 && insets != null) ? insets.getSystemWindowInsetRight() : 0;
        int insetBottom = (Build.VERSION.SDK_INT >= 20 && insets != null) ? insets.getSystemWindowInsetBottom() : 0;

        try
        {
            // The inner content takes all four insets, while the drawer cards below take only top
            // and bottom.
            if(innerContentLayout != null)
                innerContentLayout.setPadding(insetLeft, insetTop, insetRight, insetBottom);
        } catch (Exception e) {}

        try
        {
            if(drawerLayout instanceof AdvancedDrawerLayout)
            {
                AdvancedDrawerLayout drawerLayout = (AdvancedDrawerLayout) this.drawerLayout;
                drawerLayout.setViewInsets(new Rect(0, insetTop, 0, insetBottom));
            }
        } catch (Exception e) {}

        try
        {
            if(normal != null)
            {
                // A non-zero bottom inset, for example 48 px of navigation bar, puts the dots
                // guideline 48 px above the bottom so the dots sit above the bar; with 0 it is
                // pinned at 100%. The set is applied at once only while the normal layout is on
                // screen; otherwise it waits for the next switch.
                if(insetBottom != 0)
                    normal.setGuidelineEnd(R.id.explorer_activity_dots_guideline, insetBottom);
                else normal.setGuidelinePercent(R.id.explorer_activity_dots_guideline, 1.0f);

                if(showingAppView && showingDots && layout != null)
                    normal.applyTo(layout);
            }
        } catch (Exception e) {}

        try
        {
            // Only horizontal padding changes on these three views; their top and bottom padding
            // is read back and kept.
            if(toolbar != null)
                toolbar.setPadding(insetLeft, toolbar.getPaddingTop(), insetRight, toolbar.getPaddingBottom());
            if(viewPagerLayout != null)
                viewPagerLayout.setPadding(insetLeft, viewPagerLayout.getPaddingTop(), insetRight, viewPagerLayout.getPaddingBottom());
            if(pageIndicator != null)
                pageIndicator.setPadding(insetLeft, pageIndicator.getPaddingTop(), insetRight, pageIndicator.getPaddingBottom());
        } catch (Exception e) {}

        try
        {
            // Each current page view gets the stored insets directly, as a complement to the pager
            // listener, which lets unconsumed insets pass through to children.
            if(viewPager != null)
                for(int c = 0; c < viewPager.getChildCount(); c++)
                {
                    View v = viewPager.getChildAt(c);
                    if(v != null)
                        v.dispatchApplyWindowInsets(insets);
                }
        } catch (Exception e) {}

        try
        {
            // For the start drawer, when there is no sticky footer the list is padded with
            // clipToPadding off so items can scroll under the system bars; otherwise the whole
            // slider is padded. The side inset follows direction: in LTR with insetLeft 40 the
            // list gets left 40 and right 0, and in RTL the right inset is used.
            if(drawer != null)
            {
                ScrimInsetsRelativeLayout layout = drawer.getSlider();
                boolean isLayoutRtl = ViewTools.isLayoutRtl(layout);
                View stickyFooter = drawer.getStickyFooter();
                RecyclerView list = drawer.getRecyclerView();
                if(stickyFooter == null && list != null)
                {
                    list.setPadding(isLayoutRtl ? 0 : insetLeft, 0, isLayoutRtl ? insetRight : 0, insetBottom);
                    list.setClipToPadding(false);
                }
                else layout.setPadding(isLayoutRtl ? 0 : insetLeft, 0, isLayoutRtl ? insetRight : 0, insetBottom);
            }
        } catch (Exception e) {}

        try
        {
            // The quick drawer is on the END edge, so the sides are mirrored from the start
            // drawer: in LTR it takes the right inset and in RTL the left one. It also takes the
            // top inset because, unlike the start drawer, it gets no top padding from elsewhere.
            if(quickDrawerLayout != null && quickDrawerLayout.isCreated() && quickDrawerView != null)
            {
                boolean isQuickDrawerLayoutRtl = ViewTools.isLayoutRtl(quickDrawerView);
                RecyclerView list = quickDrawerLayout.getListView();
                if(list == null)
                    quickDrawerView.setPadding(isQuickDrawerLayoutRtl ? insetLeft : 0,
                            insetTop,
                            isQuickDrawerLayoutRtl ? 0 : insetRight,
                            insetBottom);
                else
                {
                    list.setPadding(isQuickDrawerLayoutRtl ? insetLeft : 0,
                            insetTop,
                            isQuickDrawerLayoutRtl ? 0 : insetRight,
                            insetBottom);
                    list.setClipToPadding(false);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Inflates the tab strip chosen by the tab_layout setting (1 small, 2 normal, the default)
     * into the toolbar's extra layout. Any other mode leaves the extra layout empty. It then
     * registers the named tab refresh tasks on execHelper.
     */
    private synchronized void setupExtraLayout()
    {
        int mode = 2;
        try
        {
            mode = GlobalStorage.get().getInteger("tab_layout", 2);
        }
        catch (Exception e) {}

        if(extraLayout == null)
            return;
        // Old views are removed first, so repeated calls do not stack several tab strips.
        extraLayout.removeAllViews();
        View toolbarTabLayout = null;
        switch (mode)
        {
            case 1:
                toolbarTabLayout = ViewHelper.inflateView(extraLayout, R.layout.tab_layout_small, false);
                break;
            case 2:
                toolbarTabLayout = ViewHelper.inflateView(extraLayout, R.layout.tab_layout_normal, false);
                break;
        }
        if(toolbarTabLayout != null)
            extraLayout.addView(toolbarTabLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(toolbarTabLayout != null)
            try
            {
                // Looked up across the whole activity after the strip has been added, and bound to
                // the pager so tabs follow pages.
                tabIndicator = findViewById(R.id.toolbar_tab_layout);

                if(tabIndicator != null && viewPager != null)
                    tabIndicator.setViewPager(viewPager);
            } catch (Exception e) {}

        try {
            if(execHelper != null) {
                // Registers two named tasks; other code runs update_tabs_and_scroll through
                // execExisting, which refreshes the tabs and then scrolls the strip to the
                // selected tab.
                execHelper.addExec("update_tabs", () -> {
                    try {
                        if(tabIndicator != null)
                            tabIndicator.update();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }, false);
                execHelper.addExec("update_tabs_and_scroll", () -> {
                    try {
                        if(tabIndicator != null) {
                            tabIndicator.update();
                            tabIndicator.scrollNeeded();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }, false);
            }
        } catch (Exception e) {}
    }

    /**
     * Builds the END-side quick drawer that lists the open pages. It returns early at each missing
     * piece, in this order: setting off, no drawerLayout, a drawer with the quick drawer id
     * already present, no content view, unknown width, no pager or adapter.
     */
    private void setupQuickDrawerLayout()
    {
        boolean useQuickDrawer = false;
        try {
            useQuickDrawer = GlobalStorage.get().getBoolean("use_quick_drawer", false);
        } catch (Exception e) {}

        if(!useQuickDrawer)
            return;

        if(drawerLayout == null)
            return;

        try {
            // The id is given to the content view further down, so finding it here means the
            // drawer was already added and adding it again is skipped.
            if(findViewById(R.id.activity_explorer_quick_drawer) != null)
                return;
        } catch (Exception e) {}

        if(quickDrawerLayout == null)
            quickDrawerLayout = new QuickDrawerLayout(drawerLayout);

        quickDrawerLayout.create();

        quickDrawerView = quickDrawerLayout.getContentView();
        if(quickDrawerView == null)
            return;

        int width = -1;

        try
        {
            // Width is the smaller of screen width minus action bar height and the drawer_width
            // dimension. Example: screen 1080, action bar 168, dimension 840 gives min(912, 840) =
            // 840.
            width = Math.min(UIUtils.getScreenWidth(this) - UIUtils.getActionBarHeight(this), getResources().getDimensionPixelSize(R.dimen.drawer_width));
        } catch (Exception e) {}

        if(width == -1)
            return;

        try {
            // Gives the view the id that the earlier findViewById check looks for, so a later call
            // does not add a second quick drawer.
            quickDrawerView.setId(R.id.activity_explorer_quick_drawer);
        } catch (Exception e) {}

        // Reuses existing DrawerLayout params if present; the END gravity is what makes
        // DrawerLayout treat this view as a drawer.
        DrawerLayout.LayoutParams layoutParams = quickDrawerView.getLayoutParams() instanceof DrawerLayout.LayoutParams ? (DrawerLayout.LayoutParams) quickDrawerView.getLayoutParams() : new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.width = width;
        layoutParams.gravity = QUICK_DRAWER_GRAVITY;

        quickDrawerView.setLayoutParams(layoutParams);

        if(viewPager == null || pageAdapter == null)
            return;

        // Attached only after its width and gravity are set, so it joins drawerLayout as a sized
        // drawer.
        quickDrawerLayout.attach();

        // The list adapter switches pages on click and also refreshes the tab strip. Removal goes
        // through closeAdapterPage, which keeps the last-page rule and may finish the activity,
        // and falls back to the base removal if that throws.
        QuickDrawerLayout.FragmentListAdapterImpl adapter = new QuickDrawerLayout.FragmentListAdapterImpl(this, viewPager, pageAdapter)
        {
            @Override
            public void onClickAt(int position)
            {
                super.onClickAt(position);
                try
                {
                    if(execHelper != null)
                        execHelper.execExisting("update_tabs_and_scroll", 150L);
                    else if(tabIndicator != null)
                        tabIndicator.scrollNeeded(position);
                }
                catch (Exception e) {}
            }

            @Override
            public boolean onRemoveAt(int position)
            {
                try {
                    return closeAdapterPage(position);
                } catch (Exception e) {
                    return super.onRemoveAt(position);
                }
            }

            @Override
            protected void onClose() {
                // Closes the quick drawer; if closing throws, the list content is unloaded
                // directly instead.
                try {
                    drawerLayout.closeDrawer(QUICK_DRAWER_GRAVITY);
                } catch (Exception e) {
                    quickDrawerLayout.unload();
                }
            }
        };
        quickDrawerLayout.setListItemAdapter(adapter);

        // Loads the quick drawer list only while the drawer is visible and unloads it once the
        // drawer is fully closed. The opened flag records the current state so load and unload run
        // once per change and not on every slide event.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            // Initialised by isOpened, which also loads or unloads the list to match whether the
            // drawer is open at the moment the listener is created.
            boolean opened = isOpened();

            public boolean isOpened()
            {
                final boolean open = drawerLayout.isDrawerOpen(QUICK_DRAWER_GRAVITY);

                try {
                    if(open)
                        quickDrawerLayout.load();
                    else quickDrawerLayout.unload();
                } catch (Exception e) {}

                return open;
            }

            private boolean isQuickDrawer(View view)
            {
                try {
                    // Compares absolute gravities, so layout direction is resolved and events from
                    // the start drawer are ignored.
                    return DrawerTools.getDrawerViewAbsoluteGravity(quickDrawerView, QUICK_DRAWER_GRAVITY) == DrawerTools.getDrawerViewAbsoluteGravity(view);
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                if(!isQuickDrawer(drawerView))
                    return;

                // The offset is clamped to 0 to 1 before it is used.
                if(slideOffset < 0f)
                    slideOffset = 0f;

                if(slideOffset > 1f)
                    slideOffset = 1f;

                try {
                    // The fraction runs from 0.3 to 1.3 with the clamped offset; for example, a
                    // half-open drawer at 0.5 gives 0.8.
                    quickDrawerLayout.setFraction(0.3f + slideOffset);

                    // The first positive offset loads the list, and an offset back at 0 unloads
                    // it, so a drawer that is dragged and let go without opening does not keep its
                    // list.
                    if(slideOffset > 0f) {
                        if(!opened)
                            quickDrawerLayout.load();
                        opened = true;
                    } else {
                        if(opened)
                            quickDrawerLayout.unload();
                        opened = false;
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                if(!isQuickDrawer(drawerView))
                    return;

                if(!opened)
                    try {
                        quickDrawerLayout.load();
                    } catch (Exception e) {}
                opened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                if(!isQuickDrawer(drawerView))
                    return;

                if(opened)
                    try {
                        quickDrawerLayout.unload();
                    } catch (Exception e) {}
                opened = false;
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });
    }

    /**
     * Returns the registered instance, or null when none is registered or after it was destroyed.
     */
    public static Activity get()
    {
        return activity;
    }

    public static boolean isShowingAppView()
    {
        return activity != null && activity.showingAppView;
    }

    /**
     * Dots count as showing only while the app view is showing, whatever the stored showingDots
     * flag says.
     */
    public static boolean isShowingDots()
    {
        return isShowingAppView() && activity != null && activity.showingDots;
    }

    /**
     * Animates the bar toward progress when the animator exists, and sets the value directly if
     * animateTo throws. Without a registered activity the call does nothing.
     */
    public static void setLoadingProgress(int progress)
    {
        if(activity != null && activity.progressAnimator != null)
            try
            {
                activity.progressAnimator.animateTo(progress);
            }
            catch (Throwable t)
            {
                activity.progressBar.setProgress(progress);
            }
        else if(activity != null)
            activity.progressBar.setProgress(progress);
    }

    /**
     * Switches from splash to the app layout with the default duration. It does nothing while
     * already in app view, and keeps the dots state by picking normal or noDots.
     */
    public static synchronized void switchToAppView()
    {
        if(activity == null || activity.showingAppView)
            return;

        // Type 0 matches none of the cases in switchTo, so the animation gets an empty target
        // list.
        if(activity.showingDots)
            switchTo(0, activity.normal);
        else switchTo(0, activity.noDots);

        activity.showingAppView = true;
    }

    public static synchronized void switchToSplashView()
    {
        if(activity == null || !activity.showingAppView)
            return;

        switchTo(0, activity.splash);

        activity.showingAppView = false;
    }

    public static synchronized void showDots(boolean visible)
    {
        showDots(visible, true);
    }

    public static synchronized void showDots(boolean visible, boolean useAnimation)
    {
        showDots(visible, Config.dotsAnimTime, useAnimation);
    }

    /**
     * Shows or hides the page dots while the app view is showing.
     */
    public static synchronized void showDots(boolean visible, long duration, boolean useAnimation)
    {
        // When Config.hideDots is false, visible is forced to true, so hide requests are ignored.
        // Example: visible false and hideDots false gives true, which returns early if the dots
        // already show.
        visible = visible || !Config.hideDots;

        // Nothing happens in splash view or when the requested state already holds, so showingDots
        // changes only together with a layout switch.
        if(activity == null || !activity.showingAppView || activity.showingDots == visible)
            return;

        if(visible)
            switchTo(1, activity.normal, duration, useAnimation);
        else switchTo(1, activity.noDots, duration, useAnimation);

        activity.showingDots = visible;
    }

    public static synchronized void switchToAppView(long duration) {
        switchToAppView(duration, true);
    }
    public static synchronized void switchToAppView(long duration, boolean useAnimation)
    {
        if(activity == null || activity.showingAppView)
            return;

        if(activity.showingDots)
            switchTo(0, activity.normal, duration, useAnimation);
        else switchTo(0, activity.noDots, duration, useAnimation);

        activity.showingAppView = true;
    }

    public static synchronized void switchToSplashView(long duration) {
        switchToSplashView(duration, true);
    }
    public static synchronized void switchToSplashView(long duration, boolean useAnimation)
    {
        if(activity == null || !activity.showingAppView)
            return;

        switchTo(0, activity.splash, duration, useAnimation);

        activity.showingAppView = false;
    }

    /**
     * Uses Config.switchTime as the duration and always animates.
     */
    private synchronized static void switchTo(int type, ConstraintSet switchSet)
    {
        switchTo(type, switchSet, Config.switchTime, true);
    }

    /**
     * Applies switchSet to the main layout first, so the end state is correct even without
     * animation, then runs an overshoot animation for the views picked by type.
     */
    private synchronized static void switchTo(int type, ConstraintSet switchSet, long duration, boolean useAnimation)
    {
        if(activity == null)
            return;

        switchSet.applyTo(activity.layout);

        if(!useAnimation)
            return;

        // Type picks the animation targets: 1 is the dot indicator, 2 the toolbar and pager
        // layouts, 3 the splash image and progress bar, and any other value leaves the list empty.
        int[] includeList = new int[0];
        int[] excludeList = new int[] {
                R.id.explorer_activity_toolbar,
                R.id.explorer_activity_toolbar_extra_layout,
                R.id.explorer_activity_view_pager
        };

        switch (type)
        {
            case 1:
                includeList = new int[]{R.id.explorer_activity_page_indicator};
                break;
            case 2:
                includeList = new int[]{R.id.explorer_activity_toolbar_layout, R.id.explorer_activity_view_pager_layout};
                break;
            case 3:
                includeList = new int[]{R.id.explorer_activity_image, R.id.explorer_activity_progress};
                break;
        }

        int[] excludeAllList = new int[]{
                R.id.explorer_activity_toolbar_layout,
                R.id.explorer_activity_toolbar,
                R.id.explorer_activity_toolbar_extra_layout,
                R.id.explorer_activity_view_pager,
                R.id.explorer_activity_view_pager_layout,
                R.id.inner_content_layout
        };
        // Child exclusion uses the same array as excludeAllList, so the toolbar, pager and content
        // containers never animate their children.
        int[] excludeChildrenList = excludeAllList;

        AnimationHelper.Modification modification = new AnimationHelper.Modification();
        modification.idTargetList = includeList;
        modification.idExcludeList = excludeList;
        modification.idChildExcludeList = excludeChildrenList;

        AnimationHelper.animateOvershoot(activity.layout, modification, duration);
    }

    //Page

    public static void openPage(String title, Fragment fragment)
    {
        // Appends the fragment as a new page and smooth-scrolls to it. A null fragment or no
        // registered activity is ignored, and exceptions are swallowed.
        try {
            if(activity == null || fragment == null)
                return;
            activity.addAdapterPage(title, fragment, true);
        } catch (Exception e) {}
    }

    public static void openPage(Fragment fragment)
    {
        try {
            if(activity == null || fragment == null)
                return;
            activity.addAdapterPage(null, fragment, true);
        } catch (Exception e) {}
    }

    /**
     * Inserts the new page right after the page matching after, then scrolls to that index.
     */
    public static void openPage(String title, Fragment fragment, Object after)
    {
        try {
            if(activity == null || fragment == null)
                return;
            activity.addAdapterPage(title, fragment, after, true);
        } catch (Exception e) {}
    }

    /**
     * Closes through closeAdapterPage, so closing the only remaining page does not remove it and
     * may finish the activity.
     */
    public static void closePage(Object fragment)
    {
        try {
            if(activity == null || fragment == null)
                return;

            activity.closeAdapterPage(fragment);
        } catch (Exception e) {}
    }

    //Update
    public static void callColorUpdate()
    {
        // Forwards to the base class colour update on the registered instance; without one it does
        // nothing.
        try {
            if(activity != null)
                activity.updateAppColors();
        } catch (Exception e) {}
    }

    /**
     * Calls onCallUpdate on the current page only, and only when that page is active and its
     * fragment is Updatable; the adapter monitor is held during the call.
     */
    public static void callPageUpdate()
    {
        try {
            if(activity != null && activity.pageAdapter != null)
                synchronized (activity.pageAdapter) {
                    FragmentPagerAdapter.Page page = activity.pageAdapter.getPageSafelyAt(activity.viewPager.getCurrentItem());
                    if(page == null || !page.isActive())
                        return;
                    Fragment f = page.getFragment();
                    if(f != null && f instanceof Updatable) {
                        ((Updatable) f).onCallUpdate();
                    }
                }
        } catch (Exception e) {}
    }

    /**
     * Like callPageUpdate, but calls onRefresh(force) on the current page when its fragment is
     * Refreshable.
     */
    public static void callPageRefresh(boolean force)
    {
        try {
            if(activity != null && activity.pageAdapter != null)
                synchronized (activity.pageAdapter)
                {
                    FragmentPagerAdapter.Page page = activity.pageAdapter.getPageSafelyAt(activity.viewPager.getCurrentItem());
                    if(page == null || !page.isActive())
                        return;
                    Fragment f = page.getFragment();
                    if(f != null && f instanceof Refreshable)
                        ((Refreshable) f).onRefresh(force);
                }
        } catch (Exception e) {}
    }

    /**
     * Refreshes every active Refreshable page in index order while holding the adapter monitor, so
     * pages cannot be added or removed through the synchronized helpers during the loop.
     */
    public static void callPageRefreshForAll(boolean force)
    {
        try {
            if(activity != null && activity.pageAdapter != null)
                synchronized (activity.pageAdapter)
                {
                    FragmentPagerAdapter.Page page;
                    Fragment f;
                    for(int i = 0; i < activity.pageAdapter.getPageCount(); i++) {
                        page = activity.pageAdapter.getPageSafelyAt(i);
                        if(page == null || !page.isActive())
                            continue;
                        f = page.getFragment();
                        if(f != null && f instanceof Refreshable)
                            ((Refreshable) f).onRefresh(force);
                    }
                }
        } catch (Exception e) {}
    }

    public static void callDrawerUpdate()
    {
        try {
            if(activity != null)
                activity.updateDrawer();
        } catch (Exception e) {}
    }

    /**
     * Refreshes storage volumes with the activity as context when one is registered, otherwise
     * with the given context, then updates the drawer, which needs a registered activity.
     */
    public static void callStorageRefresh(Context context)
    {
        try {
            Context actualContext = activity != null ? activity : context;
            if(actualContext != null)
                StorageHolder.refresh(actualContext);
        } catch (Exception e) {}

        try {
            if(activity != null)
                activity.updateDrawer();
        } catch (Exception e) {}
    }

    /**
     * Refreshes storage and the drawer first, so the forced page refresh that follows sees the new
     * volumes.
     */
    public static void callRefresh(Context context)
    {
        callStorageRefresh(context);
        callPageRefreshForAll(true);
    }

    /**
     * Fills startupPath from the intent extras. "path" is used as given and wins over "shortcut".
     * A shortcut is trimmed and lowercased, so " Storage_SD " becomes "storage_sd" and picks the
     * first external volume. Unknown shortcuts leave startupPath unchanged.
     */
    private void findStartupPath(Bundle bundle)
    {
        if(bundle == null)
            return;

        try
        {
            if(bundle.containsKey("path"))
                startupPath = bundle.getString("path", startupPath);
            else if(bundle.containsKey("shortcut"))
            {
                // Storage shortcuts pick the first volume of their type and show a toast when none
                // exists; startupPath then stays null and the explorer page opens without a path.
                String shortcut = bundle.getString("shortcut");
                if(shortcut != null)
                    shortcut = shortcut.trim().toLowerCase();
                if(shortcut != null) switch (shortcut) {
                    case "storage":
                        startupPath = StorageHolder.getStorageVolumeByTypeAsPath(StorageHolder.Volume.INTERNAL_STORAGE, 0);
                        if(startupPath == null)
                            Toast.makeText(this, getString(R.string.prompt_no_storage), Toast.LENGTH_SHORT).show();
                        break;
                    case "storage_sd":
                        startupPath = StorageHolder.getStorageVolumeByTypeAsPath(StorageHolder.Volume.EXTERNAL_STORAGE, 0);
                        if (startupPath == null)
                            Toast.makeText(this, getString(R.string.prompt_no_sdcard), Toast.LENGTH_SHORT).show();
                        break;
                    // history reuses the "last" entry of StateStorage, but only when that key
                    // exists.
                    case "history":
                        if (StateStorage.init(this).contains("last"))
                            startupPath = StateStorage.get().get("last", startupPath);
                        break;
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Builds the account header and the start drawer, attaches the drawer to drawerLayout or to
     * its own layout, and creates drawerCreator, which later refreshes the drawer in place.
     */
    private void startDrawer()
    {
        int drawerStyle = 1;
        try
        {
            drawerStyle = GlobalStorage.get().getInteger("drawer_style", 1);
        }
        catch (Exception e) {}
        // Matches the check in onCreateApp: the custom header look and the custom width apply only
        // for styles 1 and 2 on an AdvancedDrawerLayout.
        boolean hasCustomLayoutDrawerStyle = (drawerStyle == 1 || drawerStyle == 2) && drawerLayout instanceof AdvancedDrawerLayout;

        boolean advancedAccess = false;
        boolean hasAdvancedAccess = false;
        try
        {
            // hasAdvancedAccess means the access is available and decides whether a second profile
            // exists; advancedAccess also requires it to be enabled and picks the active profile.
            // An exception turns off only the enabled part.
            advancedAccess = hasAdvancedAccess = AdvancedAccessHelper.hasAdvancedAccess(this);
            if(advancedAccess)
                advancedAccess = AdvancedAccessHelper.isAdvancedAccessEnabled(this);
        }
        catch (Exception e) {advancedAccess = false;}

        Drawable backgroundImage = null;
        // The tinted profile background is layered under each icon; both layer drawables share
        // this one background instance.
        try {backgroundImage = ContextCompat.getDrawable(this, R.drawable.profile_background);ColorManager.apply(backgroundImage);}catch (Exception e) {if(e !=null)e.printStackTrace();}
        Drawable image = null;
        Drawable advancedAccessImage = null;
        // If the background failed to load, the plain icons are used without layering.
        try {image = ContextCompat.getDrawable(this, R.mipmap.ic_logo);advancedAccessImage = ContextCompat.getDrawable(this, R.mipmap.ic_advanced_access);if(backgroundImage != null){image = new LayerDrawable(new Drawable[]{backgroundImage, image});advancedAccessImage = new LayerDrawable(new Drawable[]{backgroundImage, advancedAccessImage});}}catch (Exception e) {if(e !=null)e.printStackTrace();}
        // Identifiers -1 and -2 mark the default and advanced profiles; the profile listener below
        // tells them apart by these values.
        ProfileDrawerItem defaultHeader = new ProfileDrawerItem().withIdentifier(-1).withName(getString(R.string.app_title)).withEmail(getString(R.string.app_subtitle)).withIcon(image);
        ProfileDrawerItem advancedAccessHeader = new ProfileDrawerItem().withIdentifier(-2).withName(getString(R.string.app_advanced_access_title)).withEmail(getString(R.string.app_advanced_access_subtitle)).withIcon(advancedAccessImage);

        // Without advanced access only the default profile is listed, so the profile selection
        // list is also disabled further down.
        IProfile[] profileArray = hasAdvancedAccess ? new IProfile[]{defaultHeader, advancedAccessHeader} : new IProfile[]{defaultHeader};

        AccountHeaderBuilder headerBuilder = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(true)
                .withDividerBelowHeader(false)
                .withTranslucentStatusBar(true)
                .withSelectionListEnabled(profileArray.length > 1)
                .addProfiles(profileArray)
                .withCloseDrawerOnProfileListClick(false)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current)
                    {
                        // Picking the advanced profile without access turns advanced access off,
                        // reloads content and refreshes the current page. Any other choice sets
                        // access to match the profile; on success, or with no header yet, the page
                        // is refreshed and false is returned, and if setting fails the header
                        // reverts to the default profile.
                        if(profile == null)
                            return false;

                        boolean hasAdvancedAccess = false;
                        try {
                            hasAdvancedAccess = AdvancedAccessHelper.hasAdvancedAccess(ExplorerActivity.this);
                        } catch (Exception e) {}

                        if(!hasAdvancedAccess && profile.getIdentifier() == -2)
                        {
                            try {
                                AdvancedAccessHelper.setAdvancedAccessEnabled(ExplorerActivity.this, false);
                            } catch (Exception e) {}
                            try {
                                ContentLoader.reload(ExplorerActivity.this);
                            } catch (Exception e) {}
                            try {
                                callPageRefresh(false);
                            } catch (Exception e) {}
                            return true;
                        }

                        boolean advancedAccess = profile.getIdentifier() != -1 && profile.getIdentifier() == -2;

                        try {
                            if(AdvancedAccessHelper.setAdvancedAccessEnabled(ExplorerActivity.this, advancedAccess)
                                    || ExplorerActivity.this.header == null)
                            {
                                callPageRefresh(false);
                                return false;
                            }
                        } catch (Exception e) {return false;}

                        // switching failed, fall back to the default profile
                        try {
                            ExplorerActivity.this.header.setActiveProfile(defaultHeader);
                        } catch (Exception e) {}

                        return true;
                    }
                });

        try
        {
            // With the custom drawer style, header text takes the theme's colorOnBackground over a
            // transparent background so the header blends into the card; if that colour is 0
            // neither is set. The other styles use the tinted nav_header drawable.
            if(drawerLayout != null && hasCustomLayoutDrawerStyle)
            {
                TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.colorOnBackground});
                int colorOnBackground = typedArray.getColor(0, 0);
                typedArray.recycle();
                if(colorOnBackground != 0)
                {
                    headerBuilder.withTextColor(colorOnBackground);
                    headerBuilder.withHeaderBackground(android.R.color.transparent);
                }
            }
            else headerBuilder.withHeaderBackground(ColorManager.apply(R.drawable.nav_header));
        } catch (Exception e) {}
        this.header = headerBuilder.build();

        // The active profile follows the enabled state worked out above.
        if(!advancedAccess)
            this.header.setActiveProfile(defaultHeader);
        else this.header.setActiveProfile(advancedAccessHeader);

        int width = -1;

        try
        {
            // Same width formula as the quick drawer; if it throws, width stays -1 and the custom
            // width is not set.
            width = Math.min(UIUtils.getScreenWidth(this) - UIUtils.getActionBarHeight(this), getResources().getDimensionPixelSize(R.dimen.drawer_width));
        } catch (Exception e) {}

        // The drawer is built at START with the toolbar's animated toggle; opening it asks
        // drawerCreator to check for updates.
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withDrawerGravity(Gravity.START)
                .withDisplayBelowStatusBar(false)
                .withTranslucentStatusBar(false)
                .withTranslucentNavigationBar(false)
                .withTranslucentNavigationBarProgrammatically(false)
                .withSystemUIHidden(false)
                .withToolbar(toolbar)
                .withActionBarDrawerToggleAnimated(true)
                .withAccountHeader(this.header)
                .withCloseOnClick(true)
                .withStickyHeaderShadow(false)
                .withStickyFooterShadow(false)
                .withGenerateMiniDrawer(false)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        try {
                            if(drawerCreator != null)
                                drawerCreator.checkForUpdate(true);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Returns false for every item, null included; the page actions come from
                    // drawerCreator's addPage and closePage.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
                    {
                        if(drawerItem == null)
                            return false;

                        return false;
                    }
                });
        if(drawerLayout != null)
        {
            // Removes the existing START drawer view before handing drawerLayout to the builder,
            // so the new slider does not sit beside an old one when the drawer is rebuilt.
            DrawerTools.removeDrawerViewWithGravity(drawerLayout, Gravity.START);
            drawerBuilder.withDrawerLayout(drawerLayout);
        }
        else drawerBuilder.withDrawerLayout(R.layout.drawer_layout);

        if(drawerLayout != null && hasCustomLayoutDrawerStyle && width >= 0)
            drawerBuilder.withDrawerWidthPx(width);

        // With a layout, buildView creates the drawer without attaching it, and the slider is then
        // added as the last child with its id; if adding at an index throws, plain addView is
        // used. Without a layout, build() creates the whole drawer from drawer_layout.
        if(drawerLayout != null) {
            drawer = drawerBuilder.buildView();
            try {
                drawer.setToolbar(this, toolbar, false);
            } catch (Exception e) {}

            try {
                ScrimInsetsRelativeLayout slider = drawer.getSlider();
                slider.setId(R.id.material_drawer_slider_layout);

                int index = drawerLayout.getChildCount();
                try {
                    drawerLayout.addView(slider, index);
                } catch (Exception e) {
                    drawerLayout.addView(slider);
                }
            } catch (Exception e) {}
        }
        else if(drawerLayout == null) {
            drawer = drawerBuilder.build();
        }

        try
        {
            // Turns off over-scroll glow and scrollbars on the drawer list.
            RecyclerView list = drawer.getRecyclerView();
            if(list != null)
            {
                list.setOverScrollMode(View.OVER_SCROLL_NEVER);
                list.setVerticalScrollBarEnabled(false);
                list.setHorizontalScrollBarEnabled(false);
            }
        } catch (Exception e) {}

        try
        {
            ScrimInsetsRelativeLayout layout = drawer.getSlider();
            layout.setSystemUIVisible(true);
            layout.setTintStatusBar(false);
            layout.setTintNavigationBar(useNavigationBarInsets);
            // This listener returns the insets without applying them, replacing the slider's own
            // handling; its padding comes from updateInsets instead.
            if(useNavigationBarInsets && Build.VERSION.SDK_INT >= 20)
                layout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                    {
                        return insets;
                    }
                });
        } catch (Exception e) {}

        // Page actions from drawer items go through the same adapter helpers as the rest of the
        // activity; once drawerCreator exists, updateDrawer re-equips the drawer instead of
        // rebuilding it.
        drawerCreator = new MainDrawerCreator(this, drawer) {
            @Override
            public void addPage(Fragment fragment)
            {
                addAdapterPage(null, fragment, true);
            }

            @Override
            public void closePage(Fragment fragment)
            {
                closeAdapterPage(fragment);
            }
        };

        // Applies insets received before the drawer existed to the new drawer views.
        if(insets != null && Build.VERSION.SDK_INT >= 20)
            updateInsets();
    }

    /**
     * Re-equips the existing drawer or builds it for the first time; errors are swallowed.
     */
    public void updateDrawer()
    {
        try {
            if(drawerCreator != null)
                drawerCreator.equipDrawer();
            else
                startDrawer();
        } catch (Exception e) {}
    }

    /**
     * Reloads content and builds the drawer, then fills the pager with pages when it is still
     * empty.
     */
    @Override
    protected void onStartApp()
    {
        super.onStartApp();

        try {
            ContentLoader.reload(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            startDrawer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Schedules a tab refresh and scroll with a delay of 300, once the drawer and pages have
        // been set up.
        try {
            if(execHelper != null)
                execHelper.execExisting("update_tabs_and_scroll", 300L);
        } catch (Exception e) {}

        // Pages kept from before, for example after a restart, are left as they are, and no
        // startup or default pages are added.
        if(pageAdapter.getPageCount() > 0)
            return;

        // If startup pages fail to load or leave the adapter empty, the default navigation and
        // explorer pages are added; otherwise a startup path adds an extra explorer page. Startup
        // pages scroll to their home page only when no startup path exists, so an explicit path
        // gets focus instead.
        boolean hasStartupPath = startupPath != null;

        // add the startup pages, or the default pages as fallback
        if(!addStartupPages(!hasStartupPath) || pageAdapter.getPageCount() <= 0)
            addDefaultPages();
        else if(hasStartupPath)
            //add our custom startup path
            addStartupPathAndCheck();
    }

    // return true if startup pages could be loaded
    @SuppressWarnings("unchecked")
    private boolean addStartupPages(boolean scrollToPage)
    {
        // Returns false if there is no storage, no page list or an exception, and true otherwise,
        // even when every page was skipped.
        try {
            if(!StartupPageStorage.hasStorage())
                return false;

            StartupPageStorage storage = StartupPageStorage.get(this);
            if(storage == null)
                return false;

            // Waits up to Config.timeoutStartupPages for the stored page list.
            List<Page> pages = (List<Page>) storage.getValue(Config.timeoutStartupPages);
            if(pages == null)
                return false;

            // Locks the list so it is not changed while being read.
            synchronized (pages)
            {
                // startup pages are added after the pages already in the adapter
                int count = 0;
                // Startup pages go after the pages already in the adapter: with 1 page present,
                // list entry 2 targets index 3. Skipped entries leave gaps, and addStartupPage
                // moves any index past the end to the end.
                if(pageAdapter != null)
                    count = Math.max(pageAdapter.getPageCount(), 0);
                Page page;
                Fragment fragment;
                for(int index =0, size = pages.size(); index < size; index++)
                {
                    page = pages.get(index);
                    if(page == null || !page.isReady())
                        continue;
                    fragment = page.create(this);
                    if(fragment == null)
                        continue;

                    boolean scroll = page.isHome();

                    // Only the page marked as home may scroll into view, and only when the caller
                    // allows scrolling.
                    addStartupPageAndCheck(count + index, fragment, scrollToPage && scroll);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Adds the page once AreaHelper lets it pass; an aborted check drops the page. If the check
     * itself throws, the page is added without it.
     */
    private void addStartupPageAndCheck(int index, Fragment fragment, boolean scroll)
    {
        if(fragment == null)
            return;
        try
        {
            AreaHelper.get().check(this, fragment, new AreaHelper.AccessListener() {

                private boolean executed;

                @Override
                public void onPass(boolean needUpdate) {
                    // Guards against onPass being called more than once for the same page, so it
                    // cannot be added twice.
                    if(executed)
                        return;
                    executed = true;

                    addStartupPage(index, fragment, scroll, !needUpdate);

                    if(execHelper != null) {
                        // When needUpdate is set, the page is added without a page update on
                        // scroll and the tab refresh waits 250 instead of -1.
                        long delay = -1L;
                        if(needUpdate)
                            delay = 250L;
                        execHelper.execExisting("update_tabs_and_scroll", delay);
                    }

                }

                @Override
                public void onAbort() {

                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();

            addStartupPage(index, fragment, scroll, false);
        }
    }

    /**
     * Inserts the fragment at index, with out-of-range values moved to the end; for example, index
     * 7 with 3 pages becomes 3. If inserting throws, the fragment is appended.
     */
    private void addStartupPage(int index, Fragment fragment, boolean scroll, boolean callPageUpdate) {
        if(fragment == null || pageAdapter == null)
            return;

        int size = pageAdapter.getPageCount();
        if(index < 0 || index > size)
            index = size;

        try
        {
            pageAdapter.add(index, fragment);
        }
        catch (Exception e)
        {
            pageAdapter.add(fragment);
        }

        if(scroll)
            scrollToPage(index, callPageUpdate);
    }

    /**
     * The navigation page goes first and is scrolled to without a page update, then the explorer
     * page for startupPath is appended after it.
     */
    private void addDefaultPages()
    {
        NavigationFragment navigationFragment = new NavigationFragment();
        pageAdapter.add(navigationFragment);

        scrollToLastPage(false);

        addStartupPathAndCheck();
    }

    /**
     * A startup path must pass the access check before its explorer page is added. With no path,
     * or if the check throws, the page is added directly without a page update.
     */
    private void addStartupPathAndCheck()
    {
        if(startupPath != null)
        {
            try
            {
                // The executed flag makes onPass act only once, as for startup pages, with the
                // same needUpdate handling of the tab refresh delay.
                AreaHelper.get().check(this, startupPath, new AreaHelper.AccessListener() {

                    private boolean executed;

                    @Override
                    public void onPass(boolean needUpdate) {

                        if(executed)
                            return;
                        executed = true;
                        addStartupPath(!needUpdate);

                        if(execHelper != null) {
                            long delay = -1L;
                            if(needUpdate)
                                delay = 250L;
                            execHelper.execExisting("update_tabs_and_scroll", delay);
                        }
                    }

                    @Override
                    public void onAbort() {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                addStartupPath(false);
            }
        } else addStartupPath(false);
    }

    /**
     * Appends an ExplorerFragment for startupPath and scrolls to it.
     */
    private void addStartupPath(boolean callPageUpdate)
    {
        ExplorerFragment explorerFragment = new ExplorerFragment();

        if(startupPath != null)
            try
            {
                StorageHolder holder = StorageHolder.init(this);
                // Looks up the volume that holds the path; a missing holder or volume counts as
                // type 0.
                StorageHolder.Volume volume = holder != null ? holder.getVolumeByPath(startupPath, 0) : null;
                int volumeType = volume != null ? volume.getType() : 0;
                // Paths on private storage are opened with true as the second setPath argument,
                // all others with false. If the lookup throws, the page keeps no path.
                if(volumeType != StorageHolder.Volume.PRIVATE_STORAGE)
                    explorerFragment.setPath(startupPath, false);
                else explorerFragment.setPath(startupPath, true);
            } catch (Exception e) {e.printStackTrace();}

        pageAdapter.add(explorerFragment);

        scrollToLastPage(callPageUpdate);
    }

    /**
     * Scrolls to index count - 1; with no pages nothing happens.
     */
    public void scrollToLastPage(boolean callPageUpdate)
    {
        try
        {
            if(viewPager != null && pageAdapter != null)
            {
                int index = pageAdapter.getPageCount() - 1;
                if(index >= 0)
                    scrollToPage(index, callPageUpdate);
            }
        }
        catch (Exception e) {}
    }

    public void scrollToPage(int position, boolean callPageUpdate)
    {
        try
        {
            // Positions outside 0 to count - 1 are ignored, and callPageUpdate is passed as
            // setCurrentItem's smooth-scroll argument.
            if(viewPager != null && pageAdapter != null && position >= 0 && position < pageAdapter.getPageCount())
                viewPager.setCurrentItem(position, callPageUpdate);
        }
        catch (Exception e) {}

    }

    /**
     * Closes a page but keeps the last one. With more than one page it removes the page and
     * returns true; on the last page it finishes the activity if exitActivity() agrees and returns
     * false either way. With no adapter it returns true.
     */
    public boolean closeAdapterPage(Object fragment)
    {
        if(pageAdapter == null) {
            removeAdapterPage(fragment);
            return true;
        }
        try
        {
            synchronized (pageAdapter)
            {
                // The check and the removal happen under the adapter monitor, so another
                // synchronized change cannot leave the adapter empty in between.
                if(pageAdapter.getPageCount() > 1) {
                    removeAdapterPage(fragment);
                    return true;
                }
                else if(exitActivity())
                    finish();
            }
        }
        catch (Exception e) {e.printStackTrace();}

        return false;
    }

    /**
     * Same rule as the object version, applied to an index.
     */
    public boolean closeAdapterPage(int index)
    {
        if(pageAdapter == null) {
            removeAdapterPage(index);
            return true;
        }
        try
        {
            synchronized (pageAdapter)
            {
                if(pageAdapter.getPageCount() > 1) {
                    removeAdapterPage(index);
                    return true;
                }
                else if(exitActivity())
                    finish();
            }
        }
        catch (Exception e) {e.printStackTrace();}

        return false;
    }

    /**
     * Appends the page and scrolls to the end once the access check passes; an abort adds nothing.
     * If the check throws, the page is added without it.
     */
    public void addAdapterPage(final String title, final Fragment f, final boolean smoothScroll)
    {
        if(f == null)
            return;

        try
        {
            AreaHelper.get().check(this, f, new AreaHelper.AccessListener() {
                @Override
                public void onPass(boolean needUpdate) {
                    addAdapterPageInternal(title, f);
                    scrollToLastPage(smoothScroll);
                }

                @Override
                public void onAbort() {

                }
            });
        } catch (Exception e) {
            addAdapterPageInternal(title, f);
            scrollToLastPage(smoothScroll);
        }
    }

    /**
     * Inserts after the page matching after and scrolls to the new index; an index of -1 means
     * adding failed and no scroll happens.
     */
    public void addAdapterPage(final String title, final Fragment f, final Object after, final boolean smoothScroll)
    {
        if(f == null)
            return;

        try
        {
            AreaHelper.get().check(this, f, new AreaHelper.AccessListener() {

                @Override
                public void onPass(boolean needUpdate) {
                    int index = addAdapterPageInternal(title, f, after);
                    if (index < 0)
                        return;
                    scrollToPage(index, smoothScroll);
                }

                @Override
                public void onAbort() {

                }
            });
        } catch (Exception e) {
            int index = addAdapterPageInternal(title, f, after);
            if (index < 0)
                return;
            scrollToPage(index, smoothScroll);
        }
    }

    /**
     * Appends with the given title, which may be null, then refreshes the tab strip while still
     * holding the adapter monitor.
     */
    private void addAdapterPageInternal(final String title, final Fragment f)
    {
        if(f == null)
            return;
        try
        {
            if(pageAdapter != null)
                synchronized (pageAdapter)
                {
                    pageAdapter.add(f, title);
                    try {
                        if(tabIndicator != null)
                            tabIndicator.update();
                    } catch (Exception e) {}
                }
        }
        catch (Exception e) {}
    }

    /**
     * Returns the index used, or -1 when nothing was added.
     */
    private int addAdapterPageInternal(final String title, final Fragment f, final Object after)
    {
        if(f == null)
            return -1;
        try
        {
            if(pageAdapter != null)
                synchronized (pageAdapter)
                {
                    // Without after, the page is appended. Example: pages A, B, C with after = A
                    // gives index 1, so the order becomes A, new, B, C.
                    int index = pageAdapter.getPageCount();
                    if (after != null) {
                        try {
                            // If indexOfObject throws, index stays at the end and the page is
                            // appended.
                            index = pageAdapter.indexOfObject(after) + 1;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    pageAdapter.add(index, f, title);
                    try {
                        if(tabIndicator != null)
                            tabIndicator.update();
                    } catch (Exception e) {}
                    return index;
                }
        }
        catch (Exception e) {}

        return -1;
    }

    /**
     * Removes a page without the last-page rule; a null fragment is ignored.
     */
    public void removeAdapterPage(final Object fragment)
    {
        if(fragment == null)
            return;

        removeAdapterPageInternal(fragment);
    }

    public void removeAdapterPage(int index)
    {
        removeAdapterPageInternal(index);
    }

    /**
     * Resolves the index and removes while holding the monitor; the nested synchronized block in
     * the index version re-enters the same monitor without blocking.
     */
    private void removeAdapterPageInternal(Object fragment)
    {
        if(fragment == null)
            return;
        try
        {
            if(pageAdapter != null)
                synchronized (pageAdapter)
                {
                    removeAdapterPageInternal(pageAdapter.indexOfObject(fragment));
                }
        }
        catch (Exception e) {}
    }

    /**
     * Out-of-range indexes are ignored; a successful removal refreshes the tab strip.
     */
    private void removeAdapterPageInternal(int index)
    {
        try
        {
            if(pageAdapter != null)
                synchronized (pageAdapter)
                {
                    if(index >= 0 && index < pageAdapter.getPageCount()) {
                        pageAdapter.remove(index);
                        try {
                            if(tabIndicator != null)
                                tabIndicator.update();
                        } catch (Exception e) {}
                    }
                }
        }
        catch (Exception e) {}
    }

    /**
     * Handles events delivered through the base class after the base has handled them: tab
     * refresh, opening a page, and closing or removing a page.
     */
    @Override
    public void onReceiveCall(int code, Object[] params)
    {
        super.onReceiveCall(code, params);

        // EVENT_UPDATE refreshes the tab strip and asks it for a layout update.
        switch (code)
        {
            // update tabs
            case EventRegistry.EVENT_UPDATE:
            {
                try {
                    if(tabIndicator != null) {
                        tabIndicator.update();
                        tabIndicator.layoutUpdateNeeded();
                    }
                } catch (Throwable t) {}
                break;
            }
            // add page
            case EventRegistry.EVENT_OPEN_TAB:
            {
                try {
                    if(params != null) {
                        String title = null;
                        Fragment fragment = null;
                        Object after = null;
                        boolean scroll = true;

                        try {
                            // Expected params are title, fragment, optional after and optional
                            // scroll. With fewer than two entries there is no fragment and nothing
                            // opens. If a cast throws, the values read so far are kept, so a title
                            // that is not a String leaves the fragment null.
                            if(params.length >= 2) {
                                title = (String) params[0];
                                fragment = (Fragment) params[1];
                            }
                            if(params.length >= 3) {
                                after = params[2];
                            }
                            if(params.length >= 4) {
                                scroll = (boolean) params[3];
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        if (fragment != null)
                            addAdapterPage(title, fragment, after, scroll);
                    }
                } catch (Throwable t) {}
                break;
            }
            // close page / remove page
            case EventRegistry.EVENT_CLOSE_TAB:
            case EventRegistry.EVENT_FORCE_CLOSE_TAB:
            {
                try {
                    if(params != null) {
                        Object fragment = null;
                        int index = -1;

                        try {
                            if(params.length > 0) {
                                Object p = params[0];
                                // An Integer first parameter is read as a page index, and anything
                                // else as the page object itself.
                                if(p instanceof Integer)
                                    index = (int) p;
                                else
                                    fragment = p;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        switch (code)
                        {
                            // Close keeps the last-page rule and may finish the activity. Remove
                            // (EVENT_FORCE_CLOSE_TAB) removes without that rule.
                            case EventRegistry.EVENT_CLOSE_TAB:
                                if(fragment != null) {
                                    closeAdapterPage(fragment);
                                } else if (index >= 0) {
                                    closeAdapterPage(index);
                                }
                                break;
                            case EventRegistry.EVENT_FORCE_CLOSE_TAB:
                                if(fragment != null) {
                                    removeAdapterPage(fragment);
                                } else if (index >= 0) {
                                    removeAdapterPage(index);
                                }
                        }
                    }
                } catch (Throwable t) {}
                break;
            }
        }
    }

    /**
     * Applies the new colour to the app bar, toolbar and selected dot; unselected dots get the
     * same colour with its alpha scaled by 0.4.
     */
    @Override
    protected void onColorUpdated(int color)
    {
        super.onColorUpdated(color);
        try
        {
            if(appBarLayout != null)
                appBarLayout.setBackgroundColor(color);
            if(toolbar != null)
                toolbar.setBackgroundColor(color);
            if(pageIndicator != null)
            {
                pageIndicator.setSelectedColor(color);
                pageIndicator.setUnselectedColor(ColorTools.manipulateAlphaChannel(color, 0.4f));
            }
        } catch (Exception e) {}
    }

    /**
     * Writes the keys that onCreateApp reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState == null)
            return;
        outState.putBoolean("showing_app_view", showingAppView);
        outState.putBoolean("showing_dots", showingDots);
    }

    /**
     * Every result goes first to the current page's fragment, whether or not the page is active,
     * then an OK result for UPDATE_CODE triggers onCallUpdate on an Updatable page, and finally
     * the base class gets it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            if(viewPager != null)
            {
                synchronized (pageAdapter) {
                    FragmentPagerAdapter.Page page = pageAdapter.getPageSafelyAt(viewPager.getCurrentItem());
                    if(page != null)
                        page.getFragment().onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {}

        try
        {
            if(requestCode == ExplorerActivity.UPDATE_CODE && resultCode == Activity.RESULT_OK && viewPager != null)
            {
                synchronized (pageAdapter) {
                    FragmentPagerAdapter.Page page = pageAdapter.getPageSafelyAt(viewPager.getCurrentItem());
                    if(page != null) {
                        Fragment fragment = page.getFragment();
                        if(fragment != null &&
                                fragment instanceof Updatable)
                            ((Updatable) fragment).onCallUpdate();
                    }
                }
            }
        } catch (Exception e) {}

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A content reload refreshes all active pages without forcing.
     */
    @Override
    protected void onContentReload()
    {
        super.onContentReload();
        try
        {
            callPageRefreshForAll(false);
        } catch (Exception e) {}
    }

    /**
     * Back first closes an open drawer, checking the start edge before the end edge, and returns
     * false without calling super so the default back handling does not run. Otherwise an active
     * OnEvent page can keep the event by returning false from onBack; if no one keeps it, the
     * event goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                if(drawerLayout != null)
                {
                    if(drawerLayout.isDrawerOpen(Gravity.START))
                    {
                        drawerLayout.closeDrawer(Gravity.START);
                        return false;
                    }
                    if(drawerLayout.isDrawerOpen(Gravity.END))
                    {
                        drawerLayout.closeDrawer(Gravity.END);
                        return false;
                    }
                }
                else if(drawer != null && drawer.isDrawerOpen())
                {
                    drawer.closeDrawer();
                    return false;
                }
            }
            catch (Exception e) {}

            try
            {
                if(viewPager != null)
                {
                    synchronized (pageAdapter) {
                        FragmentPagerAdapter.Page page = pageAdapter.getPageSafelyAt(viewPager.getCurrentItem());
                        if(page != null && page.isActive()) {
                            Fragment fragment = page.getFragment();
                            if (fragment != null &&
                                    fragment instanceof OnEvent &&
                                    !((OnEvent) fragment).onBack())
                                return false;
                        }
                    }
                }
            }
            catch (Exception e) {}
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lets ContentLoader clean up each time the activity pauses; onStartApp reloads content on the
     * next start.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            ContentLoader.cleanUp();
        } catch (Exception e) {}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On restart, asks the explorer registry to refresh with the given flags, then refreshes the
     * tabs with a delay of -1.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        try {
            EventRegistry.Explorer.refresh(false, false, true, (String[]) null, true);
        } catch (Exception e) {}
        try {
            if(execHelper != null)
                execHelper.execExisting("update_tabs_and_scroll", -1L);
        } catch (Exception e) {}
    }

    /**
     * Releases explorer fragment holders and loader resources before unregistering the static
     * instance.
     */
    @Override
    protected void onDestroy()
    {
        try {
            ExplorerFragment.dispatchHolders();
        } catch (Exception e) {}
        try {
            ContentLoader.cleanUp();
        } catch (Exception e) {}
        // Clears the static reference only while it still points here, so a newer instance stays
        // registered.
        if(activity == this)
            activity = null;
        super.onDestroy();
    }
}
