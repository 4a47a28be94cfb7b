/*
 * Shows image URIs as thumbnails in a RecyclerView, loaded asynchronously through an ImageLoader
 * set up in init. Each bindView first runs and removes the cancel action that the holder's
 * previous bind left in cancelListeners, then clears the ImageView and requests a 60dp thumbnail
 * for the new URI. It then stores a new cancel action for that URI. Clicking an item scrolls to
 * its position and calls onSelect. Detaching from the RecyclerView, or calling destroy, calls
 * dispatch on the loader.
 */
package com.dorrelor.explorer.adapter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.image.requests.UriImageRequest;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ImageAdapter extends SimpleRecyclerFilterAdapter<Uri, Void>
{
    /**
     * Maps each holder to a Runnable that cancels the request for the URI it was last bound to;
     * created on first use.
     */
    private HashMap<SimpleRecyclerAdapter.ViewHolder, Runnable> cancelListeners;
    private ImageLoader loader;
    private boolean cropRound;

    public ImageAdapter()
    {
        super();
        // Both constructors call init, so loader is set before any bind.
        init();
    }

    public ImageAdapter(ArrayList<Uri> uris)
    {
        super(uris);
        init();
    }

    private void init()
    {
        loader = new ImageLoader();
        loader.setLoaderCapacity(1);
        loader.setImageCapacity(20);
    }

    public void setCropRound(boolean cropRound)
    {
        this.cropRound = cropRound;
    }

    @Override
    protected View createView(ViewGroup viewGroup, int p2)
    {
        return inflateLayout(viewGroup, R.layout.image_item);
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder viewHolder, final Uri uri, Void obj, final int position)
    {
        // * Listener *
        // - reset
        try
        {
            if(cancelListeners == null)
                cancelListeners = new HashMap<>();
            // Example: a holder bound to URI A and then rebound to URI B first runs the action for
            // A, which calls UriImageRequest.cancelRequest for A, before B is requested. The entry
            // is removed before it runs, so the action for A runs only once.
            if(cancelListeners.containsKey(viewHolder))
            {
                Runnable purgeImage = cancelListeners.get(viewHolder);
                cancelListeners.remove(viewHolder);
                purgeImage.run();
            }
        }catch (Exception e){}

        // * start loading *
        // - get ui elements
        ImageView imageView = (ImageView) viewHolder.findViewById(R.id.image_item_image);
        // - set image
        loadImageView(imageView, uri);

        // - purge image later
        try
        {
            if(cancelListeners == null)
                cancelListeners = new HashMap<>();
            // Replaces any entry for this holder, so the map keeps one action per holder.
            cancelListeners.put(viewHolder, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(loader != null)
                            UriImageRequest.cancelRequest(loader, uri);
                    }
                });
        }catch (Exception e){}

        // * On Click
        viewHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Uses the position captured at bind time, not the holder's current one.
                    if(getRecyclerView() != null)
                        getRecyclerView().smoothScrollToPosition(position);
                }catch (Exception e){}

                try
                {
                    onSelect(uri);
                }catch (Exception e){}
            }
        });
    }

    private void loadImageView(final ImageView imageView, final Uri uri)
    {
        try
        {
            // Clears the old bitmap first so a recycled view does not show the previous image
            // while the new one loads.
            imageView.setImageResource(android.R.color.transparent);
        }catch (Exception e){}
        try
        {
            if(loader != null)
            {
                // Both sides are 60dp converted to pixels; a non-positive result is replaced by -1
                // before the request is built.
                int newWidth = Tools.dpToPx(60), newHeight = Tools.dpToPx(60);
                if(newWidth <= 0)
                    newWidth = -1;
                if(newHeight <= 0)
                    newHeight = -1;
                loader.request(new UriImageRequest(getContext(), uri, newWidth, newHeight, this.cropRound, -1)
                {
                    @Override
                    public void onFinish(Bitmap image)
                    {
                        // The bitmap is applied only when the request reports result code 1 and
                        // the bitmap has not been recycled.
                        if(hasResultCode(1) && !image.isRecycled())
                            imageView.setImageBitmap(image);
                    }
                });
            }
        }catch (Exception e){}
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        if(loader != null)
            loader.dispatch();
    }

    /**
     * Runs the same dispatch as a detach, for callers that release the adapter themselves.
     */
    public void destroy()
    {
        if(loader != null)
            loader.dispatch();
    }

    public abstract void onSelect(Uri uri);
}
