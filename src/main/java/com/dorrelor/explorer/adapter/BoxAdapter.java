/*
 * Binds Box items to rows of the box_item layout, showing each box's image, optional tint, text
 * and subtext, and reports taps to the abstract onSelect. Each part is set in its own try block,
 * so a failure in one part still lets the others and the click listener be bound.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.Box;
import com.dorrelor.explorer.manager.ColorManager;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.List;

/*
    binds Box-Object on the view
    views must be: > TextView / id=box_item_text
                   > TextView / id=box_item_subtext
                   > ImageView / id=box_item_image
 */
public abstract class BoxAdapter extends SimpleRecyclerFilterAdapter<Box, Void> {

    public BoxAdapter() {}

    public BoxAdapter(List<Box> list) {
        super(list);
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return(inflateLayout(parent, R.layout.box_item));
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder holder, final Box box, Void element, int pos) {
        final ImageView imageView = (ImageView)holder.findViewById(R.id.box_item_image);
        final TextView textView = (TextView)holder.findViewById(R.id.box_item_text);
        final TextView subTextView = (TextView)holder.findViewById(R.id.box_item_subtext);

        try {
            // Visibility is reset first because a recycled row may have been hidden by an earlier
            // box. A bitmap is preferred over a resource id; with neither, the image is INVISIBLE
            // and still keeps its space.
            imageView.setVisibility(View.VISIBLE);

            if (box.hasImage()) {
                imageView.setImageBitmap(box.getImage());
            } else {
                if (box.hasImageId()) {
                    imageView.setImageResource(box.getImageId());
                } else imageView.setVisibility(View.INVISIBLE);
            }
        }catch (Exception ignored) {}

        try {
            // Colorable boxes get the ColorManager tint. Other boxes have both the ColorManager
            // state and the color filter cleared, because a recycled view may still carry the tint
            // from a colorable box bound before.
            if (box.isColorable()) {
                ColorManager.apply(imageView);
            }else{
                ColorManager.clear(imageView);
                imageView.clearColorFilter();
            }
        }catch (Exception ignored) {}

        try {
            // Null or empty text hides the view with GONE so the row collapses; the subtext below
            // follows the same rule.
            if (box.getText() != null && box.getText().length() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(box.getText());
            }else{textView.setVisibility(View.GONE);}

            if (box.getSubtext() != null && box.getSubtext().length() > 0) {
                subTextView.setVisibility(View.VISIBLE);
                subTextView.setText(box.getSubtext());
            }else{subTextView.setVisibility(View.GONE);}
        }catch (Exception ignored) {}

        // A new listener is set on each bind and captures this box, so a tap reports the item the
        // row shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelect(box);
            }
        });
    }

    public abstract void onSelect(Box box);
}
