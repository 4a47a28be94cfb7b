/*
 * Builds a breadcrumb row of directory chips for a RecyclerView from a File. load fills the
 * backing list with the file and each of its parents, plus dimmed prior entries taken from an
 * earlier path, then schedules a smooth scroll to the current entry. bindView labels each chip and
 * forwards taps to the abstract onSelect. PathFilter narrows the visible chips to a showFrom
 * subtree, and getPath, getName and isHome all read the current entry through getPathItem.
 */
package com.dorrelor.explorer.adapter;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.apg.mobile.roundtextview.RoundTextView;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.utility.interfaces.Executable;
import com.dorrelor.utility.interfaces.Executor;
import com.dorrelor.utility.scroller.SmoothScroller;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.container.SimpleFilter;

import java.io.File;
import java.util.List;

/**
 * Items are PathItem entries kept from the root at index 0 down to the current file, followed by
 * any prior entries; the Void slot carries no data.
 */
public abstract class PathAdapter extends SimpleRecyclerFilterAdapter<PathAdapter.PathItem, Void> {

    private static final boolean PRIOR_PATH_BEHAVIOR = true;

    private static final String DEFAULT_HOME_TEXT = "/";

    private PathFilter pathFilter;
    private String homeText;
    /**
     * Runs the delayed scroll posted by load; stays null if both constructions in init throw, and
     * load then skips scrolling.
     */
    private Executor scrollExecutor;

    /**
     * Source of the prior entries; load replaces it when it is null or the new file fails the
     * FileTools.isInside check against it, and resetPriorPath clears it.
     */
    private File priorPath;

    public PathAdapter() {
        init();
    }

    public PathAdapter(File file) {
        init();
        load(file);
    }

    /**
     * load runs before the custom text is set, so the first build uses the default text and
     * setHomeText then reloads if the text differs.
     */
    public PathAdapter(File file, String homeText) {
        init();
        load(file);
        setHomeText(homeText);
    }

    /**
     * Shared setup for every constructor: installs the filter, the default home text and a scroll
     * executor.
     */
    private void init(){
        pathFilter = new PathFilter();
        setFilter(pathFilter);

        setHomeText(DEFAULT_HOME_TEXT);

        try {
            // Prefers an executor on the main looper so scroll actions run on the UI thread,
            // falling back to the no-argument Executor if that construction throws.
            scrollExecutor = new Executor(new Handler(Looper.getMainLooper()));
        }catch (Exception e) {
            e.printStackTrace();

            try {
                scrollExecutor = new Executor();
            }catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

    public void setHomeText(String homeText) {
        setHomeText(homeText, true);
    }

    /**
     * Null restores the default, and setting the same text again returns before reload, so
     * repeated calls cost nothing.
     */
    public void setHomeText(String homeText, boolean update) {
        if(homeText == null)
            homeText = DEFAULT_HOME_TEXT;

        if(homeText == null)
            return;

        if(this.homeText != null && homeText != null && this.homeText.equals(homeText))
            return;

        this.homeText = homeText;

        if(update)
            reload();
    }

    public void resetHomeText() {
        resetHomeText(true);
    }

    public void resetHomeText(boolean update) {
        setHomeText(DEFAULT_HOME_TEXT, update);
    }

    /**
     * Reloads only when a prior path was actually cleared and update is true.
     */
    public void resetPriorPath(boolean update) {
        boolean update0 = priorPath != null;
        priorPath = null;

        if(update0 && update)
            reload();
    }

    /**
     * Falls back to an empty wrap-content FrameLayout when inflation throws, or to null when there
     * is no context either.
     */
    @Override
    protected View createView(ViewGroup parent, int viewType) {
        try {
            return createItemViewHolder(parent, viewType);
        }catch (Exception e) {
            try {
                if (getContext() != null) {
                    FrameLayout layout = new FrameLayout(getContext());
                    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    return layout;
                }
            }catch (Exception ignore) {}

            return null;
        }
    }

    /**
     * Override point for another chip layout; bindView expects a RoundTextView with id
     * path_item_text inside it.
     */
    public View createItemViewHolder(ViewGroup parent, int viewType) {
        return inflateLayout(parent, R.layout.path_item);
    }

    @Override
    public void bindView(final SimpleRecyclerAdapter.ViewHolder viewHolder, PathItem item, Void notUsed, int position) {
        if(item == null)
            return;

        final File file = item.getFile();
        boolean prior = item.isPrior();

        final RoundTextView pathItem = (RoundTextView) viewHolder.findViewById(R.id.path_item_text);
        String name;

        // Prior entries are drawn at 30% opacity to set them apart from the current path chain.
        if(!prior) {
            try {
                pathItem.setAlpha(1f);
            }catch (Exception ignore) {}
        }else {
            try {
                pathItem.setAlpha(0.3f);
            }catch (Exception ignore) {}
        }

        // The File("") entry from a null load has an empty name and falls into the homeText branch
        // below.
        try {
            name = file.getName();
        }catch (Exception ignore) {
            name = "";
        }

        if(name.length() > 0) {
            pathItem.setVisibility(View.VISIBLE);

            // position is the filtered adapter position, so whichever chip is first on screen, the
            // root or the showFrom directory, shows homeText instead of its name.
            if(position > 0)
                pathItem.setText(name);
            else
                pathItem.setText(homeText);

        }else {
            pathItem.setVisibility(View.VISIBLE);
            pathItem.setText(homeText);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelect(file);
            }
        });

        // Background tinting is best effort; a failure leaves the drawable as it was.
        try {
            Drawable drawable = pathItem.getBackground();
            ColorManager.apply(drawable);
        }catch (Exception ignore) {}
    }

    public abstract void onSelect(File file);

    public void load(@Nullable File file) {
        load(file, true);
    }

    /**
     * Rebuilds only when the prior path was reset or the current non-prior entry differs from
     * file; otherwise index stays -1 and no scroll is posted. A null file replaces everything with
     * one File("") entry, which bindView shows as homeText.
     */
    public void load(@Nullable File file, boolean update) {
        // Made absolute so comparisons with getPath and the filter's absolute paths use the same
        // form.
        if(file != null)
            file = new File(file.getAbsolutePath());

        List<PathItem> list = getList();

        if(list == null)
            return;

        int index = -1;
        boolean resetPriorPath = false;

        if(file != null) {
            File priorPath = this.priorPath;

            // A new prior path starts from file itself when there is none yet or file fails the
            // isInside check against the old one.
            if(priorPath == null || !FileTools.isInside(file, priorPath, false)) {
                this.priorPath = new File(file.getPath());
                resetPriorPath = true;
            }

            File createdFile = getPath(false);
            if(resetPriorPath || createdFile == null || !createdFile.equals(file)) {
                synchronized (list) {
                    list.clear();

                    try {
                        priorPath = this.priorPath;

                        // Keep the previously visited deeper path visible as "prior" items
                        if (PRIOR_PATH_BEHAVIOR) {
                            // Walks priorPath up through its parents while the isInside check
                            // holds, inserting each at the front as a prior entry; the current
                            // chain inserted afterwards lands in front of them.
                            while (priorPath != null && FileTools.isInside(file, priorPath, false)) {
                                PathItem item = new PathItem(priorPath, true);

                                try {
                                    // The list was just cleared, so remove can only drop an entry
                                    // with the same file and prior flag that was added earlier in
                                    // this pass.
                                    list.remove(item);
                                } catch (Exception ignore) {
                                }

                                list.add(0, item);
                                priorPath = priorPath.getParentFile();
                            }
                        }
                    } catch (Exception ignore) {
                    }

                    // Inserts file and each parent at index 0 until getParentFile returns null, so
                    // the root ends up first and index ends at file's own position. Example: /a/b
                    // gives /, /a, /a/b at 0, 1, 2 and index 2.
                    while (file != null) {
                        try {
                            PathItem item = new PathItem(file, false);

                            try {
                                list.remove(item);
                            } catch (Exception ignore) {
                            }

                            list.add(0, item);
                            index++;

                            file = file.getParentFile();
                        } catch (Exception ignore) {
                            break;
                        }
                    }

                    if (getRecyclerView() != null && update)
                        update();
                }
            }
        }else {
            synchronized (list) {
                list.clear();
                list.add(new PathItem(new File(""), false));

                if(getRecyclerView() != null && update)
                    update();
            }

            index = 0;
        }

        // The scroll waits for the item animator's change duration so it starts after the update
        // animation, and any pending scroll is cancelled first so only the latest load scrolls.
        if(update) {
            if(scrollExecutor != null && index >= 0) {
                try {
                    final long duration;
                    final RecyclerView recyclerView = getRecyclerView();

                    if(recyclerView == null)
                        throw new Exception();

                    RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

                    if (animator != null)
                        duration = animator.getChangeDuration();
                    else
                        duration = 0;

                    final int scrollTo = index;
                    final Executable scrollAction = new Executable(true) {
                        @Override
                        protected boolean onExecuted() {
                            int adapterPos;

                            try {
                                // scrollTo indexes the unfiltered list; getAdapterItemPos maps it
                                // to the filtered position, and a negative result ends the action
                                // without scrolling.
                                PathItem targetItem = PathAdapter.this.get(scrollTo);

                                if (targetItem == null)
                                    return false;

                                adapterPos = PathAdapter.this.getAdapterItemPos(targetItem);
                            } catch (Exception ignore) {
                                return false;
                            }

                            if (adapterPos < 0)
                                return false;

                            try {
                                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                                if(layoutManager == null)
                                    return false;

                                SmoothScroller smoothScroller = new SmoothScroller(PathAdapter.this.getContext(), 1);
                                smoothScroller.setTargetPosition(adapterPos);
                                layoutManager.startSmoothScroll(smoothScroller);
                                return true;
                            }catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    };

                    scrollExecutor.stopAll();

                    if (duration >= 0)
                        scrollExecutor.postDelayed(scrollAction, duration);
                    else
                        scrollExecutor.post(scrollAction);
                }catch (Exception ignore) {}
            }
        }
    }

    @Nullable
    public File getPath(boolean showPrior) {
        PathAdapter.PathItem pathItem = getPathItem(showPrior);
        return pathItem != null ? pathItem.getFile() : null;
    }

    /**
     * Scans backward from the last entry; with showPrior false it skips trailing prior entries and
     * returns the last non-prior one. Example: [/, /a, /a/b prior] gives /a, or /a/b with
     * showPrior true. Returns null for an empty list, and the first entry if every entry is prior.
     */
    @Nullable
    public PathItem getPathItem(boolean showPrior) {
        List<PathItem> list = getList();

        if(list != null && list.size() > 0) {
            synchronized (list) {
                try {
                    PathItem pathItem = null;

                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (pathItem == null || (!showPrior && pathItem.isPrior()))
                            pathItem = list.get(i);
                        else
                            break;
                    }

                    if (pathItem == null)
                        return null;

                    return pathItem;
                } catch (Exception ignore) {
                }
            }
        }

        return null;
    }

    /**
     * Empty string when there is no current path or its name cannot be read.
     */
    public String getName() {
        String name = "";

        try {
            File pathFile = getPath(false);
            String pathName = pathFile != null ? pathFile.getName() : null;
            if(pathName != null)
                name = pathName;
        }catch (Exception ignore) {}

        return name;
    }

    /**
     * True when the current entry sits at filtered position 0, so with showFrom set the showFrom
     * directory counts as home; also true on an empty list or any lookup error.
     */
    public boolean isHome() {

        try {
            PathItem pathItem = getPathItem(false);

            if(pathItem == null)
                return true;

            int pos = getAdapterItemPos(pathItem);

            if(pos < 0 || pos >= getItemCount())
                throw new Exception();

            return pos <= 0;
        }catch (Exception ignore) {}

        return true;
    }

    public void setShowFrom(String absoluteDirectoryPath) {
        setShowFrom(absoluteDirectoryPath, true);
    }

    public void setShowFrom(String absoluteDirectoryPath, boolean update) {
        setShowFrom(new File(absoluteDirectoryPath), update);
    }

    public void setShowFrom(File absoluteDirectory) {
        setShowFrom(absoluteDirectory, true);
    }

    /**
     * The string overloads wrap the path in a File as given, and the filter compares absolute
     * forms of both paths.
     */
    public void setShowFrom(File absoluteDirectory, boolean update) {
        if(pathFilter != null)
            pathFilter.setShowFrom(absoluteDirectory, update);
    }

    public void clearShowFrom() {
        clearShowFrom(true);
    }

    public void clearShowFrom(boolean update) {
        if(pathFilter != null)
            pathFilter.clearShowFrom(update);
    }

    public boolean isShowingFrom() {
        return pathFilter != null && pathFilter.getShowFrom() != null;

    }

    /**
     * When showFrom is set, keeps only items whose absolute path is showFrom's absolute path or
     * lies under it. Shorter ancestor paths are hidden this way.
     */
    private class PathFilter extends SimpleFilter<PathItem, Void> {

        private File showFrom;

        public PathFilter() {}

        /**
         * Example: showFrom /a keeps /a and /a/b but not /ab or /, because the prefix check adds a
         * trailing separator.
         */
        @Override
        public boolean filter(PathItem t) {
            if(showFrom != null) {
                String path = t.getFile().getAbsolutePath();
                String from = showFrom.getAbsolutePath();
                return path.equals(from) || path.startsWith(from.endsWith(File.separator) ? from : from + File.separator);
            }

            return true;
        }

        public void setShowFrom(File absoluteDirectory) {
            setShowFrom(absoluteDirectory, true);
        }

        /**
         * Returns early on a value equal to the current one, including null to null, so update
         * reloads only on a real change.
         */
        public void setShowFrom(File absoluteDirectory, boolean update) {
            if((showFrom == null && absoluteDirectory == null) ||
                    (showFrom != null && absoluteDirectory != null && showFrom.equals(absoluteDirectory)))
                return;

            showFrom = absoluteDirectory;

            if(update)
                reload();
        }

        public File getShowFrom() {
            return showFrom;
        }

        public void clearShowFrom() {
            clearShowFrom(true);
        }

        public void clearShowFrom(boolean update) {
            if(showFrom == null)
                return;

            showFrom = null;

            if(update)
                reload();
        }
    }

    /**
     * Breadcrumb entry pairing a non-null file with the prior flag that bindView uses for dimming.
     */
    public static class PathItem {

        public final File file;
        private boolean prior;

        public PathItem(String filePath) {
            this(new File(filePath));
        }

        public PathItem(File file) {
            this(file, false);
        }

        public PathItem(File file, boolean prior) {
            if(file == null)
               throw new NullPointerException("No file attached");

            this.file = file;
            this.prior = prior;
        }

        public File getFile() {
            return file;
        }

        public void setPrior(boolean prior) {
            this.prior = prior;
        }

        public boolean isPrior() {
            return prior;
        }

        /**
         * Two PathItems are equal only with the same file and prior flag, which is what
         * list.remove in load matches on; a bare File matches on the file alone.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            try {
                if(obj instanceof File) {
                    return file.equals((File) obj);
                }else if(obj instanceof PathItem) {
                    PathItem item = (PathItem) obj;
                    return file.equals(item.file) && prior == item.prior;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            return super.equals(obj);
        }
    }
}
