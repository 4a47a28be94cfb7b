/*
 * A RecyclerView that installs a vertical, non-reversed LinearLayoutManager from each constructor,
 * so items show as a top-to-bottom list without a layout manager being set in code or XML.
 */
package com.dorrelor.general.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class QuickListRecyclerView extends RecyclerView {

    /** Konstruktor<br>
     * für Java*/
    public QuickListRecyclerView(Context context) {
        super(context);
        init();
    }

    /** Konstruktor<br>
     * für XML*/
    public QuickListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** Konstruktor<br>
     * für XML*/
    public QuickListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // false means not reversed, so the first item sits at the top.
        super.setLayoutManager(new LinearLayoutManager(getContext(), VERTICAL, false));
    }
}
