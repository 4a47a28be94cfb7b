/*
 * Binds SimpleMenuItem entries to bubble_item rows with an image and a caption, and runs the
 * item's own click action when the row is tapped. No selection state is kept.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.container.SimpleMenuItem;

import java.util.ArrayList;

/*
    binds SimpleMenuItem-Object on the view
    views must be: > ImageView / id=bubble_item_image
                   > TextView / id=bubble_item_text
 */
public class BubbleAdapter extends SimpleRecyclerFilterAdapter<SimpleMenuItem, Void> {

    public BubbleAdapter() {
        super();
    }

    public BubbleAdapter(ArrayList<SimpleMenuItem> list) {
        super(list);
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return(inflateLayout(parent, R.layout.bubble_item));
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder holder, final SimpleMenuItem item, Void element, int pos) {

        final ImageView imageView = (ImageView)holder.findViewById(R.id.bubble_item_image);
        final TextView textView = (TextView)holder.findViewById(R.id.bubble_item_text);

        try {
            // A recycled row may still be invisible from an item that had no image, so visibility
            // is restored first. The image source is then chosen as bitmap, then drawable, then
            // resource id; with none, the image is INVISIBLE and still takes its space.
            if (imageView.getVisibility() != View.VISIBLE) {
                imageView.setVisibility(View.VISIBLE);
            }

            if (item.hasImage()) {
                imageView.setImageBitmap(item.getImage());
            } else {
                if (item.hasImageDrawable()) {
                    imageView.setImageDrawable(item.getImageDrawable());
                } else {
                    if (item.hasImageId()) {
                        imageView.setImageResource(item.getImageId());
                    } else
                        imageView.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception ignored) {}

        try {
            // A null text is written as an empty string so a recycled row does not keep the
            // previous caption.
            if (item.getText() != null) {
                textView.setText(item.getText());
            }else{
                textView.setText("");
            }
        }catch (Exception ignored) {}

        // Exceptions thrown by the item's click action are swallowed, so a failing action does not
        // propagate out of the tap handler.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    item.click();
                }catch (Exception ignored) {
                }
            }
        });

    }
}
