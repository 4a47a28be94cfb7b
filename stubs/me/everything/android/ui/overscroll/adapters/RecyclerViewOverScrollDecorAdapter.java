// Stands in for overscroll-decor's RecyclerViewOverScrollDecorAdapter (me.everything:overscroll-decor-android).
package me.everything.android.ui.overscroll.adapters;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewOverScrollDecorAdapter extends OverScrollDecorAdapter {
    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }
}
