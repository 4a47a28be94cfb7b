/*
 * Lets the user pick a ViewState for one key, either a path or the shared "@default" entry, and
 * stores the choice through ViewStateStorage. The constructor fixes the key and the buttons.
 * create() loads the stored states and fills a chip-style RecyclerView whose adapter writes each
 * selection back into the state field. onAccept() saves that field and hands the result to the
 * subclass through onSelectView. The neutral "none" button, offered only for non-default keys,
 * clears the state, so the key's entry is removed and the default state is reported instead.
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
import com.beloo.widget.chipslayoutmanager.layouter.breaker.IRowBreaker;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.ViewSelectionAdapter;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.states.ViewState;
import com.dorrelor.explorer.storages.ViewStateStorage;
import com.zenvitec.tools.Tools;

public abstract class ViewChooserDialog extends CustomMaterialDialog {

    private ViewState state, defaultState;
    private String type = null;
    private TextView textView;
    private RecyclerView viewList;
    private RecyclerView.LayoutManager viewListLayoutManager;
    private ViewSelectionAdapter viewSelectionAdapter;

    public ViewChooserDialog(Context c){
        this(c, (String)null);
    }

    public ViewChooserDialog(Context c, String type){
        super(c, R.layout.view_chooser_dialog);

        this.type = type;

        setTitle(getContext().getString(R.string.choose_view));

        // A null key becomes "@default", so after construction the key always names a storage
        // entry.
        if(this.type == null) this.type = "@default";
        setCancelable(true);
        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);
        negativeButton = true;
        positiveButton = true;

        // Setup failures are ignored here; the storage calls in load() and save() are wrapped as
        // well, so the dialog still opens.
        try{
            ViewStateStorage.init(getContext());
        }catch (Exception e){}
    }

    private void load(){
        try{
            // Two-level fallback: the key's own entry, else the stored default, else
            // Config.defaultViewState. For the "@default" key both lookups read the same entry, so
            // state equals defaultState.
            defaultState = ViewStateStorage.get().get("@default", Config.defaultViewState);
            state = ViewStateStorage.get().get(type, defaultState);
        }catch (Exception e){}
    }

    private void save(){
        try {
            // The default entry is always written. A path key is written when it has a state and
            // removed when "none" left state null, so that path falls back to the default on the
            // next load.
            if (type == null || type.equals("@default")) ViewStateStorage.get().put(type, state);
            else if (state != null) ViewStateStorage.get().put(type, state);
            else ViewStateStorage.get().remove(type);
        }catch (Exception e){}
    }

    @Override
    public void onBuild(AlertDialog.Builder builder) {
        // Only path keys get "none". Clicking it nulls state before onAccept(), so save() removes
        // the entry and onSelectView receives defaultState.
        if(type != null && !type.equals("@default"))
            builder.setNeutralButton(getContext().getString(R.string.none), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    state = null;
                    hide();

                    onAccept();
                }
            });
    }

    @Override
    public void create(View v) {
        setToolbarById(R.id.dialog_toolbar_bar);

        // Must run before the adapter below is built, because the adapter is seeded with the
        // loaded state.
        load();

        textView = (TextView)findViewById(R.id.view_chooser_dialog_text);
        if(type == null || (type != null && type.equals("@default"))){
            textView.setText(getContext().getString(R.string.choose_for_all));
        }else{
            String text = getContext().getString(R.string.choose_for_path);

            // The "@p" placeholder in the resource string is replaced by the key, so the sentence
            // names the path being configured.
            if(text != null) text = text.replace("@p", type);

            textView.setText(text);
        }

        viewList = (RecyclerView)findViewById(R.id.view_chooser_dialog_sorting_list);

        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                .setChildGravity(Gravity.CENTER_VERTICAL)
                .setScrollingEnabled(true)
                .setOrientation(2)
                .setRowStrategy(6)
                .withLastRow(true)
                .setRowBreaker(new IRowBreaker(){

                    // Start a new row whenever the next item belongs to a different view group
                    @Override
                    public boolean isItemBreakRow(int position) {
                        // If the adapter is not set yet, or either lookup throws, no break is
                        // made.
                        try{
                            if(viewSelectionAdapter != null){
                                ViewState next = (ViewState) viewSelectionAdapter.get(position), after = (ViewState) viewSelectionAdapter.get(position + 1);

                                if(next.getId() != after.getId()) return true;
                            }
                        }catch (Exception e){}

                        return false;
                    }
                }).build();

        viewListLayoutManager = chipsLayoutManager;

        viewList.setLayoutManager(viewListLayoutManager);
        viewSelectionAdapter = new ViewSelectionAdapter(state){

            @Override
            public void onSelect(ViewState vs) {
                // Null selections are ignored, so the field keeps the last real choice until
                // "none" is pressed.
                if(vs != null) ViewChooserDialog.this.state = vs;
            }
        };

        viewList.setAdapter(viewSelectionAdapter);
        viewList.addItemDecoration(new ViewItemsDecoration());
    }

    @Override
    public void onAccept() {
        save();
        try {
            // A null state, from "none" or a failed load, reports defaultState instead. save() has
            // already run before any exception from the subclass is swallowed.
            onSelectView(state != null ? state : defaultState);
        }catch (Exception e){}
    }

    public abstract void onSelectView(ViewState vs);

    private class ViewItemsDecoration extends RecyclerView.ItemDecoration
    {
        @Override
        public void getItemOffsets(Rect outRect, View view, final RecyclerView parent, RecyclerView.State state)
        {
            try{
                // Half the gap goes on each side, so two neighbouring chips are one full gap
                // apart; if dpToPx returns 15, integer division gives 7 px per side and 14 px
                // between chips.
                int gap = Tools.dpToPx(5);

                outRect.right = gap / 2;
                outRect.left = gap / 2;
            }catch (Exception e){}
        }
    }

}
