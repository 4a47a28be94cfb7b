/*
 * Shows a list of files as editable names for a batch rename, checks each proposed name on a
 * background executor, and renames the entries that pass when the dialog is accepted. Each File
 * maps, by its trimmed lower-cased path, to one RenameEntry in entryMap, and the TextAdapter
 * obtains entries through its provider. A TextPattern from a child dialog becomes an ApplyFunction
 * that rewrites the entries' names through tasks on applyTask. A Comparator from the sorting
 * dialog reorders a copy of fileList on sortTask before the adapter receives it. onShow must run
 * first because it creates the executor and both task stacks, and the accept, deny and dismiss
 * hooks release them again.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.TextAdapter;
import com.dorrelor.explorer.dialogs.CustomDialog;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.file.tools.RenameItem;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.explorer.interfaces.TextProvider;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.states.TextPatternFileValue;
import com.dorrelor.explorer.tasks.RenameFileTask;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.interfaces.IFunction;
import com.dorrelor.utility.interfaces.IPredicate;
import com.dorrelor.utility.iterator.ModifyIterator;
import com.dorrelor.utility.iterator.SkipIterator;
import com.dorrelor.utility.text.TextPattern;
import com.dorrelor.utility.tools.Text;
import com.dorrelor.utility.tools.TextTools;
import com.zenvitec.concurrent.task.Task;
import com.zenvitec.concurrent.task.TaskStack;
import com.zenvitec.concurrent.task.TaskWait;
import com.zenvitec.concurrent.task.async.AsyncTaskStack;
import com.zenvitec.concurrent.util.ExecutorHelper;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

/**
 * Sets the inherited button texts and flags in its constructor and overrides the onShow, create,
 * onAccept, onDeny, onDismissDialog and toolbar hooks of CustomMaterialDialog.
 */
public class RenameFilesDialog extends CustomMaterialDialog {

    /**
     * The key is formatPath(getPath(file)), so two File objects whose paths differ only in letter
     * case or surrounding spaces share one entry. Every access locks the map itself, because it is
     * reached both from adapter callbacks and from tasks on the executor.
     */
    private final Map<String, RenameEntry> entryMap = new HashMap<>();
    /**
     * The file list as given to setFiles, with null files dropped. applySorting sorts a copy and
     * never reorders this list, and readers and writers synchronise on it.
     */
    private final List<File> fileList;

    /**
     * Created once in the constructor and never replaced. Its list decides the positions that are
     * passed to the apply function.
     */
    private final TextAdapter<File, RenameEntry> adapter;
    private RecyclerView list;
    private LinearLayoutManager listManager;

    /**
     * Child dialogs are created lazily in onShow and destroyed and nulled by the teardown hooks,
     * so a later onShow builds new ones.
     */
    private PatternDialog patternDialog;
    private PatternAttributeDialog patternAttributeDialog;
    private CustomDialog subDialog;
    private SortingChooserDialog sortingDialog;

    /**
     * Created in onShow with ExecutorHelper.create(8, Integer.MAX_VALUE, 20000), then shut down
     * and nulled on dismiss, deny or accept. Once it is null, updateSelf returns without checking
     * anything.
     */
    private ExecutorService executor;
    /**
     * A stack of pattern-apply tasks shared by all entries. Each RenameEntry keeps a reference
     * only to its own current task.
     */
    private TaskStack applyTask;
    /**
     * Holds at most the latest sort: applySorting cancels the pending tasks on this stack before
     * it takes a new one.
     */
    private TaskStack sortTask;

    /**
     * Set by setUnchangedToEmpty and never reset in this class. Entries created after that start
     * with an empty name and count as changed.
     */
    private boolean createEmpty = false;
    private TextPattern pattern;
    /**
     * Non-null only while a pattern is active and applyAll succeeded. getEntry starts an apply
     * task only while this is set.
     */
    private ApplyFunction applyFunc;
    /**
     * A null comparator means no sorting: applySorting then shows fileList in the order it was
     * given.
     */
    private Comparator<File> sort;

    /**
     * Copied from patternAttributeDialog. The count value for position p is pOffset + pStep * p;
     * for example, offset 1 and step 2 give 1, 3, 5 for the first three rows.
     */
    private int pOffset, pStep;

    public RenameFilesDialog(Context context)
    {
        super(context, R.layout.rename_files_dialog);

        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);
        negativeButton = true;
        positiveButton = true;

        // 30 is only an initial capacity; setFiles accepts any number of files.
        fileList = new ArrayList<>(30);

        adapter = new TextAdapter<>();
        // Null rows get no entry. includeChecked is false, so binding a row starts an apply task
        // only for an entry that is neither applied nor currently applying.
        adapter.setProvider((item, position) -> item == null ? null : getEntry(item, false, position));
    }

    /**
     * Each block has its own catch, so a failure in one setup step does not prevent the later
     * steps from running.
     */
    @Override
    protected void onShow(DialogInterface dialog)
    {
        super.onShow(dialog);

        // executor
        try
        {
            // The executor is reused if onShow runs again before a teardown, and is recreated
            // after one.
            if(executor == null)
                executor = ExecutorHelper.create(8, Integer.MAX_VALUE, 20000);

            // getValid returns null while an entry is applying or its validity is unknown, so only
            // those entries are queued for a fresh check.
            updateAll(entry -> entry.getValid() == null);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // task stacks
        try
        {
            // Both stacks depend on the executor. If it could not be created they stay null:
            // RenameEntry.apply then returns without starting a task, and applySorting falls back
            // to the unsorted fileList.
            if(executor != null)
                if(applyTask == null)
                    applyTask = AsyncTaskStack.with(executor, true);

            if(executor != null)
                if(sortTask == null)
                    sortTask = AsyncTaskStack.with(executor, true);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // pattern dialog
        try
        {
            if(patternDialog == null)
            {
                // Stays null if the preferences cannot be read, and the pattern dialog is still
                // built with a null state.
                PatternDialog.SharedState patternState = null;

                try {
                    SharedPreferences prefs = GlobalStorage.init(getContext()).getPreferences();
                    patternState = new PatternDialog.SharedState(prefs, "rename");
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // The result arrives through setPattern, which cancels running applies and
                // reapplies the new pattern, or restores saved names when the result is null.
                patternDialog = new PatternDialog(getContext(), executor, patternState, TextPatternFileValue.getValueSuggestions())
                {
                    @Override
                    protected void onResult(TextPattern result)
                    {
                        try {
                            RenameFilesDialog.this.setPattern(result);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };
                // Cleared here; the teardown hooks below call destroy and close on this dialog
                // themselves.
                patternDialog.mCloseOnDismiss = false;
                patternDialog.mShutdown = false;
                patternDialog.hideKeyboardOnDismiss = false;
            }

            if(patternAttributeDialog == null)
            {
                // Copies offset and step out of the attribute dialog. A null dialog or a failing
                // getter leaves the previous values in place.
                Runnable applyAttributes = () ->
                {
                    if(patternAttributeDialog == null)
                        return;

                    try {
                        pOffset = patternAttributeDialog.getOffset();
                        pStep = patternAttributeDialog.getStep();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                };

                patternAttributeDialog = new PatternAttributeDialog(getContext())
                {
                    @Override
                    protected void onAccept()
                    {
                        super.onAccept();

                        try {
                            applyAttributes.run();
                            // Passing the same pattern again rebuilds applyFunc and reapplies it
                            // to every row, so the new offset and step take effect at once.
                            RenameFilesDialog.this.setPattern(RenameFilesDialog.this.pattern);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };
                patternAttributeDialog.hideKeyboardOnDismiss = false;

                // Runs once at creation so that pOffset and pStep start from the attribute
                // dialog's initial values instead of zero.
                applyAttributes.run();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // sort dialog
        try
        {
            if(sortingDialog == null)
            {
                sortingDialog = new SortingChooserDialog(getContext(), null)
                {
                    @Override
                    public void onSelectSorting(SortState config)
                    {
                        try {
                            // A null config clears the comparator, and applySorting then restores
                            // the original order of fileList.
                            RenameFilesDialog.this.sort = config == null ? null : config.getComparator();
                            RenameFilesDialog.this.applySorting();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };
                // Starts the chooser with no type, no default and no current state, while still
                // allowing the default choice.
                sortingDialog.setType(null);
                sortingDialog.setDefaultState(null);
                sortingDialog.setAllowDefault(true);
                sortingDialog.setState(null);
                sortingDialog.hideKeyboardOnDismiss = false;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // update menu item states
        try {
            updateMenu();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try
        {
            // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the soft keyboard work
            // with the dialog's text fields, and SOFT_INPUT_STATE_ALWAYS_VISIBLE asks for the
            // keyboard to be shown.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // show keyboard on item
        try
        {
            // Shows the keyboard on the first completely visible row. It does nothing if no row is
            // fully visible, and unlike the first attempt it does not check whether the row is
            // enabled.
            Runnable showKeyboard = () ->
            {
                try {
                    int position = listManager.findFirstCompletelyVisibleItemPosition();
                    if (position < 0)
                        return;
                    adapter.showKeyboardAt(position);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            };

            // Tries after 30 ms. If no row is fully visible yet, or that row is disabled, it tries
            // once more after 300 ms, and there is no further retry.
            ContextHelper.runOnMainDelayed(getContext(), () ->
                {
                    try {
                        int position = listManager.findFirstCompletelyVisibleItemPosition();
                        if (position < 0 || !adapter.isEnabledAt(position))
                        {
                            ContextHelper.runOnMainDelayed(getContext(), showKeyboard, 300);
                            return;
                        }

                        showKeyboard.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }, 30);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // close dialog on btn click
        try {
            // Replaces the default positive-button handling, so accepting goes through
            // waitAndAccept instead of closing at once.
            if(dialog instanceof AlertDialog)
                ((AlertDialog)dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                {
                    try {
                        // Removing the listener, disabling the button and blocking cancel ensure
                        // that a second tap, or a back press while waiting, cannot start another
                        // accept or dismiss.
                        v.setOnClickListener(null);
                        v.setEnabled(false);
                        setCancelable(false);
                    } catch (Throwable ignore) {}

                    try {
                        // waitAndAccept throws right away if the executor is already null, because
                        // it calls execute on it; the catch then accepts directly.
                        waitAndAccept();
                    } catch (Throwable t) {
                        postAccept();
                    }
                });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Waits on a pool thread for apply tasks that are still running, so that rename sees final
     * names, and then always ends in postAccept.
     */
    protected void waitAndAccept()
    {
        executor.execute(() ->
        {
            boolean error = false;

            try {
                // obtain local copy
                Collection<RenameEntry> entries;
                synchronized (entryMap) {
                    // Copies the map under its lock, so iterating the copy cannot clash with
                    // entries being added meanwhile.
                    entries = new HashMap<>(entryMap).values();
                }

                // The return still passes through the finally block, so postAccept runs even in
                // this case.
                if (executor == null)
                    return;

                for (Iterator<RenameEntry> i = entries.iterator(); i.hasNext(); ) {
                    RenameEntry entry = i.next();
                    if (entry == null)
                        continue;

                    Task task = entry.getApplyTask();
                    // Only started, unfinished tasks are waited on, for at most 5 seconds each.
                    // Tasks that are queued but not started, or already done, are skipped.
                    if (task != null && task.isStarted() && !task.isDone()) {
                        if (error)
                            break;

                        // A true result from awaitCompletion is treated as an error: the loop
                        // stops at the next running task and an error toast is shown.
                        error = TaskWait.awaitCompletion(task, 5, TimeUnit.SECONDS);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    // collect possible errors
                    if (error)
                        ContextHelper.runOnMain(getContext(), () -> Toasty.error(getContext(), R.string.prompt_error, Toast.LENGTH_SHORT).show());
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Runs on every path, including exceptions and a missing executor, so the dialog
                // always proceeds to accept.
                postAccept();
            }
        });
    }

    /**
     * Switches to the main thread, destroys the dialog and then calls onAccept, which tears down
     * the helpers and starts the rename.
     */
    public void postAccept()
    {
        try {
            // destroy and onAccept are guarded separately, so a failing destroy still lets the
            // rename start.
            ContextHelper.runOnMain(getContext(), () -> {
                try {
                    destroy();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    onAccept();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Errors from destroy are ignored, and the reference is dropped either way.
     */
    private void hideSubDialog()
    {
        try {
            if (subDialog != null)
                subDialog.destroy();
        } catch (Throwable ignore) {}

        subDialog = null;
    }

    /**
     * Tears down in this order: child dialogs, then both task stacks, then the executor. The
     * stacks are closed while their executor still exists, and setting the executor to null
     * afterwards stops any further updateSelf checks.
     */
    @Override
    protected void onDismissDialog()
    {
        try {
            if(patternDialog != null)
                patternDialog.destroy();

            if(patternAttributeDialog != null)
                patternAttributeDialog.destroy();
        } catch (Throwable ignore) {}

        try {
            if(patternDialog != null)
                patternDialog.close();
        } catch (Throwable ignore) {}

        patternDialog = null;
        patternAttributeDialog = null;

        try {
            if(sortingDialog != null)
                sortingDialog.destroy();
        } catch (Throwable ignore) {}

        sortingDialog = null;

        try {
            if(subDialog != null)
                subDialog.destroy();
        } catch (Throwable ignore) {}

        subDialog = null;

        // Closing the stacks before the executor shuts down lets them release their tasks first.
        try {
            if(applyTask != null)
                applyTask.close();

            if(sortTask != null)
                sortTask.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        applyTask = null;
        sortTask = null;

        // shutdown rejects new submissions but does not interrupt tasks that are already queued or
        // running.
        try {
            if(executor != null)
                executor.shutdown();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        executor = null;

        super.onDismissDialog();
    }

    //region entry functions

    private RenameEntry getEntry(File file, boolean includeChecked, int position)
    {
        // The finally block runs after the return value has been chosen, so both existing and
        // newly created entries go through the apply check below, outside the map lock.
        RenameEntry ret = null;

        try
        {
            // Uses the same key format as the duplicate check in updateSelf, so lookup and
            // comparison agree on case and whitespace.
            String abs = formatPath(getPath(file));

            synchronized (entryMap)
            {
                ret = entryMap.get(abs);
                if(ret != null)
                    return ret;

                ret = new RenameEntry(file, createEmpty);
                entryMap.put(abs, ret);

                return ret;
            }
        }
        finally
        {
            // With includeChecked true (from applyAll) every entry is reapplied. With false (from
            // adapter binding) only entries that are neither applied nor applying get a task. This
            // prevents rows from being rewritten each time they scroll into view.
            if (ret != null)
            {
                // start apply task
                if (applyFunc != null && (includeChecked || (!ret.isApplied() && !ret.isApplying())))
                {
                    try
                    {
                        applyEntry(ret, position);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Cancels every task on the shared apply stack. Entries keep their task references until their
     * own finally blocks or cancelApplyTask clear them.
     */
    public void cancelApply()
    {
        try {
            if (applyTask != null)
                applyTask.cancelAll();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads applyFunc once into a local, so if setPattern clears the field meanwhile this call
     * still uses a consistent function or none at all.
     */
    public void applyEntry(RenameEntry entry, int position)
    {
        if(entry == null)
            return;
        
        ApplyFunction applyFunc = this.applyFunc;
        if (applyFunc == null)
            return;

        try
        {
            entry.apply(applyFunc, position);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Null values are removed from the map during the walk. For every entry that passes the
     * predicate, or every entry when the predicate is null, updateSelf(true, false) marks it
     * unchecked and schedules a new check. The map stays locked for the whole walk.
     */
    private void updateAll(IPredicate<RenameEntry> predicate)
    {
        synchronized (entryMap)
        {
            for (Iterator<RenameEntry> i = entryMap.values().iterator(); i.hasNext();)
            {
                RenameEntry entry = i.next();
                if(entry == null)
                    i.remove();
                else
                {
                    try {
                        if (predicate != null) {
                            if (!predicate.test(entry))
                                continue;
                        }

                        entry.updateSelf(true, false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stops at the first non-null result and returns it, or returns def when every call returns
     * null. A call that throws is printed and the walk moves on. For example, updateMenu's
     * function gives FALSE at the first unchanged entry, or the default TRUE if all entries are
     * changed.
     */
    private <T> T runForAll(IFunction<RenameEntry, T> function, T def)
    {
        if (function == null)
            throw new NullPointerException("No function attached");

        synchronized (entryMap)
        {
            for (Iterator<RenameEntry> i = entryMap.values().iterator(); i.hasNext();)
            {
                RenameEntry entry = i.next();
                if(entry == null)
                    i.remove();
                else
                {
                    try
                    {
                        T result = function.apply(entry);
                        if (result != null)
                            return result;
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
        }

        return def;
    }

    /**
     * Copies the adapter list so that index i equals the row position used for the index and count
     * values. It returns false only when the list could not be copied, and setPattern then drops
     * applyFunc.
     */
    public boolean applyAll()
    {
        List<File> list = null;

        try
        {
            if(adapter != null)
                list = new ArrayList<>(adapter.getList());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        if(list == null)
            return false;

        try
        {
            for (int i = 0, size = list.size(); i < size; i++)
            {
                File file = list.get(i);
                if(file == null)
                    continue;

                getEntry(file, true, i);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return true;
    }

    /**
     * restoreState returns each name to the last saved one, meaning the user's last edit or the
     * initial name. Pattern output is written with changeText, which never saves, so this undoes a
     * pattern completely.
     */
    public void unApplyAll()   // full reset of all entries
    {
        try {
            runForAll(entry ->
            {
                try {
                    entry.cancelApplyTask();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    entry.setApplied(false);
                    entry.setApplyMode(false);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    entry.restoreState();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                return null;
            }, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //endregion

    public void setPattern(TextPattern pattern)
    {
        // applyFunc is cleared before the cancel, so any getEntry call during the switch cannot
        // start a task with the old function.
        this.pattern = pattern;
        this.applyFunc = null;

        cancelApply();

        try {
            updateMenu();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // A null pattern cancels and reverts everything, and leaves applyFunc null.
        if(pattern == null)
        {
            unApplyAll();
            return;
        }

        // Runs on an apply task for a single entry. It builds name, index and count values for
        // that entry's position and renders the pattern with them.
        this.applyFunc = (task, item, position) ->
        {
            try
            {
                String name = item.getSrcFile().getName();
                // Stays 0 if the adapter size cannot be read. It is the list length passed to both
                // loadIndex and loadCount.
                int length = 0;

                try
                {
                    if(adapter != null)
                        length = adapter.getListSize();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

                // For example, with pOffset 10 and pStep 5, the entry at position 3 gets 10 + 5 *
                // 3 = 25.
                int offset = pOffset + pStep * position;

                Map values = new HashMap<>(10);
                TextPatternFileValue.loadName(name, values);
                TextPatternFileValue.loadIndex(position, length, values);
                TextPatternFileValue.loadCount(offset, length, values);

                CharSequence seq = pattern.apply(values);

                // A result computed for a cancelled task is dropped, and the entry keeps its
                // current name.
                if(task.isCanceled())
                    return null;

                // Compares by identity with the dialog's current pattern, so output from a pattern
                // that has since been replaced is never written. The forced changeText queues a
                // new validity check.
                if(RenameFilesDialog.this.pattern == pattern)
                    item.changeText(seq, true);
            }
            catch (Throwable t)
            {
                t.printStackTrace();

                // If computing or writing the name fails, the entry falls back to its saved name.
                try {
                    item.restoreState();
                } catch (Throwable ignore) {}
            }
            // Returns null on every path, so an apply task never passes a follow-up runnable back
            // to its stack.
            return null;
        };

        // Starts tasks for every listed file right away, instead of waiting for the rows to be
        // bound.
        if(!applyAll())
            applyFunc = null;
    }

    /**
     * Empties the name of every entry the user has not changed, and makes createEmpty apply to
     * entries created later. While a pattern is active it does nothing.
     */
    private void setUnchangedToEmpty()
    {
        if(pattern != null) // not available while a pattern is active
            return;

        createEmpty = true;

        runForAll(entry ->
        {
            if(!entry.isChanged())
                entry.setEmpty();

            return null;
        }, null);
    }

    /**
     * The clear item is hidden while a pattern is active. Otherwise it is visible when some entry
     * is unchanged, and hidden when every entry is changed or the map is empty. The attribute item
     * is shown only while a pattern exists.
     */
    private void updateMenu()
    {
        try {
            MenuItem menuItem = getToolbarMenu().findItem(R.id.rename_files_menu_clear);
            if(menuItem != null)
            {
                if(pattern != null)
                    menuItem.setVisible(false);
                else
                {
                    boolean showEmpty = true;

                    try {
                        // only check the entries once all of them are loaded
                        if(adapter != null && entryMap.size() < adapter.getListSize())
                            showEmpty = false;
                    } catch (Throwable ignore) {}

                    // When fewer entries exist than adapter rows (for example 6 of 10 loaded), the
                    // entries are not inspected, and the second branch sets the item visible.
                    if(showEmpty)
                        menuItem.setVisible(!runForAll(entry -> entry.isChanged() ? null : Boolean.FALSE, Boolean.TRUE));
                    else
                        menuItem.setVisible(!showEmpty);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            MenuItem menuItem = getToolbarMenu().findItem(R.id.rename_files_menu_pattern_attributes);
            if(menuItem != null)
                menuItem.setVisible(pattern != null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Stores the comparator and reorders at once. Passing null shows fileList in its given order.
     */
    public void setSorting(Comparator<File> sorting)
    {
        this.sort = sorting;

        try {
            applySorting();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The exec runnable hands either the sorted copy or, when none was produced, fileList itself
     * to the adapter. It shows the sort item only when there are at least two files.
     */
    public void applySorting()
    {
        AtomicReference<List<File>> result = new AtomicReference<>(null);

        Runnable exec = () ->
        {
            List<File> files = null;
            try
            {
                files = result.get();
                if(files == null)
                    files = fileList;

                adapter.setList(files, true);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            try
            {
                MenuItem item = getToolbarMenu().findItem(R.id.rename_files_menu_sort);
                if(item != null && files != null && files.size() > 1)
                    item.setVisible(true);
                else
                {
                    if(item != null)
                        item.setVisible(false);
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        };

        TaskStack ts;
        Comparator<File> sort = this.sort;

        Task task = null;
        // A task is taken only when both the sort stack and a comparator exist. cancelAll() first
        // cancels any earlier sort, so only the newest comparator's result reaches the adapter.
        if((ts = sortTask) != null && sort != null)
            try {
                task = ts.cancelAll().next();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        // With no comparator or no stack, the list is shown at once in its given order, on the
        // calling thread.
        if(task == null)
        {
            exec.run();
            return;
        }

        // Sorts a copy taken under the fileList lock, so setFiles cannot change the list during
        // the sort. Returning exec passes the adapter update back to the task stack.
        task.mExec = running -> {
            List<File> raw;
            synchronized (fileList) {
                raw = new ArrayList<>(fileList);
            }
            if(running.isCanceled())
                return null;

            try
            {
                // If the comparator throws, the error is printed and the copy is still published
                // in whatever order it holds.
                Collections.sort(raw, sort);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            // A sort that was cancelled while it ran does not publish its result.
            if(running.isCanceled())
                return null;

            result.set(raw);

            return exec;
        };

        // If the task cannot be started, the adapter is filled synchronously. result is still null
        // then, so the unsorted fileList is shown.
        if(!task.execute())
            exec.run();
    }

    /**
     * Always sorts and refreshes the adapter after replacing the files.
     */
    public void setFiles(Collection<? extends File> files)
    {
        setFiles(files, true);
    }

    /**
     * Clears entryMap before loading the new files, so entries of old files are gone and new
     * entries pick up the current createEmpty.
     */
    public void setFiles(Collection<? extends File> files, boolean sort)
    {
        // reset
        try {
            synchronized (entryMap) {
                entryMap.clear();
            }
        } catch (Throwable ignore) {}

        List<File> fileList = this.fileList;
        try
        {
            synchronized (fileList)
            {
                fileList.clear();

                if(files != null)
                    for(File file : files)
                    {
                        if(file == null)
                            continue;

                        fileList.add(file);
                    }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // With sort false the adapter keeps its old list until applySorting runs, for example from
        // create or from the sorting dialog.
        if(sort)
            try {
                applySorting();
            } catch (Throwable t) {
                t.printStackTrace();
            }
    }

    /**
     * Drops all entries. The adapter's provider then creates fresh ones with the current
     * createEmpty when rows ask for them.
     */
    public void clearEntries()
    {
        synchronized (entryMap) {
            entryMap.clear();
        }
    }

    public TextAdapter<File, RenameEntry> getAdapter()
    {
        return adapter;
    }

    //region dialog hooks

    @Override
    protected void create(View dView)
    {
        // Wires the toolbar and list before the adapter is attached. The menu items that
        // updateMenu and applySorting toggle come from this menu resource.
        setToolbarById(R.id.dialog_toolbar_bar);
        setToolbarMenu(R.menu.rename_files_menu);

        list = (RecyclerView) findViewById(R.id.rename_files_dialog_list);
        listManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        list.setLayoutManager(listManager);

        try {
            // Fills the adapter from fileList before list.setAdapter below, so the first layout
            // already has rows.
            applySorting();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // When a row's edit field becomes visible, this selects the part before the extension if
        // TextTools finds one, and otherwise the whole text, so typing replaces only the base
        // name.
        adapter.setOnInteractionListener((index, editText, visible) ->
        {
            if(!visible)
                return;

            ContextHelper.runOnMain(getContext(), () ->
            {
                String text = null;
                try {
                    text = editText.getText().toString();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // A null text (if getText failed) is passed to indexOfExtension as it is.
                int ext;
                if((ext = TextTools.indexOfExtension(text)) >= 0)
                {
                    try {
                        editText.setSelection(0, ext);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try {
                        editText.selectAll();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached only when the chosen selection call threw; selectAll is tried once more
                // outside any catch.
                editText.selectAll();
            });
        });

        list.setAdapter(adapter);

        try {
            // The decorator attaches itself to the RecyclerView, so its instance does not need to
            // be kept.
            new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(list));
        } catch (Throwable ignore) {}
    }

    /**
     * The pattern, attribute and sort dialogs are reused: each one is destroyed first and then
     * shown again. A null item and any unknown id go to the superclass.
     */
    @Override
    protected boolean onToolbarMenuItemClick(MenuItem item)
    {
        if(item == null)
            return super.onToolbarMenuItemClick(item);

        switch (item.getItemId())
        {
            case R.id.rename_files_menu_pattern:
                try {
                    if(patternDialog != null)
                    {
                        try {
                            patternDialog.destroy();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        patternDialog.show();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;

            case R.id.rename_files_menu_pattern_attributes:
                try {
                    if(patternAttributeDialog != null)
                    {
                        try {
                            patternAttributeDialog.destroy();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        patternAttributeDialog.show();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;

            // Hides the clear item itself before emptying, because updateMenu is not called again
            // at this point.
            case R.id.rename_files_menu_clear:
                try {
                    item.setVisible(false);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                setUnchangedToEmpty();
                break;

            case R.id.rename_files_menu_sort:
                try {
                    if(sortingDialog != null)
                    {
                        try {
                            sortingDialog.destroy();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        sortingDialog.show();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;

            default:
                return super.onToolbarMenuItemClick(item);
        }

        return true;
    }

    /**
     * Runs the same teardown as onDismissDialog, after destroying this dialog, but never starts a
     * rename.
     */
    @Override
    protected void onDeny() {
        super.onDeny();

        try {
            destroy();
        } catch (Throwable ignore) {}

        try {
            if(patternDialog != null)
                patternDialog.destroy();

            if(patternAttributeDialog != null)
                patternAttributeDialog.destroy();
        } catch (Throwable ignore) {}

        try {
            if(patternDialog != null)
                patternDialog.close();
        } catch (Throwable ignore) {}

        patternDialog = null;
        patternAttributeDialog = null;

        try {
            if(sortingDialog != null)
                sortingDialog.destroy();
        } catch (Throwable ignore) {}

        sortingDialog = null;

        try {
            if(subDialog != null)
                subDialog.destroy();
        } catch (Throwable ignore) {}

        subDialog = null;

        try {
            if(applyTask != null)
                applyTask.close();

            if(sortTask != null)
                sortTask.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        applyTask = null;
        sortTask = null;

        try {
            if(executor != null)
                executor.shutdown();
        } catch (Throwable ignore) {}

        executor = null;
    }

    /**
     * Captures a context before the teardown, using getWrapper if getContext returns null. The
     * rename starts only after all helpers are released, and only when a context was found.
     */
    @Override
    protected void onAccept() {
        super.onAccept();

        Context context = null;
        try {
            context = getContext();
            if(context == null)
                context = getWrapper();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            destroy();
        } catch (Throwable ignore) {}

        try {
            if(patternDialog != null)
                patternDialog.destroy();

            if(patternAttributeDialog != null)
                patternAttributeDialog.destroy();
        } catch (Throwable ignore) {}

        try {
            if(patternDialog != null)
                patternDialog.close();
        } catch (Throwable ignore) {}

        patternDialog = null;
        patternAttributeDialog = null;

        try {
            if(sortingDialog != null)
                sortingDialog.destroy();
        } catch (Throwable ignore) {}

        sortingDialog = null;

        try {
            if(subDialog != null)
                subDialog.destroy();
        } catch (Throwable ignore) {}

        subDialog = null;

        try {
            if(applyTask != null)
                applyTask.close();

            if(sortTask != null)
                sortTask.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        applyTask = null;
        sortTask = null;

        try {
            if(executor != null)
                executor.shutdown();
        } catch (Throwable ignore) {}

        executor = null;

        if(context != null)
            rename(context);
    }

    //endregion

    public void rename(Context context)
    {
        // Builds a lazy pipeline from a copy of the entries: it keeps those that pass the
        // predicate, maps them to RenameItems and passes them to RequestActionHelper.iterate
        // together with a count and RenameFileTask's creator.
        try
        {
            // obtain local copy
            Map<String, RenameEntry> map;
            Iterator<RenameEntry> i;
            synchronized (entryMap) {
                i = (map = new HashMap<>(entryMap)).values().iterator();
            }

            // The predicate passes only non-null entries for which canRename is true. Unchecked
            // entries pass too, since canRename treats them as renamable.
            i = new SkipIterator<>(i, entry -> entry != null && entry.canRename());

            RequestActionHelper.iterate(context, new ModifyIterator<RenameEntry, RenameItem>(i, RenameEntry::getRenameItem),
                    (long) map.size(), RenameFileTask.getCreator(), (index, task) ->
                    {
                        try {
                            TextAdapter<File, RenameEntry> adapter = RenameFilesDialog.this.adapter;
                            if (adapter == null)
                                return;

                            // The callback refreshes the explorer for all files in the adapter
                            // list, read when it runs.
                            EventRegistry.Explorer.refresh(false, true, adapter.getList().toArray(new File[0]));
                        } catch (Throwable ignore) {}
                    }, true);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    //region utility

    private static String formatPath(String path)
    {
        // Trims and lower-cases the path, so "/sdcard/A.TXT " and "/sdcard/a.txt" give the same
        // key. Both the map key and the duplicate check depend on this.
        return path.trim().toLowerCase();
    }

    private static String getPath(File file)
    {
        // The path as stored in the File, without resolving it to an absolute or canonical path.
        return file.getPath();
    }

    //endregion

    public interface ApplyFunction
    {
        /**
         * Called on an apply task with that task, the entry and its row position. The value it
         * returns becomes the task's exec result.
         */
        Runnable apply(Task task, RenameEntry item, int position);
    }

    /**
     * Holds one file's proposed name in a RenameItem, together with its validation state. It
     * serves as the row's text provider, so the adapter reads its text, hint, state and helper
     * text and writes the user's edits back.
     */
    private class RenameEntry implements TextProvider.StatedTextProvider
    {
        private final File srcFile;
        private final String srcFileName;
        private final String srcFileHint;

        private final RenameItem item;

        /**
         * isApplying is the flag set by setApplyMode; isApplied becomes true when an apply task
         * finishes without being cancelled.
         */
        private volatile boolean isApplying, isApplied;
        /**
         * Three states: null while unknown or after an inconclusive check; true when the item
         * exists, is not empty, can be renamed and is not a duplicate; false otherwise.
         */
        private volatile Boolean isValid;
        private volatile Boolean isFile;
        /**
         * Record a check that was requested while one was running or while applying. The flags are
         * OR-ed together until updateSelf runs again.
         */
        private volatile boolean updateNeeded, updateChangedText, updateChangedState;
        private volatile boolean isDuplicate;
        private volatile Task applyTask;

        /**
         * The current background check. A new check is submitted only when this is null or done.
         */
        private Future<Boolean> future;
        private TextProvider.OnChangedListener onChangedListener;
        /**
         * True once the user has edited the name or it was emptied. updateMenu uses it to decide
         * whether clearing still has an effect.
         */
        private boolean changed;
        /**
         * True from any name change or forced check until a check finishes outside apply mode.
         */
        private volatile boolean unchecked;

        /**
         * The name that restoreState goes back to. Only the constructor, setText and setEmpty
         * update it, never pattern output.
         */
        private String savedState;

        /**
         * Throws for a null file. The first check is not started here but later, through load or
         * updateAll.
         */
        public RenameEntry(File file, boolean isEmpty)
        {
            super();

            if(file == null)
                throw new NullPointerException("No file attached");

            this.srcFile = file;
            this.srcFileName = srcFile.getName();
            // The hint is cut to 40 characters with the ellipsis at the start, so the end of a
            // long name stays visible.
            this.srcFileHint = Text.Limiter.limit(srcFileName, 40, true, Text.Limiter.TYPE_ELLIPSIZE_START);
            this.item = new RenameItem(getContext(), file, srcFileName);

            if(isEmpty)
                item.setName(null);

            isApplying = false;
            isApplied = false;
            isValid = null;
            isFile = null;
            updateNeeded = true;
            updateChangedText = true;
            updateChangedState = false;
            isDuplicate = false;
            onChangedListener = null;
            // An entry created empty already counts as changed, so it does not keep the clear menu
            // item visible.
            this.changed = isEmpty;
            this.unchecked = true;

            this.future = null;

            saveState();
        }

        public boolean isUnchecked()
        {
            return unchecked;
        }

        public boolean isApplyMode()
        {
            return isApplying;
        }

        /**
         * When entering, the listener is notified before the flag is set, because callUpdate stays
         * silent while isApplying is true. When leaving, the entry is marked unchecked, the
         * listener is notified, and a forced check with a row update always follows, even if the
         * notification throws.
         */
        public void setApplyMode(boolean mode)
        {
            if(mode)
            {
                callUpdate(false);
                isApplying = true;
            }
            else
            {
                isApplying = false;
                unchecked = true;

                try {
                    callUpdate(true);
                } finally {
                    updateSelf(true, true);
                }
            }
        }

        public boolean isApplied()
        {
            return isApplied;
        }

        public void setApplied(boolean applied)
        {
            this.isApplied = applied;
        }

        /**
         * Unlike the isApplying field, this reports whether the current apply task has started and
         * not yet finished.
         */
        public boolean isApplying()
        {
            try {
                return applyTask != null && applyTask.isStarted() && !applyTask.isDone();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return false;
        }

        public Task getApplyTask()
        {
            return applyTask;
        }

        /**
         * The reference is cleared even if cancel throws, so apply always starts from a clean
         * slot.
         */
        public void cancelApplyTask()
        {
            try {
                if (applyTask != null)
                    applyTask.cancel();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            applyTask = null;
        }

        /**
         * Cancels the previous task and takes a new one from the dialog's shared stack.
         * RenameFilesDialog.this.applyTask is that stack, while the unqualified applyTask is this
         * entry's own task.
         */
        public void apply(ApplyFunction function, int position)
        {
            if(function == null)
                return;

            cancelApplyTask();

            TaskStack stack;
            if((stack = RenameFilesDialog.this.applyTask) == null)
                return;

            // Assigned before execute, so a later apply or cancel can always find and cancel this
            // task.
            Task task = applyTask = stack.next();

            // Enters apply mode before the cancel check, so the finally block below always gets
            // the chance to leave it again.
            task.mExec = running ->
            {
                try
                {
                    setApplyMode(true);
                    if(running.isCanceled())
                        return null;

                    return function.apply(running, this, position);
                }
                finally
                {
                    // Only the task that is still current clears the reference. A superseded task
                    // leaves its successor in place.
                    if(applyTask == task)
                        applyTask = null;

                    // Apply mode is left only when no newer task has started. For example, if task
                    // A is superseded by B and B is already running when A finishes, the row stays
                    // locked until B's own finally block.
                    if(applyTask == task || applyTask == null || !applyTask.isStarted())
                    {
                        try {
                            if (isApplyMode())
                                setApplyMode(false);
                        } finally {
                            // A cancelled run never marks the entry as applied, so getEntry may
                            // apply it again later.
                            if (!running.isCanceled())
                                setApplied(true);
                        }
                    }
                }
            };

            task.execute();
        }

        /**
         * An unchecked entry counts as renamable. Otherwise it must not be applying and must be
         * confirmed valid.
         */
        public boolean canRename()
        {
            return unchecked || (!isApplying && isValid != null && isValid);
        }

        public RenameItem getRenameItem()
        {
            return item;
        }

        /**
         * Reports null while applying, so callers treat validity as unknown during an apply.
         */
        public Boolean getValid()
        {
            return !isApplying ? isValid : null;
        }

        /**
         * A duplicate flag counts only outside apply mode and after a conclusive check.
         */
        public boolean isDuplicate()
        {
            return !isApplying && isDuplicate && isValid != null;
        }

        public boolean isChanged() {return changed;}

        public File getSrcFile()
        {
            return srcFile;
        }

        /**
         * Returns null when the RenameItem has no new file, for example for an empty name, or when
         * reading it fails. Such entries never match in the duplicate check.
         */
        public String getCurrentPath()
        {
            try {
                File file = item.getNewFile();
                return file == null ? null : file.getPath();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }

        /**
         * Synchronised like updateSelf. isValid only ever holds autoboxed values, which are the
         * shared Boolean constants, so != here compares values, and the row is notified only when
         * something changed.
         */
        public synchronized void setAsDuplicate()
        {
            Boolean lastValid = isValid;
            boolean lastDuplicate = isDuplicate;

            isValid = false;
            isDuplicate = true;

            if(lastValid != isValid || lastDuplicate != isDuplicate)
                callUpdate(false);
        }

        /**
         * Saves the empty name as the restore point, so a later restoreState keeps the entry
         * empty. The row is notified if validity or the duplicate flag changed, or if the name was
         * not empty before.
         */
        public synchronized void setEmpty()
        {
            Boolean lastValid = isValid;
            boolean lastDuplicate = isDuplicate;
            boolean lastEmpty = item.isEmpty();

            item.setName(null);
            changed = true;

            isValid = false;
            isDuplicate = false;

            saveState();

            try {
                if (lastValid != isValid || lastDuplicate != isDuplicate || !lastEmpty)
                    callUpdate(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Re-checks when the entry is unchecked, has a pending request, or is not confirmed valid,
         * and only when no check is running. The check is forced only while validity is still
         * unknown.
         */
        @Override
        public void load()
        {
            if(this.unchecked | this.updateNeeded || (isValid == null || !isValid))
            {
                if(future == null || future.isDone())
                {
                    try {
                        updateSelf(isValid != null ? false : true, false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }

        // TextProvider
        @Override
        public CharSequence getHintText() {
            // Computed once in the constructor from the original file name.
            return srcFileHint;
        }

        /**
         * Editing is blocked while applying and until the first check has produced a result.
         */
        @Override
        public boolean isTextChangeable() {
            return !isApplying && isValid != null;
        }

        @Override
        public Integer getInputType()
        {
            return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
        }

        @Override
        public CharSequence getText()
        {
            return item.getName();
        }

        /**
         * Edits are ignored while applying. The first accepted edit marks the entry changed and
         * refreshes the menu. The name is saved as the restore point on every call, even when it
         * did not change.
         */
        @Override
        public void setText(CharSequence value)
        {
            if(isApplying)
                return;

            if(changeText(value, false))
            {
                try {
                    if(!changed)
                    {
                        changed = true;

                        try {
                            updateMenu();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            saveState();
        }

        /**
         * Returns 0 while applying, while validity is unknown, or for an empty name. Otherwise it
         * returns 2 for valid and 1 for invalid.
         */
        @Override
        public int getState()
        {
            try {
                if(isApplying)
                    return 0;

                if(isValid == null)
                    return 0;

                if(item.isEmpty())
                    return 0;

                return isValid ? 2 : 1;
            } catch (Exception ignore) {}
            return 0;
        }

        /**
         * Returns no text until isFile has been determined, or while applying. An invalid,
         * non-empty entry that is not a duplicate gets the file or folder exists message, and a
         * duplicate gets the duplication message. The literal strings are used only when the
         * resource lookup fails.
         */
        @Override
        public CharSequence getHelperText() {

            if(isFile == null)
                return null;

            if(isApplying)
                return null;

            if(isValid != null && !isValid)
            {
                if(!isDuplicate && !item.isEmpty())
                {
                    CharSequence err = null;
                    try {
                        err = isFile ? RenameFilesDialog.this.getContext().getText(R.string.file_exists) : RenameFilesDialog.this.getContext().getText(R.string.folder_exists);
                    } catch (Throwable ignore) {}

                    if(err == null)
                        return isFile ? "File exists" : "Folder exists";

                    return err;
                }
                else if(isDuplicate)
                {
                    CharSequence err = null;
                    try {
                        err = RenameFilesDialog.this.getContext().getText(R.string.prompt_duplication_error);
                    } catch (Throwable ignore) {}

                    if(err == null)
                        return "Already exists";

                    return err;
                }
            }

            return null;
        }

        @Override
        public void setOnChangedListener(TextProvider.OnChangedListener l) {
            this.onChangedListener = l;
        }

        @Override
        public Integer getMaxTextLength() {
            return null;    // default
        }

        public void saveState()
        {
            savedState = item.getName();
        }

        /**
         * The forced changeText schedules a new check even if the restored name equals the current
         * one only after the name actually changes, since changeText checks only when setName
         * reports a change.
         */
        public void restoreState()
        {
            changeText(savedState, true);
        }

        /**
         * RenameItem.setName reports whether the name changed, and only then is a check scheduled.
         * A row update is forced when the name switches between empty and non-empty; for example,
         * "" to "a" passes forceUpdate true.
         */
        public boolean changeText(CharSequence value, boolean force)
        {
            boolean emptyPre = item.isEmpty();
            boolean changed = item.setName(value != null ? value.toString() : null);
            boolean emptyPost = item.isEmpty();

            if(changed)
            {
                try {
                    unchecked = true;
                    updateSelf(force, emptyPre != emptyPost);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            return changed;
        }

        //region callbacks

        private synchronized void updateSelf(boolean force, boolean forceUpdate)
        {
            // Runs at most one check per entry at a time. While applying or while a check runs,
            // the request is only recorded in the update flags, and the running check starts a new
            // one when it finishes.
            if (executor == null)
                return;

            if(!isApplying && (future == null || future.isDone()))
            {
                if(force)
                    unchecked = true;

                // The check runs on the executor. The flags are reset right after submitting it,
                // while the entry lock is still held.
                future = executor.submit(() ->
                {
                    // If apply mode began after the check was submitted, the request is recorded
                    // and nothing is checked.
                    if(isApplying)
                    {
                        updateNeeded = true;
                        updateChangedText |= force;
                        updateChangedState |= forceUpdate;
                        return false;
                    }

                    boolean update = false;

                    Boolean lastValid, lastIsFile;
                    boolean lastDuplicate, valid = false;

                    lastValid = isValid;
                    lastIsFile = isFile;
                    lastDuplicate = isDuplicate;

                    try {
                        try {
                            // valid records existence alone. isValid additionally requires a
                            // non-empty name and item.canRename.
                            valid = item.exists();
                            isValid = valid && !item.isEmpty() && item.canRename();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // If the failure came after existence was confirmed, the result counts
                            // as valid. Otherwise it is unknown, and null also clears isFile and
                            // the duplicate flag below.
                            isValid = valid ? Boolean.TRUE : null; // inconclusive on error
                        }

                        isFile = isValid != null ? isFile : null;
                        isDuplicate = isValid != null && isDuplicate;

                        // A single entry can have marked several others as duplicates. When its
                        // state becomes unknown, every flagged entry is checked again so that
                        // stale flags are lifted.
                        if (isValid == null && lastDuplicate)   // revoke all duplicate flags
                        {
                            try {
                                updateAll(RenameEntry::isDuplicate);  // all entries marked as duplicate, one source of duplication can mark multiple entries
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                        // Runs for valid entries and for entries already flagged as duplicates.
                        // The flag is recomputed from scratch against every other entry's current
                        // path.
                        if (isValid != null && (isValid || isDuplicate))
                        {
                            // force duplication check
                            isDuplicate = false;

                            String path = getCurrentPath();
                            if(path != null)
                            {
                                path = formatPath(path);

                                synchronized (entryMap)
                                {
                                    for (RenameEntry other : entryMap.values())
                                    {
                                        if(other == null || other == this)
                                            continue;

                                        String path2 = other.getCurrentPath();
                                        if (path2 != null)
                                            path2 = formatPath(path2);

                                        // Paths are compared after formatPath. For example, two
                                        // entries renamed to "Photo.jpg" and "photo.jpg" in the
                                        // same folder give the same key, and both are flagged.
                                        if (path.equals(path2)) // duplicate
                                        {
                                            isDuplicate = true;

                                            other.setAsDuplicate();
                                        }
                                    }
                                }
                            }

                            // A duplicate is never valid. If this entry was a duplicate before but
                            // is not any more, the other flagged entries are checked again, since
                            // they may have matched only this entry.
                            if (isDuplicate)
                                isValid = false;
                            else if (lastDuplicate)
                            {
                                try {
                                    updateAll(RenameEntry::isDuplicate);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }

                        if (isValid != null)
                        {
                            // isFile is looked up only once per entry, and only after the item was
                            // found to exist.
                            if (isFile == null && valid)
                                try
                                {
                                    isFile = item.isFile();
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                    isFile = null;
                                }
                        }

                        // A check that overlapped with apply mode leaves the entry unchecked, so
                        // the next load checks it again.
                        if(!isApplying)
                            unchecked = false;
                    } finally {
                        // perform update
                        //noinspection ConstantConditions
                        update |= lastValid != isValid || lastIsFile != isFile || lastDuplicate != isDuplicate;
                    }

                    // The row is notified when validity, kind or duplicate flag changed, or when
                    // the caller forced an update. Boxed values are compared by identity here,
                    // which works because they are the shared constants.
                    if(forceUpdate || update)
                        callUpdate(force);

                    // launch update again if needed
                    synchronized (RenameEntry.this)
                    {
                        // The future is cleared first because this code runs inside that future,
                        // so isDone would still be false and the nested updateSelf would only
                        // record the request again.
                        if(updateNeeded)
                        {
                            future = null;

                            try {
                                updateSelf(updateChangedText, updateChangedState);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }

                    return update;
                });

                // reset update flags
                updateNeeded = false;
                updateChangedText = false;
                updateChangedState = false;
            }
            else
            {
                // Records the request without losing earlier ones: force and forceUpdate are OR-ed
                // into the pending flags.
                updateNeeded = true;
                updateChangedText |= force;
                updateChangedState |= forceUpdate;
            }
        }

        /**
         * Stays silent while applying. The listener is called directly on the main thread and is
         * otherwise posted to it. If posting fails, the listener is called on the current thread
         * as a last resort.
         */
        public void callUpdate(boolean force)
        {
            if(isApplying)
                return;

            if(onChangedListener != null)
            {
                try
                {
                    if (Looper.getMainLooper() == Looper.myLooper())
                    {
                        try
                        {
                            onChangedListener.onChanged(force);
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                    else
                    {
                        ContextHelper.runOnMain(RenameFilesDialog.this.getContext(), () -> onChangedListener.onChanged(force));
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();

                    try
                    {
                        onChangedListener.onChanged(force);
                    }
                    catch (Throwable t2)
                    {
                        t2.printStackTrace();
                    }
                }
            }
        }

        //endregion
    }
}
