/*
 * Shows a list of checkable items in a dialog and reports changes through a pluggable Adapter. The
 * Adapter creates its items lazily and only once, on the first initialize or getItems call. It
 * passes them to its ChangeListener through applyChanges, either at initialization or when a
 * listener is attached afterwards. create builds a CheckAdapter over those items, and that
 * adapter's callbacks flow into the dialog's overridable hooks. The select and unselect hooks
 * forward to Adapter.onItemChanged. Accepting the dialog ends in Adapter.onChanged, which passes
 * the items to saveChanges; denying saves nothing. The dialog and its Adapter keep references to
 * each other and to the list adapter, and setAdapter moves those links.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.CheckAdapter;
import com.dorrelor.explorer.container.CheckItem;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckDialog extends CustomMaterialDialog
{
    /**
     * Adapter whose items come from inflating the given enum class through CheckItem.Inflater;
     * onCreateItems is final, so subclasses cannot change that source.
     */
    public static class EnumAdapter<E extends Enum<E> & CheckItem.Inflater.CheckItemAdapter> extends Adapter
    {
        private final Class<E> enumClass;

        public EnumAdapter(Class<E> enumClass)
        {
            this.enumClass = enumClass;
        }

        public final Class<E> getEnumClass()
        {
            return enumClass;
        }

        @Override
        public final CheckItem[] onCreateItems()
        {
            return CheckItem.Inflater.inflate(enumClass);
        }
    }

    /**
     * Holds the item list shared by the dialog, its list adapter and the ChangeListener, plus
     * back-references that the dialog sets and clears.
     */
    public static abstract class Adapter
    {
        private CheckDialog checkDialog;
        private CheckAdapter listAdapter;
        private ChangeListener changeListener;

        /**
         * Set before onCreateItems runs, so a creation that throws is not retried and the list
         * stays as far as it got.
         */
        private boolean initialized = false;
        /**
         * This same list object is what getItems returns and what both listener methods and
         * reloadList receive.
         */
        private List<CheckItem> items = new ArrayList<>();

        /**
         * applyChanges receives the items once they exist, so the listener can adjust them.
         * saveChanges receives them when the dialog is accepted.
         */
        public interface ChangeListener
        {
            void saveChanges(List<CheckItem> items);

            void applyChanges(List<CheckItem> items);
        }

        public final Adapter initialize()
        {
            // Repeat calls return at once, so onCreateItems runs at most once per adapter.
            if(initialized)
                return this;

            initialized = true;

            try {
                CheckItem[] data = onCreateItems();
                // A null result leaves the list empty; otherwise the array's items are added to
                // the existing list.
                if(data != null)
                    items.addAll(Arrays.asList(data));
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Together with setChangeListener, this means a listener receives applyChanges whether
            // it is attached before or after initialization.
            if(changeListener != null) {
                try {
                    changeListener.applyChanges(items);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            return this;
        }

        public final boolean isInitialized() {
            return initialized;
        }

        protected abstract CheckItem[] onCreateItems();

        public final List<CheckItem> getItems()
        {
            // Reading the items initializes the adapter on first use.
            initialize();
            return items;
        }

        /**
         * Private, so only CheckDialog links or unlinks the dialog and list adapter.
         */
        private final Adapter setCheckDialog(CheckDialog dialog)
        {
            checkDialog = dialog;
            return this;
        }

        public final CheckDialog getCheckDialog()
        {
            return checkDialog;
        }

        private final Adapter setListAdapter(CheckAdapter adapter)
        {
            listAdapter = adapter;
            return this;
        }

        public final CheckAdapter getListAdapter()
        {
            return listAdapter;
        }

        public final Adapter setChangeListener(ChangeListener listener)
        {
            changeListener = listener;

            if(changeListener != null && initialized) {
                try {
                    changeListener.applyChanges(items);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            return this;
        }

        public final ChangeListener getChangeListener()
        {
            return changeListener;
        }

        /**
         * Pushes the current items to the list adapter with true as the second argument. Before
         * create has linked a list adapter, this does nothing.
         */
        public final void reloadList()
        {
            try {
                CheckAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.setList(items, true);
                }
            } catch (Exception ex)
            {
                //Do nothing
            }
        }

        /**
         * Called by the dialog with selected true from onItemSelected and false from
         * onItemUnselected; empty by default.
         */
        protected void onItemChanged(View view, CheckItem item, boolean selected)
        {

        }

        /**
         * Called from the dialog's onAccept after the base accept; listener exceptions are
         * ignored.
         */
        protected void onChanged() {
            try {
                if(changeListener != null) {
                    changeListener.saveChanges(items);
                }
            } catch (Exception ex)
            {
                //Ignore
            }
        }
    }

    private RecyclerView list;
    private LinearLayoutManager listManager;

    private Adapter adapter;
    private CheckAdapter listAdapter;

    /**
     * Both cancel and accept buttons are shown; the list itself is only built in create.
     */
    public CheckDialog(Context context, Adapter adapter)
    {
        super(context, R.layout.check_dialog);
        this.adapter = adapter;

        setCancelable(true);

        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);

        negativeButton = true;
        positiveButton = true;
    }

    public final Adapter getAdapter() {
        return adapter;
    }

    public final void setAdapter(Adapter adapter) {
        // Unlinks the previous adapter so it no longer points at this dialog or its list.
        if(this.adapter != null && this.adapter != adapter) {
            this.adapter.setCheckDialog(null);
            this.adapter.setListAdapter(null);
        }
        this.adapter = adapter;

        if(this.adapter != null) {
            this.adapter.setCheckDialog(this);
            this.adapter.setListAdapter(listAdapter);
        }

        // When the list already exists, it is refilled here, and getItems initializes the new
        // adapter. A null adapter makes getItems return null, which is passed to setList. When the
        // list does not exist yet, the check below initializes the adapter.
        if(listAdapter != null)
            listAdapter.setList(getItems());

        if(adapter != null && !adapter.isInitialized())
            adapter.initialize();
    }

    public final List<CheckItem> getItems()
    {
        if(adapter != null) {
            return adapter.getItems();
        }

        return null;
    }

    public final CheckAdapter getListAdapter()
    {
        return listAdapter;
    }

    /**
     * Returns true only if a list adapter existed and was reloaded, which means false before
     * create.
     */
    public final boolean updateList()
    {
        if(listAdapter != null) {
            listAdapter.reload();
            return true;
        }
        return false;
    }

    @Override
    protected final void create(View view) {
        setToolbarById(R.id.dialog_toolbar_bar);

        // At this point listAdapter is still null, so the Adapter is linked to a null list
        // adapter. The link is completed further down, once the list adapter exists.
        setAdapter(adapter);
        if(adapter != null)
            if(!adapter.isInitialized())
                adapter.initialize();

        list = (RecyclerView) findViewById(R.id.check_list);
        listManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(listManager);

        // Each override runs the base behavior first, then the dialog's hook; exceptions thrown by
        // a hook are swallowed.
        listAdapter = new CheckAdapter(getItems(), true) {
            @Override
            public void onClickItem(View view, CheckItem item, int position) {
                super.onClickItem(view, item, position);
                try {
                    CheckDialog.this.onClickItem(view, item, position);
                } catch (Exception ex)
                {
                    //Do nothing
                }
            }

            @Override
            public void onLongClickItem(View view, CheckItem item, int position) {
                super.onLongClickItem(view, item, position);
                try {
                    CheckDialog.this.onLongClickItem(view, item, position);
                } catch (Exception ex)
                {
                    //Do nothing
                }
            }

            @Override
            public boolean onSelectItem(View view, CheckItem item, int position) {
                boolean result = super.onSelectItem(view, item, position);
                try {
                    // Both the base check and the dialog hook must return true. The
                    // non-short-circuit & still calls the hook when the base check returned false;
                    // for example, base true and hook false gives false. If the hook throws, the
                    // base result alone is returned.
                    return result & CheckDialog.this.onSelectItem(view, item, position);
                } catch (Exception ex)
                {
                    //Do nothing
                }
                return result;
            }

            @Override
            public boolean onUnselectItem(View view, CheckItem item, int position) {
                boolean result = super.onUnselectItem(view, item, position);
                try {
                    // Same combination as for selection: both must return true, and a throwing
                    // hook leaves the base result.
                    return result & CheckDialog.this.onUnselectItem(view, item, position);
                } catch (Exception ex)
                {
                    //Do nothing
                }
                return result;
            }

            @Override
            public void onItemSelected(View view, CheckItem item, int position) {
                super.onItemSelected(view, item, position);
                try {
                    CheckDialog.this.onItemSelected(view, item, position);
                } catch (Exception ex)
                {
                    //Do nothing
                }
            }

            @Override
            public void onItemUnselected(View view, CheckItem item, int position) {
                super.onItemUnselected(view, item, position);
                try {
                    CheckDialog.this.onItemUnselected(view, item, position);
                } catch (Exception ex)
                {
                    //Do nothing
                }
            }
        };
        list.setAdapter(listAdapter);

        // Relinks the Adapter now that listAdapter exists, so its reloadList and getListAdapter
        // reach this list.
        if(adapter != null)
        {
            adapter.setCheckDialog(this);
            adapter.setListAdapter(listAdapter);
        }
    }

    protected void onItemSelected(View view, CheckItem item, int position)
    {
        try {
            if (adapter != null) {
                adapter.onItemChanged(view, item, true);
            }
        }catch (Exception ex)
        {
            //Do nothing
        }
    }

    protected void onItemUnselected(View view, CheckItem item, int position)
    {
        try {
            if (adapter != null) {
                adapter.onItemChanged(view, item, false);
            }
        }catch (Exception ex)
        {
            //Do nothing
        }
    }

    protected void onClickItem(View view, CheckItem item, int position)
    {

    }

    protected void onLongClickItem(View view, CheckItem item, int position)
    {

    }

    /**
     * Its result is combined with the list adapter's own check, so returning false makes the
     * combined result false; it returns true by default.
     */
    protected boolean onSelectItem(View view, CheckItem item, int position)
    {
        return true;
    }

    protected boolean onUnselectItem(View view, CheckItem item, int position)
    {
        return true;
    }

    @Override
    protected final void onDeny() {
        super.onDeny();
    }

    /**
     * The base accept runs first; only after that are the items passed on through
     * Adapter.onChanged to saveChanges.
     */
    @Override
    protected final void onAccept() {
        super.onAccept();

        try {
            if (adapter != null) {
                adapter.onChanged();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
