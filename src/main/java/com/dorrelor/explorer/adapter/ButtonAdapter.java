/*
 * Binds SimpleMenuItem entries to button_item rows with an image and a label, tints the label's
 * background with the ColorManager color on every bind, and runs the item's click action when the
 * row is tapped.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.container.SimpleMenuItem;

import java.util.ArrayList;

/*
    binds SimpleMenuItem-Object on the view
    views must be: > ImageView / id=button_item_image
                   > TextView / id=button_item_text
 */
public class ButtonAdapter extends SimpleRecyclerFilterAdapter<SimpleMenuItem, Void> {

    public ButtonAdapter() {
        super();
    }

    public ButtonAdapter(ArrayList<SimpleMenuItem> list) {
        super(list);
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return(inflateLayout(parent, R.layout.button_item));
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder holder, final SimpleMenuItem item, Void element, int pos) {
        final ImageView imageView = (ImageView)holder.findViewById(R.id.button_item_image);
        final TextView textView = (TextView)holder.findViewById(R.id.button_item_text);

        try {
            // Visibility is restored first because a recycled row may have had its image hidden.
            // The image source is tried as bitmap, then drawable, then resource id; with none, the
            // image is GONE and takes no space.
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
                        imageView.setVisibility(View.GONE);
                }
            }
        }catch (Exception ignored) {}

        try {
            // A null text becomes empty so the previous item's label does not stay on a recycled
            // row.
            if (item.getText() != null) {
                textView.setText(item.getText());
            }else{
                textView.setText("");
            }
        }catch (Exception ignored) {}

        try {
            // The tint is applied to the text view's background drawable; an exception here, such
            // as a missing background, only skips the tint.
            ColorManager.apply(textView.getBackground());
        }catch (Exception ignored) {}

        // Any exception thrown by the item's click action is swallowed.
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
