/*
 * Binds app entries (ResolveInfoHolder) to rows of the app_item layout. Each bind resets the icon
 * to a default, asks the shared image loader for the app icon and fills in the label, loading the
 * holder's data through the PackageManager first when needed. A per-ViewHolder Listener map lets a
 * later bind of the same row cancel the icon request left over from the previous bind before a new
 * one starts. Taps go to the abstract onClickApp, which subclasses implement.
 */
package com.dorrelor.explorer.adapter;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.holder.ResolveInfoHolder;
import com.dorrelor.explorer.image.AppImageLoader;
import com.dorrelor.explorer.image.requests.AppIconImageRequest;
import com.dorrelor.explorer.interfaces.Reloadable;
import com.dorrelor.explorer.views.CustomImageView;
import com.dorrelor.utility.interfaces.Listener;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppAdapter extends SimpleRecyclerFilterAdapter<ResolveInfoHolder, Void>{

    /**
     * Fallback icon shown while the real icon loads; it is also given to CustomImageView as its
     * default image.
     */
    private static final int DEFAULT_IMAGE_ID = R.mipmap.ic_app;
    private ImageLoader loader = null;
    /**
     * Maps each holder to the Listener of the icon request last started for it. The map is created
     * lazily in bindView, and access is guarded by synchronizing on the map itself, so the
     * lookup-cancel-remove step and the later put do not interleave.
     */
    private HashMap<SimpleRecyclerAdapter.ViewHolder, Listener> listeners;

    public AppAdapter() {
        super();
        init();
    }

    public AppAdapter(ArrayList<ResolveInfoHolder> list) {
        super(list);
        init();
    }

    private void init() {
        // Both constructors end here, so every instance uses the loader returned by
        // AppImageLoader.get(). When it is null, no icon request is made and rows keep the default
        // image.
        loader = AppImageLoader.get();
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return (inflateLayout(parent, R.layout.app_item));
    }

    @Override
    public void bindView(final SimpleRecyclerAdapter.ViewHolder viewHolder, final ResolveInfoHolder resolveInfo, Void element, final int pos) {
        if (listeners == null)
            listeners = new HashMap<>();

        // The previous bind's request for this holder is cancelled and dropped first, even when
        // the new item is null, so the row stops waiting on an icon for an app it no longer shows.
        synchronized (listeners) {
            if (listeners.containsKey(viewHolder)) {
                try {
                    listeners.get(viewHolder).cancel();
                } catch (Exception ignored) {}
                listeners.remove(viewHolder);
            }
        }

        if (resolveInfo == null)
            return;

        // Set true only at the very end of bindView, so the refresh callback ignores reload
        // requests that arrive while this bind is still running.
        final AtomicBoolean loaded = new AtomicBoolean(false);
        final ImageView imageView = (ImageView) viewHolder.findViewById(R.id.image_item_image);
        final TextView textView = (TextView) viewHolder.findViewById(R.id.app_item_text);

        try {
            if (imageView != null && imageView instanceof CustomImageView) {
                CustomImageView img = (CustomImageView) imageView;

                // On refresh, the row is rebound only when the item's adapter position is
                // non-negative and equals the holder's current adapter position. The flag is then
                // cleared so this superseded callback cannot trigger another rebind.
                img.setOnRefreshListener(new Reloadable<ImageView>() {
                    @Override
                    public void onReload(ImageView t) {
                        if (loaded.get()) {
                            try {
                                int adapterItemPos = getAdapterItemPos(resolveInfo);
                                if (adapterItemPos >= 0 && viewHolder.getAdapterPosition() == adapterItemPos) {
                                    bindView(viewHolder, resolveInfo, element, pos);
                                    loaded.compareAndSet(true, false);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });

                img.setDefaultImageId(DEFAULT_IMAGE_ID);
            }
        }catch (Exception ignored) {}

        // The default icon is shown at once so a recycled row does not show the previous app's
        // icon while the new one loads. An exception here, such as a NullPointerException when the
        // image view is missing, is ignored.
        try {
            imageView.setImageResource(DEFAULT_IMAGE_ID);
        }catch (Exception ignored) {}

        final PackageManager pm = getContext().getPackageManager();

        try {
            // Icons are requested as a square of 60 dp converted to pixels; when the conversion
            // gives zero or less, 100 px is used for both sides.
            int size = Tools.dpToPx(60);
            if (size <= 0)
                size = 100;

            final ImageView img = imageView;
            // The listener is registered before the request starts, so a rebind that happens
            // meanwhile can already find and cancel this request.
            final Listener listener = new Listener();

            synchronized (listeners) {
                listeners.put(viewHolder, listener);
            }

            listener.setCancelListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppIconImageRequest.cancelRequest(loader, resolveInfo.resolveInfo);
                    }catch (Exception ignored) {}
                }
            });

            if (loader != null) {
                loader.request(new AppIconImageRequest(pm, resolveInfo.resolveInfo, size, size) {
                    @Override
                    public void onFinish(final Bitmap bitmap) {
                        // The loader's callback hands the bitmap to the listener's runOnUiThread
                        // before it is set on the view. A recycled bitmap is skipped.
                        listener.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!bitmap.isRecycled()) {
                                        img.setImageBitmap(bitmap);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                });
            }

        }catch (Exception ignored) {

        }

        // The holder's data is loaded through the PackageManager only when it is not loaded yet;
        // the label is read after this step.
        try {
            if (!resolveInfo.isLoaded()) {
                resolveInfo.load(pm);
            }
        }catch (Exception ignored) {}

        try {
            textView.setText(resolveInfo.getLabel(""));
        }catch (Throwable t) {
            t.printStackTrace();
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onClickApp(resolveInfo);
                }catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

        // Marks the bind as finished, which enables the refresh listener registered above.
        loaded.set(true);
    }

    public void destroy() {

    }

    public abstract void onClickApp(ResolveInfoHolder resolveInfo);
}
