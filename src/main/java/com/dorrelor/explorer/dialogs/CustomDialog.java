/*
 * Wraps an AlertDialog whose content comes from a layout resource or a given view, and builds it
 * only when show first needs it. build themes a wrapper context, inflates or reuses the view,
 * calls create, then adds the title, the buttons, the onBuild hook and the show and dismiss
 * listeners. show, hide and destroy share the visible flag, so a hide or destroy called from
 * create during a build stops the pending show. A toolbar set up during create replaces the native
 * title, and setTitle then updates the toolbar. With registerForRemoval set and an activity that
 * is a LifecycleOwner, the shown dialog observes that activity and destroys itself on ON_DESTROY.
 */
package com.dorrelor.explorer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Shows a layout in an AlertDialog with an optional toolbar. The dialog is built on the first
 * show: the layout is inflated with the themed wrapper, create binds it, and the buttons call
 * onAccept and onDeny. hide closes the window and keeps the build, destroy drops it so the next
 * show builds again.
 */
public abstract class CustomDialog {

    /**
     * The caller's context: build wraps it with the dialog theme, and getActivity unwraps it to
     * find the hosting activity.
     */
    private final Context context;
    /**
     * Used only when customView is null; the view-based constructors pass 0.
     */
    private final int layoutRes;
    /**
     * Reused on every build and detached from any earlier parent first, so the same view can move
     * into a rebuilt dialog.
     */
    private final View customView;
    /**
     * Content description for the toolbar's up button; null means no navigation icon, and it
     * counts toward hiding an empty toolbar.
     */
    private final String navigation;

    /**
     * Goes to the toolbar when one is set, else to the dialog's own title.
     */
    private CharSequence title;
    /**
     * 0 means build falls back to getDefaultTheme.
     */
    private int theme;
    private boolean cancelable;
    /**
     * When false, show returns before building; subclasses change it through setShowable.
     */
    private boolean showable = true;
    /**
     * The wanted visibility; show sets it before building so that create can clear it through hide
     * or destroy.
     */
    private boolean visible;

    /**
     * A new themed context per build, used for inflation, for the builder and for reading toolbar
     * colours.
     */
    private ContextThemeWrapper wrapper;
    private View view;
    private Toolbar toolbar;
    /**
     * Null until the first show and again after destroy; isBuild reports this.
     */
    private AlertDialog dialog;

    /**
     * Passed unchanged to the builder when the matching flag is on, so null labels stay null.
     */
    protected CharSequence negativeText;
    protected CharSequence positiveText;
    /**
     * Read only in build, so subclasses turn them off before the first show to leave out a base
     * button.
     */
    protected boolean negativeButton = true;
    protected boolean positiveButton = true;

    /** The shown dialog is destroyed together with its activity. */
    public boolean registerForRemoval;
    /**
     * When true, the dismiss listener hides the soft keyboard.
     */
    public boolean hideKeyboardOnDismiss = true;

    /**
     * Kept in a field so that the same instance is added on show and removed on dismiss.
     */
    private final LifecycleEventObserver remover = (owner, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY)
            destroy();
    };

    public CustomDialog(Context context, int layoutRes) {
        this(context, layoutRes, null, null, null);
    }

    public CustomDialog(Context context, View view) {
        this(context, 0, view, null, null);
    }

    public CustomDialog(Context context, int layoutRes, String title) {
        this(context, layoutRes, null, title, null);
    }

    public CustomDialog(Context context, View view, String title) {
        this(context, 0, view, title, null);
    }

    public CustomDialog(Context context, int layoutRes, String title, String navigation) {
        this(context, layoutRes, null, title, navigation);
    }

    public CustomDialog(Context context, View view, String title, String navigation) {
        this(context, 0, view, title, navigation);
    }

    /**
     * Every public constructor lands here; the layout-based ones pass a null view and the
     * view-based ones pass layoutRes 0.
     */
    private CustomDialog(Context context, int layoutRes, View view, String title, String navigation) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.customView = view;
        this.title = title;
        this.navigation = navigation;
    }

    /** Binds the freshly inflated layout; called on every build. */
    protected abstract void create(View primaryView);

    /**
     * Runs after the default title and buttons are set, so a button set here replaces the default
     * one of the same kind.
     */
    protected void onBuild(AlertDialog.Builder builder) { }

    /**
     * Runs once per build after the dialog is stored and before it is first shown.
     */
    protected void onBuilt(Dialog dialog) { }

    /**
     * Called from the positive button, which also closes the dialog as AlertDialog buttons do.
     */
    protected void onAccept() { }

    /**
     * Called from the negative button and from every cancel, which includes the back key and the
     * toolbar navigation.
     */
    protected void onDeny() { }

    /**
     * Runs on each show, after the lifecycle observer may have been added.
     */
    protected void onShow(DialogInterface dialog) { }

    /** Runs after onShow, once the shown dialog can take input. */
    protected void onReady() { }

    /**
     * Runs on every dismiss, whether from hide, destroy, a button or a cancel.
     */
    protected void onDismissDialog() { }

    /**
     * Returns whether the click was handled; false by default.
     */
    protected boolean onToolbarMenuItemClick(MenuItem item) {
        return false;
    }

    /** The dialog theme of the context (alertDialogTheme), or 0 to keep the context's theme. */
    protected int getDefaultTheme() {
        // Reads one attribute of the context theme; getResourceId yields 0 when the theme does not
        // set it.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.alertDialogTheme});
        try {
            return a.getResourceId(0, 0);
        } finally {
            // Recycled in finally, so the TypedArray is released even when reading throws.
            a.recycle();
        }
    }

    protected int getDefaultToolbarItemColor() {
        // Prefers the wrapper so tints follow the dialog theme once built; before the first build
        // it reads the raw context.
        Context c = wrapper != null ? wrapper : context;
        TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorControlNormal});
        try {
            // Gray when the theme does not set the attribute.
            return a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
    }

    /**
     * Synchronized with hide and destroy, since all three change visible and dialog.
     */
    public synchronized void show() {
        if (!showable)
            return;
        visible = true;
        // Only the first show, or the first after destroy, builds; later shows reuse the dialog
        // and the view bound to it.
        if (dialog == null)
            build();
        // create may have hidden the dialog while it was built.
        if (visible)
            dialog.show();
    }

    /**
     * Keeps the dialog and its view, so the next show skips the build; the dismiss listener still
     * runs.
     */
    public synchronized void hide() {
        visible = false;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Fields are cleared before dismissing, so the dismiss listener already sees no view and
     * hideKeyboard falls back to the activity's window.
     */
    public synchronized void destroy() {
        visible = false;
        // Local copy, so the old dialog can still be dismissed after the field is cleared.
        AlertDialog d = dialog;
        dialog = null;
        toolbar = null;
        view = null;
        if (d != null && d.isShowing())
            d.dismiss();
    }

    /**
     * Each call makes a new wrapper, a new AlertDialog and, for layout-based dialogs, a new view;
     * earlier ones are dropped.
     */
    private void build() {
        // Example: with no setTheme and alertDialogTheme set in the context theme, that style is
        // used; without it the theme stays 0.
        int theme = this.theme != 0 ? this.theme : getDefaultTheme();
        // With theme 0 the wrapper takes the context's current theme instead.
        wrapper = theme != 0 ? new ContextThemeWrapper(context, theme) : new ContextThemeWrapper(context, context.getTheme());
        // Inflated without a parent, so the root layout params of the XML are not applied.
        view = customView != null ? customView : LayoutInflater.from(wrapper).inflate(layoutRes, null, false);
        // A reused view still attached to the container of an earlier dialog must be detached,
        // because a view can have only one parent.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        // create runs before the builder exists, so a toolbar set up there decides below whether
        // the dialog gets a native title.
        create(view);

        // Passing theme 0 lets the builder pick its default dialog theme from the wrapper.
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper, theme).setView(view).setCancelable(cancelable)
                .setOnCancelListener(d -> onDeny());
        // Only without a toolbar, so the title is not shown twice.
        if (toolbar == null && title != null)
            builder.setTitle(title);
        if (positiveButton)
            builder.setPositiveButton(positiveText, (d, which) -> onAccept());
        if (negativeButton)
            builder.setNegativeButton(negativeText, (d, which) -> onDeny());
        // Called last so its changes override the defaults above.
        onBuild(builder);

        AlertDialog d = builder.create();
        // The observer is added on every show, so a rebuilt or shown-again dialog is tracked
        // again.
        d.setOnShowListener(di -> {
            LifecycleOwner owner = getLifecycleOwner();
            if (registerForRemoval && owner != null)
                owner.getLifecycle().addObserver(remover);
            onShow(di);
            onReady();
        });
        // Removes the observer whatever registerForRemoval is now, so changing the flag between
        // show and dismiss leaves nothing registered.
        d.setOnDismissListener(di -> {
            if (hideKeyboardOnDismiss)
                hideKeyboard();
            LifecycleOwner owner = getLifecycleOwner();
            if (owner != null)
                owner.getLifecycle().removeObserver(remover);
            onDismissDialog();
        });
        // Stored before onBuilt, so getWindow already works in that hook.
        dialog = d;
        onBuilt(d);
    }

    public boolean isBuild() {
        return dialog != null;
    }

    public boolean isShowable() {
        return showable;
    }

    protected void setShowable(boolean showable) {
        this.showable = showable;
    }

    /**
     * Applied to a built dialog at once; otherwise build reads it.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null)
            dialog.setCancelable(cancelable);
    }

    /** Takes effect on the next build. */
    public void setTheme(int theme) {
        this.theme = theme;
    }

    /**
     * A toolbar takes precedence; with no build yet, the title waits for the next build.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        if (toolbar != null)
            updateToolbar();
        else if (dialog != null)
            dialog.setTitle(title);
    }

    public Context getContext() {
        return context;
    }

    protected ContextThemeWrapper getWrapper() {
        return wrapper;
    }

    /**
     * Null before the first show and after destroy.
     */
    public Window getWindow() {
        return dialog != null ? dialog.getWindow() : null;
    }

    /**
     * Searches the bound view, which exists only between build and destroy, so create is the
     * dependable place to call it.
     */
    public <T extends View> T findViewById(int id) {
        return view != null ? view.findViewById(id) : null;
    }

    /**
     * Depends on the view and wrapper of the current build, so it belongs in create; an id missing
     * from the layout leaves no toolbar.
     */
    protected void setToolbarById(int id) {
        toolbar = findViewById(id);
        if (toolbar == null)
            return;
        if (navigation != null) {
            // The up indicator comes from the dialog theme and is tinted like the menu icons.
            TypedArray a = wrapper.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.homeAsUpIndicator});
            toolbar.setNavigationIcon(tint(a.getDrawable(0)));
            a.recycle();
            toolbar.setNavigationContentDescription(navigation);
            // Cancels rather than dismisses, so the cancel listener sends it to onDeny.
            toolbar.setNavigationOnClickListener(v -> {
                if (dialog != null)
                    dialog.cancel();
            });
        }
        toolbar.setOnMenuItemClickListener(this::onToolbarMenuItemClick);
        updateToolbar();
    }

    /**
     * Needs setToolbarById first; without a toolbar it does nothing.
     */
    protected void setToolbarMenu(int menuRes) {
        if (toolbar == null)
            return;
        Menu menu = toolbar.getMenu();
        // Cleared first, so a second call replaces the items instead of adding to them.
        menu.clear();
        toolbar.inflateMenu(menuRes);
        // Icons are tinted after inflation, one by one, with the theme's control colour.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setIcon(tint(item.getIcon()));
        }
        toolbar.setOverflowIcon(tint(toolbar.getOverflowIcon()));
        updateToolbar();
    }

    /**
     * mutate keeps the tint from reaching other users of the same drawable state, and wrap lets
     * the tint work on older platform versions.
     */
    private Drawable tint(Drawable drawable) {
        if (drawable == null)
            return null;
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, getDefaultToolbarItemColor());
        return drawable;
    }

    /** The toolbar shows only when it has a title, a navigation or a menu. */
    private void updateToolbar() {
        toolbar.setTitle(title);
        // Example: a null title, no navigation and a menu with only hidden items gives GONE; any
        // one of the three shows the toolbar.
        boolean empty = TextUtils.isEmpty(title) && navigation == null && !toolbar.getMenu().hasVisibleItems();
        toolbar.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected Menu getToolbarMenu() {
        return toolbar != null ? toolbar.getMenu() : null;
    }

    protected boolean hasToolbar() {
        return toolbar != null;
    }

    /** Hides the soft keyboard of the dialog or, once the dialog is gone, of its activity. */
    protected void hideKeyboard() {
        // The token is null once the view is detached or dropped, as after destroy.
        IBinder token = view != null ? view.getWindowToken() : null;
        if (token == null) {
            Activity activity = getActivity();
            if (activity != null)
                token = activity.getWindow().getDecorView().getWindowToken();
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (token != null && imm != null)
            imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Null when no activity is found or it is not a LifecycleOwner; the dialog is then not
     * destroyed with the activity.
     */
    private LifecycleOwner getLifecycleOwner() {
        Activity activity = getActivity();
        return activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
    }

    private Activity getActivity() {
        Context c = context;
        // Example: a ContextThemeWrapper around an activity yields the activity; an application
        // context yields null.
        while (c instanceof ContextWrapper && !(c instanceof Activity))
            c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }
}
