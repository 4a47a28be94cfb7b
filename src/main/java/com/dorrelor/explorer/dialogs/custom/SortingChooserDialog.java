/*
 * Dialog for choosing a SortState under a key: "@default" for the global sorting, any other string
 * for one path, or null for no storage. The constructor prepares SortStateStorage, and create()
 * reads the stored states before it builds the chip list, so the list opens on the saved choice.
 * Picking a chip only changes the state field. onAccept saves it and passes the chosen state, or
 * the default when none is chosen, to onSelectSorting. The neutral "none" button clears the choice
 * before accepting.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.SortingSelectionAdapter;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.storages.SortStateStorage;
import com.zenvitec.tools.Tools;

public abstract class SortingChooserDialog extends CustomMaterialDialog
{
    private String type = null;

    private SortState defaultState = null;
    private boolean allowDefault = false;
    private SortState state = null;

    private TextView textView;
    private RecyclerView sortingList;
    private SortingSelectionAdapter sortingSelectionAdapter;
    private ChipsLayoutManager sortingListLayoutManager;

    public SortingChooserDialog(Context context)
    {
        // With no key the dialog edits the global "@default" sorting.
        this(context, "@default");
    }

    public SortingChooserDialog(Context context, String type)
    {
        super(context, R.layout.sorting_chooser_dialog);

        this.type = type;
        setTitle(getContext().getString(R.string.choose_sorting));
        setCancelable(true);
        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);
        negativeButton = true;
        positiveButton = true;
        // Storage is only set up when a key exists; failures are ignored, since every later
        // storage access is wrapped in its own try.
        try
        {
            if(this.type != null)
                SortStateStorage.init(getContext());
        }catch (Exception e) {  }
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * With a non-null type, load() in create() overwrites both defaultState and state. These
     * setters therefore only take effect when type is null.
     */
    public void setDefaultState(SortState defaultState) {
        this.defaultState = defaultState;
    }

    public void setAllowDefault(boolean allowDefault) {
        this.allowDefault = allowDefault;
    }

    public void setState(SortState state) {
        this.state = state;
    }

    private void load()
    {
        if(type != null)
        {
            try
            {
                // The global entry falls back to Config.defaultSortState and the type's entry
                // falls back to that default. For "@default" both fields end up holding the same
                // value.
                defaultState = SortStateStorage.get().get("@default", Config.defaultSortState);
                state = SortStateStorage.get().get(type, defaultState);
            }catch (Exception e) {  }
        }
    }

    private void save()
    {
        try
        {
            // For a path, a null state removes its entry so the path follows the global default
            // again. For "@default" the state is stored as is, null included.
            if(type != null && !type.equals("@default"))
            {
                if(state != null)
                    SortStateStorage.get().put(type, state);
                else
                    SortStateStorage.get().remove(type);
            }else if(type != null)
                SortStateStorage.get().put(type, state);
        }catch (Exception e) {  }
    }

    @Override
    public void onBuild(AlertDialog.Builder builder)
    {
        // "none" is offered when allowed or for a specific path. It clears the state, so onAccept
        // removes a path entry and reports defaultState.
        if(allowDefault || (type != null && !type.equals("@default")))
            builder.setNeutralButton(getContext().getString(R.string.none), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    state = null;
                    hide();
                    onAccept();
                }
            });
    }

    @Override
    public void create(View customView)
    {
        setToolbarById(R.id.dialog_toolbar_bar);

        load();

        textView = findViewById(R.id.sorting_chooser_dialog_text);

        if(type != null)
        {
            if(type.equals("@default"))
                textView.setText(getContext().getString(R.string.choose_for_all));
            else
            {
                String text = getContext().getString(R.string.choose_for_path);
                if(text != null)
                    text = text.replace("@p", type);
                textView.setText(text);
            }
            textView.setVisibility(View.VISIBLE);
        }else
        {
            textView.setVisibility(View.GONE);
        }

        this.sortingList = findViewById(R.id.sorting_chooser_dialog_sorting_list);
        // Row breaker: a new row starts after position i when the next item has a different id, so
        // states sharing an id stay on one row. Any exception, for example at the last item, means
        // no break.
        sortingListLayoutManager = ChipsLayoutManager
                .newBuilder(getContext())
                .setChildGravity(Gravity.CENTER_VERTICAL)
                .setScrollingEnabled(true)
                .setOrientation(2)
                .setRowStrategy(6)
                .withLastRow(true)
                .setRowBreaker(i -> {
                    try
                    {
                        if(sortingSelectionAdapter != null)
                        {
                            SortState one = sortingSelectionAdapter.get(i), two = sortingSelectionAdapter.get(i+1);
                            return one.getId() != two.getId();
                        }

                    }catch (Exception e) {    }
                    return false;
                }).build();

        this.sortingList.setLayoutManager(sortingListLayoutManager);
        // The adapter starts with the loaded state selected; a null selection is ignored, so only
        // the neutral button can clear the choice.
        this.sortingSelectionAdapter = new SortingSelectionAdapter(state)
        {
            @Override
            public void onSelect(SortState state)
            {
                if(state != null)
                    SortingChooserDialog.this.state = state;
            }
        };
        this.sortingList.setAdapter(sortingSelectionAdapter);
        this.sortingList.addItemDecoration(new SortingItemsDecoration());
    }

    @Override
    public void onAccept()
    {
        // Saving happens before the callback, so storage is already updated when onSelectSorting
        // runs.
        save();
        try
        {
            onSelectSorting(state == null ? defaultState : state);
        }catch (Exception e) {  }
    }

    public abstract void onSelectSorting(SortState state);

    /**
     * Adds half of 5dp on each side of a chip. At a density of 3, 15px becomes 7px per side,
     * giving 14px between neighbours because of integer division.
     */
    private static class SortingItemsDecoration extends RecyclerView.ItemDecoration
    {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            try {
                outRect.right = Tools.dpToPx(5)/2;
                outRect.left = Tools.dpToPx(5)/2;
            }catch (Exception e) {    }
        }
    }
}
