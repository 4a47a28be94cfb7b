/*
 * Shows SimpleMenuItem entries as icons in a RecyclerView. A click runs the item's own click
 * action, and a long click shows its text in a short toast. If inflating the item layout throws,
 * createView falls back to an empty wrap-content FrameLayout, or returns null when no context is
 * available.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.container.SimpleMenuItem;

import java.util.ArrayList;

public class MenuAdapter extends SimpleRecyclerFilterAdapter<SimpleMenuItem, Void>
{
    public MenuAdapter() { super(); }

    public MenuAdapter(ArrayList<SimpleMenuItem> items)
    {
        super(items);
    }

    @Override
    protected View createView(ViewGroup viewGroup, int p2)
    {
        try
        {
            // Any exception from the inflation step sends control to the FrameLayout fallback
            // below.
            return createItemViewHolder(viewGroup, p2);
        }catch (Exception e){}

        try
        {
            if(getContext() != null)
            {
                FrameLayout frameLayout = new FrameLayout(getContext());
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                return frameLayout;
            }
        }catch (Exception e){}
        return null;
    }

    /**
     * The layout is inflated here rather than in createView, so a subclass can override this to
     * supply another layout and still get the fallback.
     */
    public View createItemViewHolder(ViewGroup viewGroup, int p2)
    {
        return inflateLayout(viewGroup, R.layout.menu_item);
    }

    @Override
    public void bindView(final SimpleRecyclerAdapter.ViewHolder viewHolder, final SimpleMenuItem item, Void obj, int i)
    {
        // The ImageView is looked up once here and used for both the icon and the content
        // description.
        final ImageView imageView = (ImageView) viewHolder.findViewById(R.id.menu_item_image);
        try
        {
            // Content
            imageView.setVisibility(View.VISIBLE);
            // Three cases: a bitmap is shown with any tint removed, a resource id is shown and
            // tinted through ColorManager.apply, and with neither the view becomes INVISIBLE,
            // keeping its space. Setting VISIBLE first restores views that an earlier binding hid.
            if(item.hasImage())
            {
                imageView.setImageBitmap(item.getImage());
                ColorManager.clear(imageView);
                imageView.clearColorFilter();
            }
            else if(item.hasImageId())
            {
                imageView.setImageResource(item.getImageId());
                ColorManager.apply(imageView);
            }
            else
            {
                imageView.setVisibility(View.INVISIBLE);
                ColorManager.clear(imageView);
                imageView.clearColorFilter();
            }
        }catch (Exception e){}

        // Description
        final String description = item.getText();
        // The same text serves as the accessibility description and as the long-click toast.
        imageView.setContentDescription(description);

        // - onClick -
        viewHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                item.click();
            }
        });

        // - onLongClick -
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
                // Returning true marks the long click as handled.
                return true;
            }
        });
    }
}
