/*
 * Bottom-sheet dialog that shows a grid of apps able to open one or more files and launches the
 * one the user picks. The constructor configures an AppLoader with the files, MIME type, new-task
 * flag and URI settings. show() arms a delayed popup and starts loading through setup(). When
 * loading finishes, postLoad either launches a stored default app and closes, or shows or
 * refreshes the sheet through equipLayout. Dragging items saves their order to OrderStorage, and
 * the "as default" checkbox adds or removes DefaultAppManager mappings. onDismiss stops the
 * loader, cancels the pending popup and destroys the adapter.
 */
package com.dorrelor.explorer.dialogs.sheets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.AppAdapter;
import com.dorrelor.explorer.dialogs.SheetDialog;
import com.dorrelor.explorer.holder.ResolveInfoHolder;
import com.dorrelor.explorer.loader.AppLoader;
import com.dorrelor.explorer.loader.ContentLoader;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.manager.DefaultAppManager;
import com.dorrelor.explorer.storages.OrderStorage;
import com.dorrelor.settings.helper.SettingsHelper;
import com.dorrelor.showcase.Showcase;
import com.dorrelor.showcase.Tutorial;
import com.dorrelor.showcase.helper.provider.TapDialogShowcaseProvider;
import com.dorrelor.utility.builder.IntentBuilder;
import com.dorrelor.utility.decoration.FitGridDecoration;
import com.dorrelor.utility.interfaces.Listener;
import com.zenvitec.adapter.SimpleItemTouchHelper;
import com.zenvitec.interfaces.OnResult;
import com.zenvitec.tools.Tools;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract so subclasses can override applyAction and init. Both run inside this constructor,
 * before any subclass field initializers have executed, so overrides must not depend on subclass
 * fields.
 */
public abstract class AppPickSheetDialog extends SheetDialog {
    /**
     * Minimum cell width and height in dp, converted to pixels for FitGridDecoration in
     * equipLayout.
     */
    private static final int ITEM_SIZE_DP = 75;
    /**
     * Used both as the decoration's update delay and as the pause before startActivity in start().
     */
    private static final long ITEM_UPDATE_DELAY = 50L;

    /**
     * The longest time show() waits for the loader before displaying the sheet anyway, with the
     * progress bar visible.
     */
    private static final long MAX_POPUP_DELAY = 1500L;

    /**
     * Stays null when the constructor returns early; in that case the loader is also null and
     * every delegating accessor returns its null or false default.
     */
    private Context context;

    private AppLoader loader;
    private IntentBuilder.Builder intentBuilder;

    /**
     * Pending delayed show, armed by show(); postLoad and onDismiss cancel it.
     */
    private Listener popupListener;

    private ProgressBar progressBar;

    private RecyclerView appList;
    private AppAdapter appListAdapter;
    private GridLayoutManager appListManager;
    private TextView titleView;
    private CheckBox asDefaultBox;

    private String title;

    /**
     * Read from settings in the constructor and forwarded to the loader; both stay false if
     * reading the settings throws.
     */
    private boolean useContentUri = false;
    private boolean useMediaUri = false;

    public AppPickSheetDialog(Context context, IntentBuilder.Builder builder, File file)
    {
        this(context,builder,file,null);
    }
    public AppPickSheetDialog(Context context, IntentBuilder.Builder builder, File file, String mimeType)
    {
        this(context,builder,file,mimeType,false);
    }
    public AppPickSheetDialog(Context context, IntentBuilder.Builder builder, File file, String mimeType, boolean newTask)
    {
        // A single file is wrapped in a one-element list; a null file therefore becomes a list
        // holding one null entry, not an empty list.
        this(context,builder,new ArrayList<>(Arrays.asList(file)),mimeType,newTask);
    }
    public AppPickSheetDialog(Context context, IntentBuilder.Builder builder, ArrayList<File> fileList)
    {
        this(context,builder,fileList,null);
    }
    public AppPickSheetDialog(Context context, IntentBuilder.Builder builder, ArrayList<File> fileList, String mimeType)
    {
        this(context,builder,fileList,mimeType,false);
    }

    public AppPickSheetDialog(Context context, IntentBuilder.Builder builder, ArrayList<File> fileList, String mimeType, boolean newTask)
    {
        // super(context) must be the first statement, so the null checks come after it. A null
        // context or builder ends construction with loader unset, and setup() then does nothing.
        super(context);
        if(context == null)
            return;
        if(builder == null)
            return;

        this.context = context;
        this.intentBuilder = builder;

        // A null list is replaced by an empty one, so the loader always receives a list object.
        if(fileList == null)
            fileList = new ArrayList<>();

        try{
            useContentUri = SettingsHelper.useContentUri(context);
            useMediaUri = SettingsHelper.useMediaUri(context);
        }catch(Exception e) {/* ignore */}

        loader = new AppLoader(context,builder);
        loader.setUseContentUri(useContentUri);
        loader.setUseMediaUri(useMediaUri);
        loader.setFileList(fileList);
        loader.setMimeType(mimeType);
        // The extension is cleared here; onClickApp stores a default mapping only when
        // getExtension() later reports a non-empty value from the loader.
        loader.setExtension(null);
        loader.setNewTask(newTask);

        try{
            // The action hook is applied after the loader exists, because setAction only forwards
            // to the loader.
            setAction(applyAction());
        }catch(Exception e) {/* ignore */}

        // init runs last so that subclass code sees a fully configured loader and can call setters
        // such as setAllowDefaultApps.
        try{init();}catch(Exception e) {/* ignore */}
    }

    @Override
    protected void onDismiss() {
        // Each cleanup step has its own try block so that a failure in one still lets the others
        // run. Cancelling popupListener keeps a pending delayed show from reopening the sheet
        // after dismissal.
        try{
            if(loader != null)
                loader.stop();
        }catch(Exception e) {/* ignore */}

        try{
            if(popupListener != null)
                popupListener.cancel();
            popupListener = null;
        }catch(Exception e) {/* ignore */}

        try{
            if(appListAdapter != null)
                appListAdapter.destroy();
        }catch(Exception e) {/* ignore */}

        super.onDismiss();
    }

    /**
     * Like the other accessors below, this one delegates to the loader and falls back to null or
     * false when the constructor exited early.
     */
    public @Nullable String getAction() {
        if(loader != null)
            return loader.getAction();
        return null;
    }

    public void setAction(@Nullable String action) {
        if(loader != null)
            loader.setAction(action);
    }

    public @Nullable ArrayList<File> getFileList() {
        if(loader != null)
            return loader.getFileList();
        return null;
    }

    public boolean isNewTask() {
        if(loader != null)
            return loader.isNewTask();
        return false;
    }

    public @Nullable String getMimeType() {
        if(loader != null)
            return loader.getMimeType();
        return null;
    }

    public @Nullable String getExtension() {
        if(loader != null)
            return loader.getExtension();
        return null;
    }

    public void setAllowDefaultApps(boolean allowDefaultApps) {
        if(loader != null)
            loader.setAllowDefaultApps(allowDefaultApps);
    }

    public boolean hasDefaultApp() {
        if(loader != null)
            return loader.hasDefaultApp();
        return false;
    }

    public boolean canUseDefaultApp() {
        if(loader != null)
            return loader.canUseDefaultApp();
        return false;
    }

    /**
     * Attaches the result callback and then starts loading. Every result runs postLoad and then
     * postStart, and the Integer value itself is ignored.
     */
    private void setup() {
        if(loader != null){
            loader.setOnResultListener(new OnResult<Integer>(){
                @Override
                public void onResult(Integer what) {
                    postLoad();
                    postStart();
                }

                @Override
                public void onError() {/* not used */}
            });

            loader.start();
        }
    }

    /**
     * Decides what happens after loading. loadFail ends up true only when the list is non-empty
     * and no default app was launched. Example: if a default app starts successfully, startFail
     * becomes false, loadFail stays false and the sheet is never shown. With no default app and
     * three apps found, loadFail becomes true. With zero apps, a toast appears and the dialog
     * closes.
     */
    private void postLoad() {
        boolean loadFail = false;

        try{
            boolean startFail = true;

            if(loader != null
                    && loader.hasDefaultApp()
                    && loader.canUseDefaultApp()
                    && loader.getDefaultResolveInfo() != null){

                ResolveInfoHolder defaultResolveInfo = loader.getDefaultResolveInfo();
                boolean success = false;
                try{
                    success = start(defaultResolveInfo);
                }catch(Throwable th){
                    th.printStackTrace();
                }
                if(success){
                    try{
                        // super.close() is used so that the close goes straight to the base sheet.
                        super.close();
                    }catch(Exception e) {/* ignore */}
                    startFail = false;
                }else{
                    try{
                        if(loader != null){
                            IntentBuilder builder = loader.getBuilder();
                            if(builder != null){
                                builder.setComponentName(null);
                            }
                        }
                    }catch(Exception e) {/* ignore */}

                    try{
                        Toast toast = Toasty.error(context,R.string.prompt_error, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP,0,0);
                        toast.show();
                    }catch(Throwable th){
                        th.printStackTrace();
                    }
                }
            }

            if(loader == null || loader.getResolveInfoList().size() <= 0){
                try{
                    if(context != null){
                        Toast toast = Toasty.error(context,R.string.prompt_no_apps, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP,0,0);
                        toast.show();
                    }
                }catch(Exception e) {/* ignore */}

                super.close();
            }else
                loadFail = startFail;
        }catch(Exception e) {/* ignore */}

        // The delayed show is cancelled because this method now decides visibility itself; without
        // this the popup could appear after the dialog had closed.
        try{
            if(popupListener != null)
                popupListener.cancel();
        }catch(Exception e) {/* ignore */}

        if(loadFail)
            try{
                // If the popup already fired during loading, the visible sheet is re-equipped so
                // the loaded list replaces the progress bar.
                if(!isShowing()){
                    showDialog();
                }else
                    equipLayout();
            }catch(Exception e) {/* ignore */}
    }

    /**
     * After 250 ms, the app-picker tutorial is shown only if the sheet is visible and the default
     * checkbox is visible, which means canUseDefaultApp() was true when the layout was equipped.
     */
    private void postStart() {
        try{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if ((isShowing()) && asDefaultBox != null && asDefaultBox.getVisibility() == View.VISIBLE) {
                            Showcase.with(getContext(), Tutorial.APP_PICKER, getView())
                                    .setProvider(new TapDialogShowcaseProvider(AppPickSheetDialog.this))
                                    .show();
                        }
                    } catch (Exception e) {
                        /* ignore */
                    }
                }
            }, 250L);
        }catch(Exception e) {/* ignore */}
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
        updateTitle();
    }

    /**
     * A null title is normalized to "" and an empty title hides the view. Before the layout is
     * bound, titleView is null, so the visibility check throws and the catch swallows it;
     * equipLayout calls this again once the view exists.
     */
    private void updateTitle() {
        try{
            if(title == null)
                title = "";

            if(titleView != null){
                titleView.setText(title);
            }

            if(title.length() > 0
                    && titleView.getVisibility() != View.VISIBLE) {
                titleView.setVisibility(View.VISIBLE);
            }else if(title.length() <= 0
                    && titleView.getVisibility() == View.VISIBLE) {
                titleView.setVisibility(View.GONE);
            }

        }catch(Exception e) {/* ignore */}
    }

    @Override
    public View createLayout() {
        return inflateLayout(R.layout.app_pick_sheet_dialog);
    }

    @Override
    public void bindLayout(View layout) {
        equipLayout();
    }

    /**
     * Runs on the first bind and again after loading. Views are looked up each time, but the
     * layout manager, decoration and adapter are created only once, and later calls just swap the
     * adapter's list.
     */
    private void equipLayout() {
        boolean loaded = loader != null && loader.isLoaded();

        //---------------------------------------------------------------------------------------//

        progressBar = (ProgressBar) findViewById(R.id.app_pick_sheet_dialog_progress_bar);

        progressBar.setIndeterminate(false);

        progressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);

        //---------------------------------------------------------------------------------------//

        appList = (RecyclerView) findViewById(R.id.app_pick_sheet_dialog_list);

        // Alpha 0 hides the list while still laying it out, so the grid does not change size when
        // it is revealed.
        appList.setAlpha(loaded ? 1f : 0f);
        appList.setEnabled(loaded);

        if(appListManager == null) {
            // The grid starts at four columns. The FitGridDecoration added below is given the 75dp
            // minimum item size, and any existing decorations are removed first so none are
            // stacked.
            appListManager = new GridLayoutManager(context,4);
            appList.setLayoutManager(appListManager);

            try {
                while( appList.getItemDecorationCount() > 0 )
                    appList.removeItemDecorationAt( 0 );
            }catch(Exception e) {/* ignore */}

            int itemMinSize = Tools.dpToPx(ITEM_SIZE_DP);
            FitGridDecoration decoration = new FitGridDecoration(0, itemMinSize, itemMinSize);
            decoration.setUseOffset(false);
            decoration.setUpdateDelay(ITEM_UPDATE_DELAY);
            appList.addItemDecoration(decoration);
        }

        ArrayList<ResolveInfoHolder> resolveInfoList = (loader != null && loader.isLoaded() ? loader.getResolveInfoList() : null);
        if(resolveInfoList == null)
            resolveInfoList = new ArrayList<>();

        // While loading, an empty list gets one null placeholder entry. Click and move handlers
        // ignore null entries.
        if(resolveInfoList.size() <= 0 && !loaded)
            resolveInfoList.add(null);

        if(appListAdapter == null){
            appListAdapter = new AppAdapter(resolveInfoList){
                private Toast toast;

                @Override
                public void onClickApp(ResolveInfoHolder resolveInfo) {
                    if(resolveInfo == null)
                        return;

                    // Clicks on the placeholder, or any click before loading finishes, are
                    // ignored.
                    if(loader == null || !loader.isLoaded())
                        return;

                    try{
                        String action = getAction();
                        String extension = getExtension();
                        // The default mapping is written before the app starts, and only when the
                        // box is checked, the extension is non-empty and default apps are allowed.
                        // It is kept even if the launch below fails.
                        if(resolveInfo != null
                                && resolveInfo.activityInfo != null
                                && asDefaultBox != null
                                && asDefaultBox.isChecked()
                                && extension != null
                                && extension.length() > 0
                                && canUseDefaultApp()){

                            DefaultAppManager.Data data = new DefaultAppManager.Data(resolveInfo.activityInfo);
                            data.setAction(action);
                            data.setExtension(extension);

                            DefaultAppManager.setExtension(context,action,extension,data);
                        }
                    }catch(Exception e) {/* ignore */}

                    boolean success = false;
                    try{
                        success = start(resolveInfo);
                    }catch(Throwable th){
                        th.printStackTrace();
                    }

                    if(success){
                        try{
                            AppPickSheetDialog.super.close();
                        }catch(Exception e) {/* ignore */}
                    }else{
                        try{
                            if(loader != null){
                                IntentBuilder builder = loader.getBuilder();
                                if(builder != null){
                                    builder.setComponentName(null);
                                }
                            }
                        }catch(Exception e) {/* ignore */}

                        // Any previous error toast is cancelled so that repeated failed taps
                        // replace each other instead of queueing up.
                        try{
                            try{
                                if(toast != null)
                                    toast.cancel();
                            }catch(Exception e) {/* ignore */}

                            toast = Toasty.error(context,R.string.prompt_error, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP,0,0);
                            toast.show();
                        }catch(Throwable th){
                            th.printStackTrace();
                        }
                    }
                }
            };
            appList.setAdapter(appListAdapter);

            // Enables drag-to-reorder. On each move, the order is rebuilt from the adapter's
            // current list: each entry with an activity is keyed by its activity name, or by its
            // package name when the name is empty. The list is then saved under the loader's order
            // indicator, and saving is skipped when the indicator is null. Returning true accepts
            // the move.
            new SimpleItemTouchHelper(appList){
                @Override
                protected boolean onMoveItem(RecyclerView.ViewHolder itemHolder, int fromPosition, int toPosition) {
                    if(loader == null || !loader.isLoaded())
                        return false;

                    List<ResolveInfoHolder> list = null;
                    if(appListAdapter != null)
                        list = appListAdapter.getList();

                    ArrayList<String> orderList = new ArrayList<>();
                    if(list != null)
                        for(ResolveInfoHolder entry : list){
                            if(entry != null && entry.hasActivity()){
                                String orderEntry = entry.name;
                                if(orderEntry == null || orderEntry.length() <= 0)
                                    orderEntry = entry.packageName;
                                orderList.add(orderEntry);
                            }
                        }

                    try{
                        String indicator = "@default";
                        if(loader != null)
                            indicator = loader.getOrderIndicator();

                        if(indicator != null)
                            OrderStorage.get().put(indicator,orderList);
                    }catch(Exception e) {/* ignore */}

                    return true;
                }
            }.getSettings().setItemViewSwipeEnabled(false);
        } else if(appListAdapter != null)
            appListAdapter.setList(resolveInfoList,true);

        //---------------------------------------------------------------------------------------//

        titleView = (TextView) findViewById(R.id.app_pick_sheet_dialog_title);

        updateTitle();

        //---------------------------------------------------------------------------------------//

        boolean asDefaultBoxChecked = loaded && loader != null && loader.getDefaultData() != null;
        asDefaultBox = (CheckBox) findViewById(R.id.app_pick_sheet_dialog_as_default);
        asDefaultBox.setChecked(asDefaultBoxChecked);
        asDefaultBox.setVisibility(!canUseDefaultApp() ? View.GONE : View.VISIBLE);
        // A new listener replaces the old one on each equipLayout call. Checking the box only
        // shows a hint, because the mapping is saved when an app is clicked. Unchecking it removes
        // the stored mapping for the current action and extension immediately.
        asDefaultBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private Toast toast;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    try{
                        String title = context.getString(R.string.prompt_set_as_default);

                        if(toast != null)
                            toast.cancel();

                        toast = Toasty.info(context,title,Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP,0,0);
                        toast.show();
                    }catch(Exception e) {/* ignore */}
                }else{
                    String action = getAction();
                    String extension = getExtension();
                    if(extension != null)
                        DefaultAppManager.removeExtension(context,action,extension);
                }
            }
        });

        //---------------------------------------------------------------------------------------//

        try{
            //set theme-based color
            ContentLoader.setupColors(context);
            // The colors are refreshed on every equip, so the current theme color is always
            // applied.
            int color = ColorManager.get().getCurrentColor();

            titleView.setTextColor(color);

            // On API 21 and later a tint list is available. Older versions instead tint a
            // mutate()d copy of the drawable, so drawables that share the same state stay
            // unchanged.
            if(Build.VERSION.SDK_INT >= 21) {

                ColorStateList colorStateList = ColorStateList.valueOf(color);

                progressBar.setIndeterminateTintList(colorStateList);
            }else {
                Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
                progressDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                progressBar.setIndeterminateDrawable(progressDrawable);
            }

            // getButtonDrawable() only exists from API 23.
            if(Build.VERSION.SDK_INT >= 23 ) {

                ColorManager.apply(asDefaultBox.getButtonDrawable());
            }
        }catch(Exception e) {/* ignore */}
    }

    /**
     * Calls super.show() directly, because the overridden show() would arm another popup and
     * restart loading.
     */
    private void showDialog() {
        try{
            if(isShowing()){
                equipLayout();
            }else
                super.show();
        }catch(Exception e) {/* ignore */}
    }

    /**
     * When loading is already done, the sheet opens immediately. Otherwise it opens after at most
     * MAX_POPUP_DELAY, or earlier if postLoad shows it and cancels the listener. The executed flag
     * makes sure the runnable shows the sheet no more than once. setup() starts the loader in both
     * cases.
     */
    @Override
    public void show() {
        Runnable show = new Runnable() {
            private boolean executed = false;

            @Override
            public void run() {
                if (executed)
                    return;
                executed = true;

                showDialog();
            }
        };

        boolean loaded = loader != null && loader.isLoaded();

        if(loaded)
            show.run();
        else{
            //Runnable-Delay
            if(popupListener != null)
                popupListener.cancel();

            popupListener = new Listener();
            popupListener.addListener(show);
            popupListener.runDelayed(MAX_POPUP_DELAY);
        }

        setup();
    }

    /**
     * Returns true once an intent has been built and resolves to an activity. The activity is
     * actually started 50 ms later on a Handler, so a startActivity failure is only logged and
     * true has already been returned. If no PackageManager could be obtained, the resolve check is
     * skipped.
     */
    public boolean start(@Nullable ResolveInfoHolder resolveInfo)
    {
        if(resolveInfo == null)
            return false;

        PackageManager pm = null;
        try{
            pm = context.getPackageManager();
        }catch (Exception e) {/* ignore */}

        try {
            ActivityInfo activityInfo = resolveInfo.activityInfo;

            IntentBuilder intentBuilder = null;
            if(loader != null)
                intentBuilder = loader.getBuilder();

            if(intentBuilder == null)
                return false;

            // This sets the component on the shared builder, which is why callers clear it after a
            // failure. A holder without activityInfo keeps whatever component the builder already
            // had.
            if(activityInfo != null)
                intentBuilder.setComponentName(new ComponentName(activityInfo.packageName,activityInfo.name));

            Intent intent = intentBuilder.build();

            if(intent == null || (pm != null && intent.resolveActivity(pm) == null))
                return false;

            // new Handler() binds to the calling thread's Looper, so start() must be called from a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(() -> {
                try {
                    context.startActivity(intent);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }, ITEM_UPDATE_DELAY);

            return true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Hook for subclasses. Its return value becomes the loader's action in the constructor, and
     * the default null leaves the action unset.
     */
    @Nullable
    public String applyAction() {
        return null;
    }

    /**
     * Hook for subclasses that runs at the end of the constructor, after the loader is configured.
     */
    protected void init() {}
}
