/*
 * Selection list of every ViewState, shown in ascending id order, with each value's text and
 * image. Clicks and long clicks both pass the value to onSelect, which subclasses implement. The
 * current selection is set before the list is filled.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;

import com.dorrelor.explorer.states.ViewState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public abstract class ViewSelectionAdapter extends SelectionAdapter<ViewState> {

    public ViewSelectionAdapter(ViewState currentViewState) {
        setCurrentSelection(currentViewState, false);

        ArrayList<ViewState> list = new ArrayList<>();
        try {
            list.addAll(Arrays.asList(ViewState.values()));
        } catch (Exception ignore) {
        }
        setList(list);
        sort();
    }

    private void sort() {
        try {
            Collections.sort(getList(), new Comparator<ViewState>() {
                @Override
                public int compare(ViewState o1, ViewState o2) {
                    // Ascending by id: ids 2 and 5 give -3, so id 2 comes first.
                    return o1.getId() - o2.getId();
                }
            });
        } catch (Exception ignore) {
        }
    }

    public abstract void onSelect(ViewState selectedViewState);

    @Override
    public void equipItem(SelectionItem item, ViewState value, int position) {
        item.text = value.getText(getContext());
        item.image = value.getImage(getContext());
        // Both click types call onSelect. The long click returns true, which consumes the event so
        // no plain click follows it.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelect(value);
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onSelect(value);
                return true;
            }
        });
    }

}
