/*
 * Works out which installed activities can open a set of files for a given action, as a background
 * task. Callers configure the action, files, extension, mime type and URI flags through setters
 * before calling start(). onLoad then expands folders into plain files, fills in a missing
 * extension and mime type, builds the intent with IntentBuilder and resolves it into
 * ResolveInfoHolder entries. It then looks up the stored default app, removes duplicate or
 * nameless entries, and loads and sorts the rest. Results are read through the getters once
 * isLoaded() is true, and onFinish reports the result code to the OnResult listener.
 */
package com.dorrelor.explorer.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorrelor.explorer.holder.ResolveInfoHolder;
import com.dorrelor.explorer.manager.DefaultAppManager;
import com.dorrelor.explorer.storages.OrderStorage;
import com.dorrelor.explorer.tools.IntentTools;
import com.dorrelor.utility.builder.IntentBuilder;
import com.dorrelor.utility.comparator.StringComparator;
import com.dorrelor.utility.interfaces.ProgressListener;
import com.dorrelor.utility.tools.BackgroundTask;
import com.zenvitec.interfaces.OnResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLoader extends BackgroundTask<Void> {
    /**
     * Passed to the IntervalProgressListener used while the intent is built, so progress from the
     * builder is forwarded at this interval rather than on every change.
     */
    public static final long PROGRESS_UPDATE_INTERVAL = 50;
    /**
     * Order key used for OrderStorage when no extension is known, so apps can still be sorted by a
     * stored order.
     */
    public static final String DEFAULT_ORDER_INDICATOR = "@default";

    private Context context;
    private IntentBuilder.Builder intentBuilder;
    /**
     * Created anew in each onLoad; it stays null until then, which onCancel checks for.
     */
    private IntentBuilder builder;
    private ProgressListener progressListener;
    private OnResult<Integer> onResultListener;
    /**
     * Reset by start() and set only when onLoad reaches its end without being cancelled or
     * returning early.
     */
    private boolean loaded;

    private String action;
    private ArrayList<File> fileList;
    private String mimeType;
    private String extension;
    private boolean newTask;
    private boolean useContentUri;
    private boolean useMediaUri;
    private boolean allowDefaultApps;

    private Intent intent;

    private ArrayList<ResolveInfoHolder> resolveInfoList;

    private String orderIndicator;

    private DefaultAppManager.Data defaultData;

    /**
     * The entry of resolveInfoList whose activity equals the stored default for this action and
     * extension; null when nothing matched.
     */
    private ResolveInfoHolder defaultResolveInfo;


    public AppLoader(Context context, IntentBuilder.Builder intentBuilder){
        super();
        this.context = context;
        this.intentBuilder = intentBuilder;

        action = null;
        newTask = false;
        useContentUri = true;
        useMediaUri = true;
        allowDefaultApps = true;
    }


    public void setOnResultListener(OnResult<Integer> onResultListener) {
        this.onResultListener = onResultListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    public boolean isLoaded() {
        return loaded;
    }

    public IntentBuilder getBuilder() {
        return builder;
    }

    public IntentBuilder.Builder getIntentBuilder() {
        return intentBuilder;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ArrayList<File> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<File> fileList) {
        this.fileList = fileList;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isNewTask() {
        return newTask;
    }

    public void setNewTask(boolean newTask) {
        this.newTask = newTask;
    }

    public boolean isUseContentUri() {
        return useContentUri;
    }

    public void setUseContentUri(boolean useContentUri) {
        this.useContentUri = useContentUri;
    }

    public boolean isUseMediaUri() {
        return useMediaUri;
    }

    public void setUseMediaUri(boolean useMediaUri) {
        this.useMediaUri = useMediaUri;
    }

    public boolean isAllowDefaultApps() {
        return allowDefaultApps;
    }

    public void setAllowDefaultApps(boolean allowDefaultApps) {
        this.allowDefaultApps = allowDefaultApps;
    }


    public Intent getIntent() {
        return intent;
    }

    public ArrayList<ResolveInfoHolder> getResolveInfoList() {
        return resolveInfoList;
    }

    public String getOrderIndicator() {
        return orderIndicator;
    }

    public DefaultAppManager.Data getDefaultData() {
        return defaultData;
    }

    public ResolveInfoHolder getDefaultResolveInfo() {
        return defaultResolveInfo;
    }

    /**
     * Needs all three: stored data, the data reporting itself valid, and a resolved activity that
     * matched it.
     */
    public boolean hasDefaultApp(){
        return defaultData != null && defaultData.isValid() && defaultResolveInfo != null;
    }

    /**
     * A default can only be keyed by extension, so an empty or null extension rules it out; for
     * example, extension "" gives false even when allowDefaultApps is true.
     */
    public boolean canUseDefaultApp(){
        return allowDefaultApps && extension != null && extension.length() > 0;
    }


    @Override
    public void start() {
        // Cleared before the task runs again so that isLoaded() doesn't report results from a
        // previous run.
        loaded = false;
        super.start();
    }

    @Override
    public void onCancel() {
        // Flags the running builder as interrupted so build() can stop early; before onLoad
        // creates a builder there is nothing to interrupt.
        try {
            IntentBuilder builder = getBuilder();
            if (builder != null)
                builder.setInterrupted(true);
        }catch (Exception ignored){
        }
    }

    @Override
    protected void onLoad(ArrayList<Void> loadedItems) {
        // Folders are replaced in place by the regular files found beneath them; if unpacking
        // throws, the list keeps whatever state it reached.
        try{
            if(getFileList() != null)
                unpackFileList();
        }catch (Exception ignored){
        }

        if(isCancelled())
            return;

        ArrayList<File> fileList = getFileList();
        if(fileList == null)
            return;

        String extension = getExtension();
        // A missing extension is taken from the files; a non-null result is stored lowercased, so
        // a found "PDF" is kept as "pdf".
        if(extension == null || (extension != null && extension.length() <= 0)){
            extension = IntentTools.findMatchingExtension(fileList);
            setExtension(extension);
            if(extension != null)
                setExtension(extension.toLowerCase());

        }

        String mimeType = getMimeType();
        if(mimeType == null || (mimeType != null && mimeType.length() <= 0)){
            // The mime type is derived from the extension only when the caller gave none; it may
            // stay null.
            mimeType = IntentTools.getMimeTypeByExtension(getExtension());
            setMimeType(mimeType);
        }


        // Forwards builder progress through this task's setProgress, but only while a listener is
        // set.
        ProgressListener.IntervalProgressListener progressListener = new ProgressListener.IntervalProgressListener(PROGRESS_UPDATE_INTERVAL){
            @Override
            protected void onProgressChanged(float progress) {
                if(AppLoader.this.progressListener != null)
                    AppLoader.this.setProgress(progress);
            }
        };

        builder = new IntentBuilder(context, intentBuilder, fileList, mimeType);
        builder.setUseContentUri(useContentUri);
        builder.setUseMediaUri(useMediaUri);
        builder.setAddPermissions(true);
        builder.setNewTask(newTask);
        // A null intent ends the run with loaded still false.
        intent = builder.build(progressListener);

        if(intent == null)
            return;

        // The intent's own type replaces the derived mime type, so getMimeType() reports what was
        // actually sent.
        mimeType = intent.getType();
        setMimeType(mimeType);

        List<ResolveInfo> list = null;
        try {
            // Lookup failures are logged and handled like an empty result, so resolveInfoList is
            // never null past this point.
            list = IntentTools.getResolveInfoByIntent(context, intent);
        }catch (Throwable t){
            t.printStackTrace();
        }

        if(list == null)
            list = new ArrayList<>(0);

        resolveInfoList = new ArrayList<>(list.size());

        for(ResolveInfo info : list){
            if(info == null)
                continue;

            resolveInfoList.add(new ResolveInfoHolder(info));
        }

        if(isCancelled())
            return;

        try {
            if(context != null){
                // Fetches the stored default for this action and extension. Each holder is then
                // turned into Data with the same action and extension and compared with isEqualTo.
                // The first match wins, and failures on single entries are skipped.
                defaultData = DefaultAppManager.getExtension(context, action, getExtension(), null);
                if(defaultData != null && defaultData.isValid()){

                    ActivityInfo activityInfo;
                    for(ResolveInfoHolder holder : resolveInfoList) {
                        if (holder == null)
                            continue;

                        try {
                            activityInfo = holder.activityInfo;

                            DefaultAppManager.Data data = new DefaultAppManager.Data(activityInfo);
                            data.setAction(action);
                            data.setExtension(getExtension());

                            if(defaultData.isEqualTo(data)) {
                                defaultResolveInfo = holder;
                                break;
                            }
                        }catch (Exception ignored){
                        }
                    }

                }
            }
        }catch (Exception ignored){
        }

        if(isCancelled())
            return;

        try{
            ArrayList<String> uniques = new ArrayList<>();
            ResolveInfoHolder resolveInfoHolder;
            // Walks backwards so remove(i) never shifts entries still to be visited. Keys are
            // trimmed and lowercased, so of duplicates the one with the highest index is kept. For
            // example, [A, B, a] where a differs from A only in case becomes [B, a].
            for(int i = resolveInfoList.size() -1; i >= 0; i--){
                try {
                    resolveInfoHolder = resolveInfoList.get(i);
                    if(resolveInfoHolder == null)
                        continue;


                    String packageName = resolveInfoHolder.packageName;
                    String className = resolveInfoHolder.name;

                    if(packageName != null)
                        packageName = packageName.trim().toLowerCase();
                    if(className != null)
                        className = className.trim().toLowerCase();

                    if(packageName == null)
                        packageName = "";
                    if(className == null)
                        className = "";


                    // Entries without a class name are dropped, and so are entries whose
                    // normalized package/class key was already seen.
                    if(className.length() <= 0 || uniques.contains(">" + packageName + "_/_" + className))
                        resolveInfoList.remove(i);

                    // Empty class names are never recorded, so they cannot cause another entry to
                    // be removed.
                    if(className.length() > 0)
                        uniques.add(">" + packageName + "_/_" + className);

                }catch (Exception ignored){
                }
            }
        }catch (Exception ignored){
        }

        if(isCancelled())
            return;

        // Orders are stored per extension; without one, every load shares the "@default" order.
        String orderIndicator = DEFAULT_ORDER_INDICATOR;
        if(getExtension() != null && getExtension().length() > 0){
            orderIndicator = getExtension();
        }

        this.orderIndicator = orderIndicator;

        // When a usable default app was found, holders are neither loaded nor sorted and the list
        // stays in resolver order.
        if(!hasDefaultApp() || !canUseDefaultApp()) {
            loadApps();
            sortApps();
        }

        if(isCancelled())
            return;

        loaded = true;
    }


    /**
     * Rewrites the caller's list object itself, so anyone holding the same reference sees the
     * expanded files. A null list is replaced by a new empty one.
     */
    private void unpackFileList() {
        ArrayList<File> list = getFileList();
        if (list == null)
            setFileList(list = new ArrayList<>());

        ArrayList<File> files = new ArrayList<>();

        for(File f : list){
            unpackFile(f, files);
        }

        list.clear();
        list.addAll(files);
    }

    /**
     * Recursion is depth first in listFiles order. Missing files are dropped, and a folder whose
     * listing returns null adds nothing.
     */
    private void unpackFile(File file, ArrayList<File> files){
        if(file == null || files == null)
            return;

        if(!file.exists())
            return;


        if(file.isDirectory()){
            File[] children = file.listFiles();
            if(children == null)
                return;
            for(File f : children){
                unpackFile(f, files);
            }
        }else{
            files.add(file);
        }
    }


    /**
     * Loads the details of each holder not yet loaded. A missing PackageManager or any throw is
     * logged and stops the remaining holders from loading.
     */
    private void loadApps(){
        try {
            PackageManager pm = context.getPackageManager();
            if(pm == null)
                throw new IllegalStateException("No package manager");

            for(ResolveInfoHolder holder : resolveInfoList){
                if(holder == null || holder.isLoaded())
                    continue;

               holder.load(pm);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Entries named in the stored order for orderIndicator come first, by their index there; the
     * rest follow, and ties fall back to the label. The key is the activity name, or the package
     * name when that is empty. For example, with stored ["b.Act","a.Act"], b.Act sorts before
     * a.Act whatever their labels, and an unlisted entry sorts after both. Null entries and null
     * labels go last.
     */
    private void sortApps() {
        Context context = this.context;
        if(context == null)
            return;

        try {

            OrderStorage orderStorage = OrderStorage.init(context);
            ArrayList<String> uniques = null;
            String orderIndicator = this.orderIndicator;
            if(orderIndicator != null && orderIndicator.length() > 0)
                uniques = (ArrayList<String>) orderStorage.get(this.orderIndicator);

            final ArrayList<String> finalUniques = uniques;
            Collections.sort(resolveInfoList, (lhs, rhs) -> {
                if(lhs == null)
                    return 1;

                if(rhs == null)
                    return -1;

                if(finalUniques != null){
                    String keyLhs = lhs.hasActivity() ? lhs.name : null;
                    String keyRhs = rhs.hasActivity() ? rhs.name : null;

                    if(keyLhs == null || keyLhs.length() <= 0)
                        keyLhs = lhs.packageName;

                    if(keyRhs == null || keyRhs.length() <= 0)
                        keyRhs = rhs.packageName;


                    if(keyLhs != null && !keyLhs.equals(keyRhs)){
                        int indexLhs = finalUniques.indexOf(keyLhs);
                        int indexRhs = finalUniques.indexOf(keyRhs);

                        if(indexLhs < 0 && indexRhs >= 0)
                            return 1;

                        if(indexRhs < 0 && indexLhs >= 0)
                            return -1;

                        if(indexLhs >= 0 && indexRhs >= 0 && indexLhs != indexRhs)
                            return indexLhs - indexRhs;
                    }

                }

                CharSequence labelLhs = lhs.getLabel(null);
                CharSequence labelRhs = rhs.getLabel(null);

                if(labelLhs == null && labelRhs == null)
                    return 0;

                if(labelLhs == null)
                    return 1;

                if(labelRhs == null)
                    return -1;

                int result = 0;
                try {
                    // A failing label comparison is logged and counted as equal.
                    result = compareStrings(labelLhs, labelRhs);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return result;
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    @Override
    public void onProgressChanged(float progress) {
        try {
            if(progressListener != null)
                progressListener.setProgress(progress);
        }catch (Exception ignored){
        }
    }

    @Override
    protected void onFinish(int result, ArrayList<Void> loadedItems) {
        // For result codes 0 and 1 the listener gets onError first. Every code, these included,
        // then reaches onResult.
        if(result == 0 || result == 1){
            try {
                if(onResultListener != null)
                    onResultListener.onError();
            }catch (Exception ignored){
            }
        }

        try {
            if(onResultListener != null)
                onResultListener.onResult(result);
        }catch (Exception ignored){
        }
    }




    private static int compareStrings(CharSequence a, CharSequence b){
        return StringComparator.compare(true, a, b);
    }



}
