/*
 * Renders TableRow objects as rows with a header, a text, a horizontal menu list and an optional
 * separator line. bindView equips the holder and gives the row an update runnable. The separator
 * view's tag records which row the holder shows, so a later update re-equips the holder only if it
 * still shows that row. equip applies texts and visibility, line mode, the menu adapter and its
 * dividers, and finally overrides visibility for separator rows.
 */
package com.dorrelor.explorer.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.TableRow;
import com.dorrelor.utility.decoration.DividerItemDecoration;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.ArrayList;

public class TableAdapter extends SimpleRecyclerFilterAdapter<TableRow, Void> {

    /**
     * Read on each equip, so a change applies only to rows equipped afterwards. singleLine uses
     * one line with middle ellipsis, otherwise end ellipsis. separateMenuItems adds a divider
     * between menu buttons.
     */
    private boolean singleLine = false,
            separateMenuItems = true;

    public TableAdapter() {}

    public TableAdapter(ArrayList<TableRow> rows) {
        super(rows);
    }

    public TableAdapter(ArrayList<TableRow> rows, boolean singleLine) {
        super(rows);
        this.singleLine = singleLine;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setSeparateMenuItems(boolean separateMenuItems) {
        this.separateMenuItems = separateMenuItems;
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return inflateLayout(parent, R.layout.table_row_item);
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder holder, final TableRow row, Void extra, int position) {
        equip(holder, row);

        // Lets the row re-equip the holder it was last bound to when its content changes,
        // as long as that holder still shows this row.
        holder.findViewById(R.id.table_row_separator).setTag(row);
        row.setUpdateListener(new Runnable() {
            @Override
            public void run() {
                // Compares by identity, so a different row that happens to be equal does not
                // count.
                if(holder.findViewById(R.id.table_row_separator).getTag() == row) equip(holder, row);
            }
        });
    }

    private void equip(SimpleRecyclerAdapter.ViewHolder holder, TableRow row) {
        View separator = holder.findViewById(R.id.table_row_separator);
        TextView headerView = holder.findViewById(R.id.table_row_header);
        TextView textView = holder.findViewById(R.id.table_row_text);

        String header = row.getHeader();
        String text = row.getText();

        try {
            // Visibility is written only when it differs; empty or null strings hide the view and
            // clear its text.
            if(header != null && header.length() > 0) {
                if(headerView.getVisibility() != View.VISIBLE) headerView.setVisibility(View.VISIBLE);
                headerView.setText(header);
            } else {
                if(headerView.getVisibility() == View.VISIBLE) headerView.setVisibility(View.GONE);
                headerView.setText("");
            }

            if(text != null && text.length() > 0) {
                if(textView.getVisibility() != View.VISIBLE) textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            } else {
                if(textView.getVisibility() == View.VISIBLE) textView.setVisibility(View.GONE);
                textView.setText("");
            }
        }catch (Exception e) {}

        try {
            headerView.setSingleLine(singleLine);
            headerView.setEllipsize(singleLine ? TextUtils.TruncateAt.MIDDLE:TextUtils.TruncateAt.END);

            textView.setSingleLine(singleLine);
            textView.setEllipsize(singleLine ? TextUtils.TruncateAt.MIDDLE:TextUtils.TruncateAt.END);
        }catch (Exception e) {}

        RecyclerView menuLayout = holder.findViewById(R.id.table_row_menu);
        // Each equip creates a new horizontal layout manager and sets the row's menu adapter,
        // replacing the holder's previous ones.
        menuLayout.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        ButtonAdapter adapter = row.getMenuItemAdapter(false);
        menuLayout.setAdapter(adapter);

        try{
            // Remove from the end so no decoration is skipped while indices shift
            for(int i=menuLayout.getItemDecorationCount()-1; i>=0; i--) {
                menuLayout.removeItemDecorationAt(i);
            }
        }catch (Exception e) {}

        // Because the old decorations were removed just before, repeated equips of a recycled
        // holder never stack more than one divider decoration.
        if(separateMenuItems) {
            menuLayout.addItemDecoration(new DividerItemDecoration(getContext(), 0, false));
        }

        try {
            // Separator rows hide the header, text and menu even when they have content,
            // overriding the visibility set above. Other rows keep their content-based visibility
            // and always show the menu.
            if(row.isSeparator()) {
                separator.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.GONE);
                menuLayout.setVisibility(View.VISIBLE);
            }
        }catch (Exception e) {}
    }

}
