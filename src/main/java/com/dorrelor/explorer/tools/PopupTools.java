/*
 * Shows Material Snackbars inside a CoordinatorLayout host that is created for each popup and
 * added to the screen's content view, and tints them from theme attributes. Three flags track the
 * host: whether it is attached, whether its Snackbar is showing, and whether a removal is
 * scheduled. A removal is scheduled right after creation and again after each dismissal. When it
 * runs REMOVE_DELAY ms later, it takes the host out only if the Snackbar is still not showing. The
 * onShown callback and a hierarchy listener put the host back if it was removed before the
 * Snackbar view arrived.
 */
package com.dorrelor.explorer.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dorrelor.explorer.R;
import com.dorrelor.utility.tools.UIUtils;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("ConstantConditions")
public final class PopupTools {

    /**
     * Delay in milliseconds, 2500, between scheduling a removal of an unused host and checking
     * whether to remove it.
     */
    public static final long REMOVE_DELAY = 2500l;

    public static final Snackbar makePopup(Context context, int resID, int length) {
        return makePopup(context, context.getResources().getText(resID), length);
    }

    /**
     * The context must be an Activity whose window contains a ViewGroup with id
     * inner_content_layout. Otherwise this throws instead of returning null.
     */
    public static final Snackbar makePopup(Context context, CharSequence text, int length) {
        if (context == null) {

            throw new NullPointerException("No context attached");
        }
        if (!(context instanceof Activity)) {

            throw new IllegalStateException("No activity found");
        }
        Activity activity = (Activity) context;
        View view = activity.getWindow().getDecorView().getRootView().findViewById(R.id.inner_content_layout);
        if (view == null || !(view instanceof ViewGroup)) {

            throw new IllegalStateException("No valid inner content view found");
        }

        return makePopup((ViewGroup) view, text, length);
    }

    public static final Snackbar makePopup(ViewGroup viewGroup, int resID, int length) {
        return makePopup(viewGroup, viewGroup.getResources().getText(resID), length);
    }

    /**
     * This must run on a thread with a Looper, normally the UI thread, because it creates a
     * Handler for that thread. The caller still has to call show() on the returned Snackbar.
     */
    public static final Snackbar makePopup(ViewGroup viewGroup, CharSequence text, int length) {
        if (viewGroup == null) {

            throw new NullPointerException("No view group attached");
        }
        Context context = viewGroup.getContext();
        if (context == null) {

            throw new IllegalStateException("No context found");
        }
        AtomicBoolean added = new AtomicBoolean(false);
        AtomicBoolean shown = new AtomicBoolean(false);
        AtomicBoolean removing = new AtomicBoolean(false);

        CoordinatorLayout layout = new CoordinatorLayout(context);

        Handler handler = new Handler();

        // Performs the delayed removal. It removes the host only if it is still attached, not
        // showing, and still marked as removing. Because onShown clears the removing flag, a popup
        // shown within the delay keeps its host.
        Runnable runnable1 = () -> {
            try {
                if (added.get()) {
                    if (!shown.get()) {
                        if (removing.get()) {
                            viewGroup.removeView(layout);
                            added.set(false);
                            shown.set(false);
                        }
                    }
                }
                removing.set(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // Schedules runnable1 at most once per idle period; the removing flag stops repeated
        // dismissals from stacking up posts.
        Runnable runnable2 = () -> {
            if (added.get()) {
                if (!shown.get()) {
                    if (!removing.get()) {
                        removing.set(true);
                        handler.postDelayed(runnable1, REMOVE_DELAY);
                    }
                }
            }
        };

        try {
            viewGroup.addView(layout);
            added.set(true);

            // Scheduling a removal right away means the host is taken out after 2500 ms if show()
            // is never called or the Snackbar never appears.
            runnable2.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // The listener returns the insets with the system window part consumed, so views
                // inside the host receive no system window insets.
                layout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        return (windowInsets != null ? windowInsets.consumeSystemWindowInsets() : null);
                    }
                });
            }

            ViewGroup.LayoutParams lpp = layout.getLayoutParams();
            // After addView, the parent normally supplies layout params. The fallback only has to
            // exist so that width and height can be set to full width and content height.
            if (lpp == null) {
                lpp = new CoordinatorLayout.LayoutParams(0, 0);
            }
            lpp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lpp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.setLayoutParams(lpp);

            // Re-adds the layout when the snackbar view arrives after the delayed removal ran, so
            // it can be laid out and shown.
            layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (!added.get()) {
                        viewGroup.addView(layout);
                        added.set(true);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });

            Snackbar snackbar = Snackbar.make(
                    layout,
                    text,
                    length
            );
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onShown(Snackbar sb) {
                    // If the delayed removal already ran, the host is attached again before the
                    // Snackbar is marked as shown.
                    if (!added.get()) {
                        viewGroup.addView(layout);
                        added.set(true);
                    }
                    shown.set(true);

                    removing.set(false);
                    super.onShown(sb);
                }

                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);

                    shown.set(false);

                    // After dismissal, the same delayed removal path detaches the now-empty host.
                    runnable2.run();
                }
            });

            return snackbar;
        } catch (RuntimeException e) {
            // On failure, the host is detached and the flags are reset before the exception is
            // rethrown, so a pending runnable1 finds nothing to remove.
            if (added.get()) {
                viewGroup.removeView(layout);
                added.set(false);
                shown.set(false);
                removing.set(false);
            }
            throw e;
        }
    }

    /**
     * Takes the content background, foreground and action colors from the theme. The array starts
     * with three nulls, so if the lookup throws, no color is applied, and any attribute that
     * resolves to null leaves the Snackbar's default for that part.
     */
    public static final void applyTheme(Resources.Theme theme, Snackbar snackbar) {
        if (theme == null) {
            return;
        }
        if (snackbar == null) {
            return;
        }

        try {
            Integer[] colors = new Integer[3];
            try {
                colors = UIUtils.getColors(theme, new int[]{
                                R.attr.contentBackgroundColor,
                                R.attr.contentForegroundColor,
                                R.attr.contentForegroundActionColor
                        },
                        (Integer) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (colors[0] != null) {
                snackbar.setBackgroundTint(colors[0]);
            }
            if (colors[1] != null) {
                snackbar.setTextColor(colors[1]);
            }
            if (colors[2] != null) {
                snackbar.setActionTextColor(colors[2]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
