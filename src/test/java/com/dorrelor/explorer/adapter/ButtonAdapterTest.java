/*
 * Exercises ButtonAdapter on a bare RecyclerView. A filter hides items, positions map between the
 * full list and the shown rows, and list changes appear only after reload, direct add/remove or a
 * new list. Each item's action appends its text to clicks. The filters read hideB on every pass,
 * so flipping it and reloading changes what is shown.
 */
package com.dorrelor.explorer.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dorrelor.explorer.R;
import com.zenvitec.container.SimpleFilter;
import com.zenvitec.container.SimpleMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ButtonAdapterTest {
    /**
     * Texts of the items whose actions ran, in click order.
     */
    private final List<String> clicks = new ArrayList<>();
    /**
     * Read by both filters on every pass; starting true hides "b".
     */
    private boolean hideB = true;

    private SimpleMenuItem item(String text) {
        return new SimpleMenuItem(text, () -> clicks.add(text));
    }

    /**
     * Measures and lays out at a fixed 1000 × 2000 px so the RecyclerView binds its rows without a
     * window, then reads each row's text top to bottom.
     */
    private static List<String> shownTexts(RecyclerView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++)
            texts.add(((TextView) view.getChildAt(i).findViewById(R.id.button_item_text)).getText().toString());
        return texts;
    }

    @Test
    public void filterHidesItemsAndPositionsMapBetweenListAndRows() {
        ArrayList<SimpleMenuItem> list = new ArrayList<>();
        for (String text : new String[]{"a", "b", "c", "d"})
            list.add(item(text));
        ButtonAdapter adapter = new ButtonAdapter(list);
        // The themed wrapper gives the inflated rows the app's light theme attributes.
        RecyclerView view = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ExplorerThemeLight));
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        view.setAdapter(adapter);

        adapter.setFilter(new SimpleFilter<SimpleMenuItem, Void>() {
            @Override
            public boolean filter(SimpleMenuItem item) {
                return !(hideB && item.getText().equals("b"));
            }
        });

        assertEquals(List.of("a", "c", "d"), shownTexts(view));
        // With b hidden, the shown positions are a=0, c=1, d=2. Shown position 1 is list item 2
        // (c), c keeps list position 2, hidden b maps to -1, and shown position 3 is past the end,
        // giving null.
        assertEquals(list.get(2), adapter.getAtAdapterPos(1));
        assertEquals(1, adapter.getAdapterItemPos(list.get(2)));
        assertEquals(2, adapter.getItemPos(list.get(2)));
        assertEquals(-1, adapter.getAdapterItemPos(list.get(1)));
        assertNull(adapter.getAtAdapterPos(3));

        // Row 1 shows c, so its click runs c's action alone.
        view.getChildAt(1).performClick();
        assertEquals(List.of("c"), clicks);
    }

    @Test
    public void listChangesShowAfterReloadOrUpdate() {
        ArrayList<SimpleMenuItem> list = new ArrayList<>();
        list.add(item("a"));
        list.add(item("b"));
        ButtonAdapter adapter = new ButtonAdapter(list);
        RecyclerView view = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ExplorerThemeLight));
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // no remove animation: rows of removed items leave at once
        view.setItemAnimator(null);
        view.setAdapter(adapter);
        SimpleFilter<SimpleMenuItem, Void> filter = new SimpleFilter<SimpleMenuItem, Void>() {
            @Override
            public boolean filter(SimpleMenuItem item) {
                return !(hideB && item.getText().equals("b"));
            }
        };
        adapter.setFilter(filter);
        assertEquals(List.of("a"), shownTexts(view));

        // the list is the adapter's own; a change waits for reload
        list.add(item("c"));
        // getItemCount counts shown rows: only a, because c is not taken in until reload.
        assertEquals(1, adapter.getItemCount());
        adapter.reload();
        assertEquals(List.of("a", "c"), shownTexts(view));

        // the filter re-runs itself on its adapter
        hideB = false;
        filter.reload();
        assertEquals(List.of("a", "b", "c"), shownTexts(view));

        // remove and add take effect without a reload; with nothing hidden, b, c and d remain.
        adapter.remove(list.get(0));
        adapter.add(item("d"));
        assertEquals(List.of("b", "c", "d"), shownTexts(view));
        assertEquals(3, adapter.getListSize());

        // setList swaps in a new list and shows it without a separate reload.
        adapter.setList(new ArrayList<>(List.of(item("x"))));
        assertEquals(List.of("x"), shownTexts(view));
    }
}
