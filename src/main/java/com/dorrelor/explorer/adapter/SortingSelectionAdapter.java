/*
 * Offers every SortState as a selectable icon row, ordered by id, with a heading only on the first
 * row of each id group. The constructor marks the given state as selected without touching any
 * views, loads all enum values and sorts them. equipItem then sets each row's title, image and
 * listeners, and clicks reach subclasses through onSelect.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.widget.Toast;

import com.dorrelor.explorer.states.SortState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public abstract class SortingSelectionAdapter extends SelectionAdapter<SortState> {

    public SortingSelectionAdapter(SortState currentSortState) {
        // updateView is false because no rows are bound yet.
        setCurrentSelection(currentSortState, false);

        ArrayList<SortState> sortStates = new ArrayList<>();
        try{
            sortStates.addAll(Arrays.asList(SortState.values()));
        }catch (Exception e) {}

        setList(sortStates);
        sort();
    }

    private void sort() {
        try {
            Collections.sort(getList(), new Comparator<SortState>() {
                @Override
                public int compare(SortState s1, SortState s2) {
                    // Ascending by id. Collections.sort is stable, so states with equal ids keep
                    // their enum order.
                    return s1.getId() - s2.getId();
                }
            });
        } catch (Exception e) {}
    }

    @Override
    public void equipItem(SelectionItem item, final SortState sortState, int pos) {
        try {
            // A title is set only when there is no previous row or the previous row's id differs,
            // so states sharing an id sit under one heading. For example, ids 1, 1, 2 give titles
            // on rows 0 and 2.
            SortState previousState = get(pos-1);
            item.setTitle("");
            if (previousState != null) {
                if (previousState.getId() != sortState.getId())
                    item.setTitle(sortState.getType(getContext()));
            } else {
                item.setTitle(sortState.getType(getContext()));
            }

        } catch (Exception e) {
        }

        item.setImage(sortState.getImage(getContext()));

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelect(sortState);
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onSelect(sortState);

                try {
                    Toast.makeText(getContext(), sortState.getText(getContext()), Toast.LENGTH_SHORT).show();
                }catch (Exception e) {}
                // Returning true consumes the press here, but SelectionAdapter's wrapper still
                // returns false to the view.
                return true;
            }
        });
    }

    public abstract void onSelect(SortState sortState);
}
