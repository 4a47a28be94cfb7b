/*
 * Lists startup pages with an image, a home badge, a title, a subtitle and a dot whose colour
 * shows whether the page is ready. bindView installs one click handler on both the row and its
 * image. It then clears five adapter-wide scratch holders, fills them from the page and pushes
 * them to the row's views. That fill-and-apply step runs under a lock on the adapter because the
 * holders are shared by all rows. Subclasses react through onClick, onChanged and onRemoved.
 */
package com.dorrelor.explorer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.init.ExplorerPage;
import com.dorrelor.explorer.init.Page;
import com.dorrelor.explorer.views.DotView;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.holder.ColorHolder;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;

import java.util.List;

public class StartupPageAdapter extends SimpleRecyclerFilterAdapter<Page, Void> {

    /**
     * Scratch holders shared by all rows, cleared and refilled on each bind inside
     * synchronized(this), so two binds cannot mix each other's content.
     */
    private final ImageHolder imageHolder = ImageHolder.create(),
            subImageHolder = ImageHolder.create();
    private final ColorHolder dotColorHolder = ColorHolder.create();
    private final TextHolder textHolder = TextHolder.create(),
            subTextHolder = TextHolder.create();

    /**
     * Public so callers can adjust the home badge and the ready and not-ready colours; they are
     * copied into the scratch holders on each bind.
     */
    public final ImageHolder homeImageHolder = ImageHolder.withIconRes(R.mipmap.ic_default_item);
    public final ColorHolder readyColorHolder,
            notReadyColorHolder;

    public StartupPageAdapter(List<Page> viewPages) {
        super(viewPages);

        homeImageHolder.tint.colorRes = R.color.colorPrimary;

        readyColorHolder = ColorHolder.withColorRes(R.color.colorPrimary);
        notReadyColorHolder = ColorHolder.withColorRes(R.color.colorNegative);
    }

    public StartupPageAdapter() {
        this(null);
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return inflateLayout(parent, R.layout.startup_page_item);
    }

    @Override
    protected void bindView(SimpleRecyclerAdapter.ViewHolder holder, final Page value, Void extra, int position) {
        final ImageView imageView = holder.findViewById(R.id.startup_page_item_image),
                subImageView = holder.findViewById(R.id.startup_page_item_sub_image);
        final DotView dotView = holder.findViewById(R.id.startup_page_item_dot);
        final TextView textView = holder.findViewById(R.id.startup_page_item_text),
                subTextView = holder.findViewById(R.id.startup_page_item_sub_text);

        // Looks up the value's position in the filtered list when the click happens, so the
        // reported index stays correct after filtering. A result below 0 means the value is no
        // longer listed, and the click is ignored.
        View.OnClickListener onClickListener = view -> {
            try {
                int filterPos = getItemPos(value);
                if(filterPos < 0) return;
                onClick(imageView == null ? holder.itemView : imageView, filterPos);
            }catch (Exception e) {
                e.printStackTrace();
            }
        };
        holder.itemView.setOnClickListener(onClickListener);
        imageView.setOnClickListener(onClickListener);

        synchronized (this) {
            imageHolder.clear();
            subImageHolder.clear();
            dotColorHolder.clear();

            textHolder.clear();
            subTextHolder.clear();

            // A null value or page leaves every holder empty.
            if(value != null) {
                ExplorerPage page = value.getPage();
                if(page != null) {
                    page.applyToImage(imageHolder);
                    page.applyToText(textHolder);
                    page.applyToSubText(subTextHolder);

                    // Ready pages get the primary colour and pages that are not ready get the
                    // negative colour.
                    if(value.isReady()) readyColorHolder.applyTo(dotColorHolder);
                    else notReadyColorHolder.applyTo(dotColorHolder);

                    if(value.isHome()) {
                        homeImageHolder.applyTo(subImageHolder);
                    }
                }
            }

            try {
                ImageHolder.applyToOrSetGone(imageHolder, imageView);
                ImageHolder.applyToOrSetGone(subImageHolder, subImageView);

                TextHolder.applyToOrHide(textHolder, textView);
                TextHolder.applyToOrHide(subTextHolder, subTextView);

                if (dotView != null) {
                    // The dot is shown only when a colour resolves; otherwise it is GONE, as
                    // happens for a null page.
                    Integer color = null;
                    if (dotColorHolder != null) color = dotColorHolder.getColor(getContext());

                    if (color != null) dotView.setCircleColor(color);
                    dotView.setVisibility(color != null ? View.VISIBLE:View.GONE);
                }
            }catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Removal is forwarded to onChanged, so a subclass can handle both cases in one override.
     */
    protected void onRemoved(int pos) {
        onChanged(pos);
    }

    protected void onChanged(int pos) {}

    protected void onClick(View view, int pos) {}
}
